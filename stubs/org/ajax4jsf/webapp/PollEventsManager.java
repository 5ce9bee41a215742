/* Stand-in for Ajax4jsf's org.ajax4jsf.webapp.PollEventsManager (not served by any registry): only the members this project calls. */
package org.ajax4jsf.webapp;

/**
 * Manager of the push events of the application, stored in the servlet
 * context under {@link #EVENTS_MANAGER_KEY}.
 */
public class PollEventsManager {

	public static final String EVENTS_MANAGER_KEY = PollEventsManager.class.getName();
}
