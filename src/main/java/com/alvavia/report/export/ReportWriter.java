package com.alvavia.report.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface ReportWriter {


	/**
	 * Writes report header to stream in specific format.
	 * 
	 * @param records a formalized information, describing writing content
	 * @param output destination of report
	 * @throws IOException in case of any error
	 */
	void writeHeader(List<ReportData.ExportMetaData> records, OutputStream output) throws IOException;


	/**
	 * Writes report's filling, row by row
	 * 
	 * @param data values array for row filling
	 * @param records a formalized information, describing writing content
	 * @param output destination of report
	 * @throws IOException in case of any error
	 */
	void writeRow(Object[] data, List<ReportData.ExportMetaData> records, OutputStream output) throws IOException;


	/**
	 * Writes report footer to stream in specific format.
	 * 
	 * @param records a formalized information, describing writing content
	 * @param output destination of report
	 * @throws IOException in case of any error
	 */
	void writeFooter(List<ReportData.ExportMetaData> records, OutputStream output) throws IOException;


}
