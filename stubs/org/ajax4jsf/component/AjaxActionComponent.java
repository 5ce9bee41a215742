/* Stand-in for Ajax4jsf's org.ajax4jsf.component.AjaxActionComponent (not served by any registry): only the members this project calls. */
package org.ajax4jsf.component;

import javax.faces.component.UICommand;

/**
 * Command component sending an Ajax request, with data and a script for the
 * browser to run when the response is complete.
 */
public class AjaxActionComponent extends UICommand {

	private Object data;

	private String oncomplete;

	public void setData(Object data) {
		this.data = data;
	}

	public void setOncomplete(String oncomplete) {
		this.oncomplete = oncomplete;
	}
}
