package com.alvavia.mc.ui.util;

import java.text.MessageFormat;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

/**
 * Helpers over the faces context and converters used by the device tables.
 */
public class FacesUtils {

	/** Signal strength (dBm) shown as an empty bar. */
	private static final int SIGNAL_MIN_DBM = -96;

	/** Signal strength (dBm) shown as a full bar. */
	private static final int SIGNAL_MAX_DBM = -40;

	/**
	 * Adds a message to the current faces context.
	 *
	 * @param severity severity of the message
	 * @param clientId id of the component the message belongs to, null for a global message
	 * @param message text of the message; with params, a {@link MessageFormat} pattern
	 * @param params values of the pattern placeholders
	 */
	public static void addMessage(FacesMessage.Severity severity, String clientId, String message, Object... params) {
		String text = message;
		if (params != null && params.length > 0) {
			text = MessageFormat.format(message, params);
		}
		FacesContext.getCurrentInstance().addMessage(clientId, new FacesMessage(severity, text, null));
	}

	/**
	 * Width of the signal bar, in percent, for a signal strength in dBm.
	 *
	 * @param value signal strength, a number or its text
	 * @return 0 to 100
	 */
	public int getSignalPctBarValue(Object value) {
		double dbm;
		if (value instanceof Number) {
			dbm = ((Number) value).doubleValue();
		} else {
			try {
				dbm = Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		if (dbm <= SIGNAL_MIN_DBM) {
			return 0;
		}
		if (dbm >= SIGNAL_MAX_DBM) {
			return 100;
		}
		return (int) Math.round((dbm - SIGNAL_MIN_DBM) * 100 / (SIGNAL_MAX_DBM - SIGNAL_MIN_DBM));
	}

	/**
	 * Converter that writes a value as its text.
	 */
	public static class NullConverter implements Converter {

		public String getAsString(FacesContext context, UIComponent component, Object value) {
			return (value == null) ? null : value.toString();
		}

		public Object getAsObject(FacesContext context, UIComponent component, String value) {
			return value;
		}
	}

	/**
	 * Converter of device ids that records every id it writes.
	 */
	public static class IdConverter implements Converter {

		private final Set<Long> ids;

		/**
		 * @param ids set that receives the id of each written value
		 */
		public IdConverter(Set<Long> ids) {
			this.ids = ids;
		}

		public String getAsString(FacesContext context, UIComponent component, Object value) {
			if (value == null) {
				return null;
			}
			Long id = (value instanceof Number) ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
			ids.add(id);
			return id.toString();
		}

		public Object getAsObject(FacesContext context, UIComponent component, String value) {
			return (value == null) ? null : Long.valueOf(value.trim());
		}
	}
}
