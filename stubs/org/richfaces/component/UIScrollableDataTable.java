/* Stand-in for RichFaces 3's org.richfaces.component.UIScrollableDataTable (not served by any registry): only the members this project calls. */
package org.richfaces.component;

import javax.faces.component.UIData;

/**
 * Data table that scrolls; its columns are its children.
 */
public class UIScrollableDataTable extends UIData {
}
