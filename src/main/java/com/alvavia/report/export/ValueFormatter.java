/*
 * Converts report cell values to and from text for one locale and time zone. A non-null locale
 * selects the JDK's locale number, integer, currency, percent and short date formats. A null
 * locale uses patterns from MessageStrings and leaves numbers and integers to plain toString, Long
 * or Double parsing. The formats are built once in the constructor and reused by every later call.
 */
package com.alvavia.report.export;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.MessageStrings;

public class ValueFormatter {

	
	protected Locale locale;
	protected TimeZone timeZone;

	protected NumberFormat numberFormat;
	protected DateFormat dateFormat;
	protected NumberFormat percentFormat;
	protected NumberFormat integerFormat;
	protected NumberFormat currencyFormat;
	protected NumberFormat defaultCurrencyFormat;
	protected DateFormat fallbackDateFormat;

	
	/**
	 * Main constructor
	 * 
	 * @param locale
	 * @param timeZone
	 */
	public ValueFormatter(Locale locale, TimeZone timeZone) {
		this.locale = locale;
		this.timeZone = timeZone;

		if(locale != null) {
			currencyFormat = NumberFormat.getCurrencyInstance(locale);			
			defaultCurrencyFormat = NumberFormat.getCurrencyInstance(locale);
			dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
			numberFormat = NumberFormat.getNumberInstance(locale);
			integerFormat = NumberFormat.getIntegerInstance(locale);			
			percentFormat = NumberFormat.getPercentInstance(locale);
		} else {
			currencyFormat = new DecimalFormat(MessageStrings.get(""));
			defaultCurrencyFormat = new DecimalFormat(MessageStrings.get(""));
			dateFormat = new SimpleDateFormat(MessageStrings.get(""));			
			numberFormat = null;
			integerFormat = null;			
			percentFormat = new DecimalFormat(MessageStrings.get(""));
		}
		
		// Lenient parsing lets out-of-range fields roll over, for example a thirteenth month into
		// the next year.
		if(timeZone != null)
			dateFormat.setTimeZone(timeZone);
		dateFormat.setLenient(true);
		
		// Only formatDate uses this, to read values that are neither String nor Date from their
		// toString text.
		fallbackDateFormat = new SimpleDateFormat(MessageStrings.get(""));
	} 


	public String formatString(Object value) {
		if(value instanceof String)
			return (String) value;
		else
			return value.toString();
	}


	public String formatDate(Object value) {
		if(value instanceof String)
			return (String) value;
		else if(!(value instanceof Date)) try {
			value = fallbackDateFormat.parse(value.toString());
		} catch (ParseException e) {
			return value.toString();
		}
		return dateFormat.format((Date) value);
	} 


	public String formatInteger(Object value) {
		// The JDK integer format rounds half-even, so 2.5 prints as 2.
		if(integerFormat != null)
			return integerFormat.format(value);
		else
			return value.toString();
	}


	public String formatCurrency(String currencyCode, Object value) {
		// Setting a currency changes currencyFormat for later calls too, while the null-code path
		// always uses the separate default format.
		if(currencyCode != null) {
			currencyFormat.setCurrency(Currency.getInstance(currencyCode));
			 return currencyFormat.format(value);
		} else
			return defaultCurrencyFormat.format(value);		
	} 


	public String formatNumber(Object value) {
		if(numberFormat != null)
			return numberFormat.format(value);
		else
			return value.toString();
	}


	public String formatPercent(Object value) {
		return percentFormat.format(value);
	}

	
	public Object parseInteger(String value) throws ParseException {
		// The locale integer format stops at the decimal separator, so in an English locale 12.7
		// reads as 12.
		if(integerFormat != null)
			return integerFormat.parse(value);
		else
			return Long.valueOf(value);
	} 


	public Object parseCurrency(String currencyCode, String value) throws ParseException {
		if(currencyCode != null) {
			currencyFormat.setCurrency(Currency.getInstance(currencyCode));
			return currencyFormat.parse(value);
		} else
			return defaultCurrencyFormat.parse(value);
	} 


	public Object parseNumber(String value) throws ParseException {
		if(numberFormat != null)
			return numberFormat.parse(value);
		else
			return Double.valueOf(value);
	} 


	public Object parseDate(String value) throws ParseException {
		return dateFormat.parse(value);		
	} 


	/**
	 * With a locale percent format, 50% parses to 0.5.
	 */
	public Object parsePercent(String value) throws ParseException {
		return percentFormat.parse(value);
	}


}
