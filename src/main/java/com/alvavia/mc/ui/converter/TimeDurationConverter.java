/*
 * One-way JSF converter that renders a seconds count as an optional day count followed by hours,
 * minutes and seconds separated by colons. getAsObject refuses the reverse conversion.
 */
package com.alvavia.mc.ui.converter;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import unnamed.MessageStrings;

public class TimeDurationConverter implements Converter {

	@Override
	public String getAsString(FacesContext context, UIComponent component,
			Object value) {
		
		if(value == null)
			return null;
		
		Number number;
		if (value instanceof Number) {
			number = (Number) value;
		} else {
			try {
				number = new Long(value.toString());
			} catch (Exception e) {
				throw new IllegalArgumentException(MessageStrings.get(""));
			}
		}
		
		long seconds = number.longValue();
		// Negative durations are shown as zero.
		if (seconds < 0) seconds = 0;
		// The units are derived by successive integer division and later taken modulo their range:
		// 90061 seconds gives 1501 minutes, 25 hours and 1 day, so the clock part is 1:1:1 before
		// padding.
		long minutes = seconds/60;
		long hours = minutes/60;
		long days = hours/24;
		
		StringBuilder sb = new StringBuilder();
		if (days>0) {
			sb.append(String.valueOf(days));
			sb.append(MessageStrings.get(""));
			// The plural "s" is added only for more than one day.
			if (days>1) sb.append('s');
			sb.append(' ');
		}
		// Each clock component is formatted with this pattern; the days part is not.
		NumberFormat numFormat = new DecimalFormat(MessageStrings.get(""));
		sb.append(numFormat.format(hours%24));
		sb.append(':');
		sb.append(numFormat.format(minutes%60));
		sb.append(':');
		sb.append(numFormat.format(seconds%60));
		
		return sb.toString();
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component,
			String value) {
		throw new UnsupportedOperationException(MessageStrings.get(""));
	}

}
