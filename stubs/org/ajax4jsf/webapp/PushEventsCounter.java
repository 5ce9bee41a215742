/* Stand-in for Ajax4jsf's org.ajax4jsf.webapp.PushEventsCounter (not served by any registry): only the members this project calls. */
package org.ajax4jsf.webapp;

import java.io.Serializable;
import java.util.EventObject;

import org.ajax4jsf.event.PushEventListener;

/**
 * Records whether an event arrived for a push client.
 */
public class PushEventsCounter implements PushEventListener, Serializable {

	private static final long serialVersionUID = 1L;

	private volatile boolean performed;

	public void onEvent(EventObject event) {
		performed = true;
	}

	public boolean isPerformed() {
		return performed;
	}
}
