/* Stand-in for JBoss Seam 2's org.jboss.seam.log.Logging (not served by any registry): only the members this project calls. */
package org.jboss.seam.log;

import org.apache.log4j.Logger;

/**
 * Gives loggers backed by log4j.
 */
public class Logging {

	public static LogProvider getLogProvider(Class<?> clazz) {
		return new LogProvider(Logger.getLogger(clazz));
	}

	/**
	 * @return the logger set into {@code @Logger} fields of components
	 */
	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz));
	}
}
