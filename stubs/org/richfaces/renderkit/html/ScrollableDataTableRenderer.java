/* Stand-in for RichFaces 3's org.richfaces.renderkit.html.ScrollableDataTableRenderer (not served by any registry): only the members this project calls. */
package org.richfaces.renderkit.html;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

/**
 * Renderer of the scrollable data table. The end of the component is
 * rendered by {@link #doEncodeEnd}, which subclasses extend; this stand-in
 * writes no markup of its own.
 */
public class ScrollableDataTableRenderer extends Renderer {

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		doEncodeEnd(context.getResponseWriter(), context, component);
	}

	public void doEncodeEnd(ResponseWriter writer, FacesContext context, UIComponent component) throws IOException {
	}
}
