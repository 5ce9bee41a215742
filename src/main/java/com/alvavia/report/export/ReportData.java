package com.alvavia.report.export;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import unnamed.MessageStrings;

public interface ReportData {


	public boolean writeRow(Object[] data, int maxRows) throws IOException;


	public void writeHeader(List<ExportMetaData> records) throws IOException;

	
	public List<ExportMetaData> getRecords();

	
	public void writeFooter() throws IOException;

	
	public class ExportMetaData {


		public ColumnType type;
		public String name;


		public ExportMetaData(String name, ColumnType type) {
			this.name = name;
			this.type = type;
		} // ExportMetaData()


		@Override
		public String toString() {
			return name + MessageStrings.get("") + type + MessageStrings.get("");
		}

	}


	public interface ReportReader extends Serializable {

		/**
		 * Read report from buffer to destination report data
		 * 
		 * @param in	an stream in
		 * @param data	a destination for import report
		 * @throws IOException
		 */
		public void readReport(BufferedReader in, ReportData data) throws IOException;


	} // public interface ReportReader


}
