/* Stand-in for Ajax4jsf's org.ajax4jsf.component.html.Include (not served by any registry): only the members this project calls. */
package org.ajax4jsf.component.html;

import javax.faces.component.UIPanel;

/**
 * Component including another view.
 */
public class Include extends UIPanel {

	private String viewId;

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
}
