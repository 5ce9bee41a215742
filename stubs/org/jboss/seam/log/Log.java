/* Stand-in for JBoss Seam 2's org.jboss.seam.log.Log (not served by any registry): only the members this project calls. */
package org.jboss.seam.log;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logger of components: the message is a {@link MessageFormat} pattern whose
 * {0}, {1}... are replaced by the parameters; the result goes to log4j.
 */
public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void debug(Object message, Object... params) {
		log(Level.DEBUG, message, null, params);
	}

	public void info(Object message, Object... params) {
		log(Level.INFO, message, null, params);
	}

	public void warn(Object message, Object... params) {
		log(Level.WARN, message, null, params);
	}

	public void error(Object message, Object... params) {
		log(Level.ERROR, message, null, params);
	}

	public void error(Object message, Throwable t, Object... params) {
		log(Level.ERROR, message, t, params);
	}

	private void log(Level level, Object message, Throwable t, Object[] params) {
		if (logger.isEnabledFor(level)) {
			logger.log(level, interpolate(message, params), t);
		}
	}

	private static Object interpolate(Object message, Object[] params) {
		if (message == null || params == null || params.length == 0) {
			return message;
		}
		try {
			return MessageFormat.format(message.toString(), params);
		} catch (IllegalArgumentException e) {
			return message;
		}
	}
}
