/*
 * Checks a tab separated report writer along two paths. A ReportExportAdapter drives the header,
 * rows and footer into one stream, and direct writeRow calls are captured by the row helper. The
 * columns helper names each column after its lower-cased type, so the header text is predictable.
 * The tests cover formatting by column type with and without a locale, refusal of short or
 * unparsable rows, and how a failing stream is reported.
 */
package com.alvavia.report.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.alvavia.report.export.ReportData.ExportMetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * Reports written as tab separated UTF-8 lines, header first.
 */
public class TabSeparatedWriterTest {

	private static List<ExportMetaData> columns(ColumnType... types) {
		ExportMetaData[] columns = new ExportMetaData[types.length];
		for (int i = 0; i < types.length; i++) {
			// Each column's name is its type's enum name in lower case, so STRING, DATE gives the
			// header "string\tdate".
			columns[i] = new ExportMetaData(types[i].name().toLowerCase(), types[i]);
		}
		return Arrays.asList(columns);
	}

	/**
	 * Writes one row into a fresh buffer and decodes it with the writer's own ENCODING, so each
	 * call returns just that row's text, line end included.
	 */
	private static String row(TabSeparatedWriter writer, List<ExportMetaData> columns, Object... values)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeRow(values, columns, out);
		return out.toString(TabSeparatedWriter.ENCODING);
	}

	@Test
	public void reportIsWrittenAsHeaderAndRows() throws IOException {
		List<ExportMetaData> columns = columns(ColumnType.STRING, ColumnType.DATE, ColumnType.STRING);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ReportData report = new ReportExportAdapter(new TabSeparatedWriter(), out, columns);
		report.writeHeader(report.getRecords());
		// A null value becomes an empty field, which leaves the first row ending in a tab with
		// nothing after it.
		report.writeRow(new Object[] { "Zürich", "2020-05-01", null }, 0);
		// The number 7 in a STRING column is written as 7, and the null date is an empty field
		// between two tabs.
		report.writeRow(new Object[] { 7, null, "ok" }, 0);
		report.writeFooter();
		assertEquals("string\tdate\tstring\nZürich\t2020-05-01\t\n7\t\tok\n", out.toString("UTF-8"));
	}

	@Test
	public void valuesAreFormattedByColumnType() throws IOException {
		TabSeparatedWriter us = new TabSeparatedWriter(Locale.US, "UTC");
		List<ExportMetaData> columns = columns(ColumnType.INTEGER, ColumnType.FLOAT, ColumnType.CURRENCY,
				ColumnType.PERCENTAGE, ColumnType.DATE);
		// With Locale.US and UTC, 1234 is grouped as 1,234, the text "12.5" is written as 12.5,
		// 3.5 gets a dollar sign and two decimals, 0.25 becomes 25%, and Date(0) is the epoch in
		// short date form.
		assertEquals("1,234\t12.5\t$3.50\t25%\t1/1/70\n", row(us, columns, 1234, "12.5", 3.5, 0.25, new Date(0)));

		// without a locale numbers are written as they are
		TabSeparatedWriter plain = new TabSeparatedWriter();
		assertEquals("1234567\t42\t0.5\n", row(plain, columns(ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.FLOAT), 1234567L, "42", 0.5));
	}

	@Test
	public void badRowsAreRefused() throws Exception {
		TabSeparatedWriter writer = new TabSeparatedWriter(Locale.US);
		try {
			// One value for two columns is refused with IllegalArgumentException.
			row(writer, columns(ColumnType.STRING, ColumnType.STRING), "one");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Text that is not a number in an INTEGER column throws NumberFormatException.
			row(writer, columns(ColumnType.INTEGER), "many");
			fail();
		} catch (NumberFormatException expected) {
		}

		final IOException broken = new IOException("disk full");
		ReportData report = new ReportExportAdapter(writer, new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// Every byte write throws this same IOException, and the adapter's writeRow must
				// pass it on as the cause of a RuntimeException.
				throw broken;
			}
		}, columns(ColumnType.STRING));
		try {
			report.writeRow(new Object[] { "x" }, 0);
			fail();
		} catch (RuntimeException expected) {
			assertSame(broken, expected.getCause());
		}
	}
}
