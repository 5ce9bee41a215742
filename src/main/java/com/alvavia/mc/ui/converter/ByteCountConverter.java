/*
 * One-way JSF converter that renders a byte count as a short number with a unit suffix, stepping
 * up the units by dividing by 1024. getAsObject refuses the reverse conversion. formatValue
 * separately picks the divisor and suffix for a value.
 */
package com.alvavia.mc.ui.converter;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import unnamed.MessageStrings;

public class ByteCountConverter implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component,
			String value) {
		throw new UnsupportedOperationException(MessageStrings.get(""));
	}

	private static BigDecimal BD1000 = new BigDecimal(1000);
	private static BigDecimal BD1024 = new BigDecimal(1024);
	private static MathContext MC = new MathContext(3);
	private static String[] units = 
		new String[] { "", MessageStrings.get(""), MessageStrings.get(""), MessageStrings.get(""), MessageStrings.get("") };

	
	public Object[] formatValue(BigDecimal val) {
		int unit = 0;
		while (unit < units.length) {
			if (val.compareTo(BD1024) < 0) {
				// Returns 1024 raised to the unit index together with that unit's suffix, not the
				// scaled value; for 2048 the loop divides once, reaches 2, and returns 1024 with
				// units[1].
				return new Object[] { BD1024.pow(unit, MC), units[unit] };
			} else {
				val = val.divide(BD1024, MC);
			}
			
			unit++;
		}
		return new Object[] { BD1024.pow(units.length-1, MC), units[units.length-1] };
	}


	@Override
	public String getAsString(FacesContext context, UIComponent component,
			Object value) {
		if (value == null) return null;
		
		BigDecimal val;
		if (!(value instanceof BigDecimal)) {
			try {
				val = new BigDecimal(value.toString());
			} catch (Exception e) {
				// Input that cannot be read as a decimal yields a fixed fallback text instead of
				// an exception.
				return MessageStrings.get("");
			}
		} else {
			val = (BigDecimal)value;
		}
		
		int unit = 0;
		while (unit < units.length) {
			if (val.compareTo(BD1000) < 0) {
				// Below 1000 the value is kept to three significant digits: 1536 is divided once
				// with DECIMAL64 to 1.5 and rendered as "1.5" plus units[1].
				return val.round(MC).toPlainString() + units[unit];
			} else if (val.compareTo(BD1024) < 0 || unit == units.length - 1) {
				// Values from 1000 to 1023 print as whole numbers in the current unit instead of
				// moving up; at the last unit, values of any size also print whole. For example,
				// 1010 gives "1010" with an empty suffix.
				return val.intValue() + units[unit];
			} else {
				val = val.divide(BD1024, MathContext.DECIMAL64);
			}
			
			unit++;
		}
		return val.intValue() + units[units.length-1];
	}
	
	

}
