/*
 * One-way JSF converter that takes a distance in meters and builds a message with a miles value
 * and a kilometer value. Each value is rounded to two significant digits and formatted with FMT.
 */
package com.alvavia.mc.ui.converter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import unnamed.MessageStrings;

public class DistanceConverter implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component,
			String value) {
		throw new UnsupportedOperationException(MessageStrings.get(""));
	}
	
	private static BigDecimal BD_METERS_TO_MILES = new BigDecimal(MessageStrings.get(""));
	private static BigDecimal BD_1000 = new BigDecimal(1000);
	private static DecimalFormat FMT = new DecimalFormat(MessageStrings.get("")); 
	private static MathContext MC = new MathContext(2, RoundingMode.HALF_EVEN);
	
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
				// Non-Number input must parse as a long; decimal text fails and becomes an
				// IllegalArgumentException.
				number = new Long(value.toString());
			} catch (Exception e) {
				throw new IllegalArgumentException(MessageStrings.get(""));
			}
		}
		
		// longValue drops any fraction, so a Double of 1500.9 is treated as 1500 meters.
		BigDecimal meters = BigDecimal.valueOf(number.longValue());
		
		// MC rounds half-even to two significant digits: 1500 meters gives 1.5 km, 1550 gives 1.6,
		// and 12345 gives 12.
		return String.format(MessageStrings.get(""), 
				FMT.format(meters.divide(BD_METERS_TO_MILES, MC)), 
				FMT.format(meters.divide(BD_1000, MC)));
	}
	
	
	
	

}
