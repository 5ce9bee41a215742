/* Stand-in for Ajax4jsf's org.ajax4jsf.component.html.HtmlAjaxOutputPanel (not served by any registry): only the members this project calls. */
package org.ajax4jsf.component.html;

import javax.faces.component.UIPanel;

/**
 * Panel that may be rendered again by every Ajax response.
 */
public class HtmlAjaxOutputPanel extends UIPanel {

	private boolean ajaxRendered;

	public void setAjaxRendered(boolean ajaxRendered) {
		this.ajaxRendered = ajaxRendered;
	}
}
