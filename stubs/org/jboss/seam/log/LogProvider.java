/* Stand-in for JBoss Seam 2's org.jboss.seam.log.LogProvider (not served by any registry): only the members this project calls. */
package org.jboss.seam.log;

import org.apache.log4j.Logger;

/**
 * Plain logger: hands each call on to a log4j logger.
 */
public class LogProvider {

	private final Logger logger;

	LogProvider(Logger logger) {
		this.logger = logger;
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}
}
