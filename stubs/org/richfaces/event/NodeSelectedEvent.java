/* Stand-in for RichFaces 3's org.richfaces.event.NodeSelectedEvent (not served by any registry): only the members this project calls. */
package org.richfaces.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

/**
 * Event of a tree whose current node was selected; it is handed to listener
 * methods bound by method expressions, not to listener objects.
 */
public class NodeSelectedEvent extends FacesEvent {

	private static final long serialVersionUID = 1L;

	public NodeSelectedEvent(UIComponent component) {
		super(component);
	}

	@Override
	public boolean isAppropriateListener(FacesListener listener) {
		return false;
	}

	@Override
	public void processListener(FacesListener listener) {
	}
}
