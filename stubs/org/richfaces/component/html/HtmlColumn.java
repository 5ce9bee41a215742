/* Stand-in for RichFaces 3's org.richfaces.component.html.HtmlColumn (not served by any registry): only the members this project calls. */
package org.richfaces.component.html;

import javax.faces.component.UIColumn;

/**
 * Table column with a width.
 */
public class HtmlColumn extends UIColumn {

	private String width;

	public void setWidth(String width) {
		this.width = width;
	}
}
