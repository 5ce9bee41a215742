/* Stand-in for RichFaces 3's org.richfaces.component.html.HtmlExtendedDataTable (not served by any registry): only the members this project calls. */
package org.richfaces.component.html;

import javax.faces.component.UIData;

/**
 * Data table whose row keys are the row indexes of its data model.
 */
public class HtmlExtendedDataTable extends UIData {

	/**
	 * Makes the row of the given key (its index, a number) the current row;
	 * null makes no row current.
	 */
	public void setRowKey(Object rowKey) {
		setRowIndex(rowKey == null ? -1 : ((Number) rowKey).intValue());
	}
}
