/* Stand-in for RichFaces 3's org.richfaces.component.html.HtmlTree (not served by any registry): only the members this project calls. */
package org.richfaces.component.html;

import org.richfaces.component.UITree;

/**
 * The HTML tree component.
 */
public class HtmlTree extends UITree {

	@Override
	public String getFamily() {
		return "org.richfaces.Tree";
	}
}
