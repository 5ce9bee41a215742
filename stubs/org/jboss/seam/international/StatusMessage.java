/* Stand-in for JBoss Seam 2's org.jboss.seam.international.StatusMessage (not served by any registry): only the members this project calls. */
package org.jboss.seam.international;

/**
 * Holder of the severities of user messages.
 */
public class StatusMessage {

	public enum Severity {
		INFO, ERROR
	}
}
