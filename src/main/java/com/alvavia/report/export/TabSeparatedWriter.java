/*
 * Writes report rows as tab-delimited UTF-8 lines and parses delimited lines back into typed
 * values. The text conversion of each cell goes to a ValueFormatter, chosen by the column's
 * ColumnType. The header is the column names joined by tabs, and each row holds one field per
 * column in record order. The footer writes nothing. Parsing needs the same record list used for
 * writing so that positions line up.
 */
package com.alvavia.report.export;

import com.alvavia.report.export.ReportData.ExportMetaData;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.MessageStrings;

public class TabSeparatedWriter implements ReportWriter {


	public static final String ENCODING = "UTF-8";


	protected ValueFormatter formatter;


	/**
	 * Ordinary constructor
	 */
	public TabSeparatedWriter() {
		this(null, null);
	}


	/**
	 * Custom TZ constructor
	 * 
	 * @param timeZone ID for custom TZ
	 */
	public TabSeparatedWriter(String timeZone) {
		this(null, timeZone);
	}


	/**
	 * Locale constructor
	 * 
	 * @param locale	L10N information
	 */
	public TabSeparatedWriter(Locale locale) {
		this(locale, null);
	}


	public TabSeparatedWriter(Locale locale, String timeZone) {
		// A null zone leaves the date format on its default zone, and TimeZone.getTimeZone turns
		// an unknown ID into GMT.
		formatter = new ValueFormatter(locale, timeZone != null ? TimeZone.getTimeZone(timeZone) : null);
	}


	public String[] splitLine(String line) throws IOException {
		return line.split(MessageStrings.get(""));
	}


	@Override
	public void writeHeader(List<ExportMetaData> records, OutputStream output) throws IOException {
		// writes header
		StringBuilder line = new StringBuilder();
		// For columns named id and name the header is id, tab, name, newline, and an empty list
		// writes just a newline.
		for (int i = 0; i < records.size(); i++) {
			if(i > 0)
				line.append('\t');
			ExportMetaData record = records.get(i);
			line.append(record.name);
		}
		line.append('\n');
		output.write(line.toString().getBytes(ENCODING));
	}


	@Override
	public void writeFooter(List<ExportMetaData> records, OutputStream output) throws IOException {
	}


	@Override
	public void writeRow(Object[] data, List<ExportMetaData> records, OutputStream output) throws IOException {
		// Each value must line up with one column, so a length mismatch is rejected before
		// anything is written.
		if(data.length != records.size())
			throw new IllegalArgumentException(MessageStrings.get("")
					+ records + MessageStrings.get("") + Arrays.toString(data));
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if(i > 0)
				line.append('\t');
			// A null cell leaves an empty field, so x, null, y under three STRING columns gives x,
			// tab, tab, y.
			if(data[i] != null) try {
				line.append(formatValue(records.get(i), data[i]));
			} catch (ParseException e) {
				throw new IOException(e);
			}
		} // for
		line.append('\n');
		output.write(line.toString().getBytes(ENCODING));		
	}


	public Object[] parseRow(String line, List<ExportMetaData> records) throws IOException {
		// The -1 limit keeps trailing empty fields. Only the shorter of fields and records is
		// read, so missing fields stay null and extra ones are dropped.
		String[] data = line.split(MessageStrings.get(""), -1);
		int total = records.size() > data.length? data.length: records.size();
		Object[] values = new Object[records.size()];
		for(int i = 0; i < total; i++) try {
			values[i] = parseValue(records.get(i), data[i]); 
		} catch (ParseException e) {
			throw new IOException(e);
		}
		return values;
	} 


	private Object parseValue(ExportMetaData record, String value) throws ParseException {
		// Blank or whitespace-only text means no value.
		if(value == null || value.trim().length() == 0)
			return null;
		switch (record.type) {
		case INTEGER:
			return formatter.parseInteger(value);
		case CURRENCY:
			return formatter.parseCurrency(null, value);
		case FLOAT:
			return formatter.parseNumber(value);
		case DATE:
			return formatter.parseDate(value);
		case PERCENTAGE:
			return formatter.parsePercent(value);
		default:
			return value.replaceAll(MessageStrings.get(""), MessageStrings.get(""));
		}
	} 


	private String formatValue(ExportMetaData record, Object value) throws ParseException {
		// Numeric columns may receive text: INTEGER text becomes a BigDecimal and the other
		// numeric types a Double, so "12.5" in a FLOAT column reaches formatNumber as a number,
		// and non-numeric text throws NumberFormatException.
		if(value == null)
			return "";
		else if((record.type == ColumnType.CURRENCY || record.type == ColumnType.FLOAT
				|| record.type == ColumnType.PERCENTAGE || record.type == ColumnType.INTEGER)
				&& value instanceof String)
			value = record.type == ColumnType.INTEGER ? (Object) new BigDecimal(value.toString()) : Double.parseDouble(value.toString());
		switch (record.type) {
		case STRING:
			return formatter.formatString(value);
		case INTEGER:
			return formatter.formatInteger(value);
		case CURRENCY:
			return formatter.formatCurrency(null, value);
		case FLOAT:
			return formatter.formatNumber(value);
		case DATE:
			return formatter.formatDate(value);
		case PERCENTAGE:
			return formatter.formatPercent(value);
		default:
			return value.toString().replaceAll(MessageStrings.get(""), MessageStrings.get(""));
		}
	} 
}
