/*
 * One-way JSF converter that renders a per-mille number as a percentage in the default locale,
 * with at most one fraction digit.
 */
package com.alvavia.mc.ui.converter;

import java.text.NumberFormat;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import unnamed.MessageStrings;

public class PerMilleConverter implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component,
			String value) {
		throw new UnsupportedOperationException(MessageStrings.get(""));
	}
	
	@Override
	public String getAsString(FacesContext context, UIComponent component,
			Object value) {
		
		if (value == null)
			return null;
		
		Number number;
		if (value instanceof Number) {
			number = (Number) value;
		} else {
			try {
				// Text must parse as a short; non-numeric text or a value outside the short range
				// becomes an IllegalArgumentException.
				number = new Short(value.toString());
			} catch (Exception e) {
				throw new IllegalArgumentException(MessageStrings.get(""));
			}
		}
		
		short permille = number.shortValue();
		// Negatives clamp to 0, but there is no upper clamp, so 1500 renders as 150%.
		if (permille < 0) permille = 0;
		
		// Dividing by 1000 gives the ratio the percent format expects: 125 becomes 0.125, shown as
		// 12.5% in an English locale.
		double ratio = permille/( 1000.0 );
			
		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(1);
		return percentFormat.format(ratio);
	}
	
	
}
