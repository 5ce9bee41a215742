/* Stand-in for Ajax4jsf's org.ajax4jsf.context.AjaxContext (not served by any registry): only the members this project calls. */
package org.ajax4jsf.context;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * The Ajax state of a request: the ids of the areas to render again. One is
 * kept per request, in the request map.
 */
public class AjaxContext {

	private static final String KEY = AjaxContext.class.getName();

	private final Set<String> ajaxRenderedAreas = new LinkedHashSet<String>();

	@SuppressWarnings("unchecked")
	public static AjaxContext getCurrentInstance(FacesContext context) {
		Map<String, Object> requestMap = context.getExternalContext().getRequestMap();
		AjaxContext ajaxContext = (AjaxContext) requestMap.get(KEY);
		if (ajaxContext == null) {
			ajaxContext = new AjaxContext();
			requestMap.put(KEY, ajaxContext);
		}
		return ajaxContext;
	}

	/**
	 * Adds the area of the given id, named for the given component, to the
	 * areas to render again.
	 */
	public void addComponentToAjaxRender(UIComponent component, String id) {
		ajaxRenderedAreas.add(id);
	}
}
