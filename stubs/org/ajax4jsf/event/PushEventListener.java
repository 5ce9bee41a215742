/* Stand-in for Ajax4jsf's org.ajax4jsf.event.PushEventListener (not served by any registry): only the members this project calls. */
package org.ajax4jsf.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Listener told of events to push to the browser.
 */
public interface PushEventListener extends EventListener {

	void onEvent(EventObject event);
}
