/*
 * Bridges ReportData callbacks to a ReportWriter, passing the output stream and column list fixed
 * at construction into each call, so a reader can feed rows without knowing the output format or
 * destination.
 */
package com.alvavia.report.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import unnamed.MessageStrings;

public class ReportExportAdapter implements ReportData {


	final OutputStream output;

	final ReportWriter writer;

	final List<ExportMetaData> records;


	public ReportExportAdapter(ReportWriter writer, OutputStream output, List<ExportMetaData> records) {
		this.writer = writer;
		this.output = output;
		this.records = records;
	}


	@Override
	public boolean writeRow(Object[] data, int maxRows) throws IOException {
		try {
			writer.writeRow(data, records, output);
		} catch (IOException e) {
			// Writer failures surface here as unchecked exceptions, with the IOException kept as
			// the cause.
			throw new RuntimeException(MessageStrings.get(""), e);
		}
		return true;
	} 


	@Override
	public void writeHeader(List<ExportMetaData> records) throws IOException {
		// Uses the list passed in, not the one stored at construction.
		writer.writeHeader(records, output);
	} 


	@Override
	public List<ExportMetaData> getRecords() {
		return records;
	} 


	@Override
	public void writeFooter() throws IOException {
		writer.writeFooter(records, output);
	} 


}
