/*
 * Extends the RichFaces scrollable data table renderer so that, at the end of encoding, each
 * column takes a width read from a JSON string bound to the table through a value expression.
 * doEncodeEnd calls setActualColumnWidth, which asks getTableState for a map from column id to
 * width and writes those widths onto the HtmlColumn children before the superclass renders.
 */
package com.alvavia.richfaces.renderkit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.el.ELException;
import javax.el.ValueExpression;
import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import org.jboss.seam.annotations.Logger;
import org.jboss.seam.log.Log;
import org.richfaces.component.UIScrollableDataTable;
import org.richfaces.component.html.HtmlColumn;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

import unnamed.MessageStrings;

public class ScrollableDataTableRenderer extends
		org.richfaces.renderkit.html.ScrollableDataTableRenderer {
	@Logger
	private static Log log;

	@Override
	public void doEncodeEnd(ResponseWriter writer, FacesContext context,
			UIComponent component) throws IOException {
		// The static logger is set only by Seam injection; the null check keeps encoding working
		// when it was never set.
		if (log != null) {
			log.debug(MessageStrings.get(""), new Object[0]);
		}
		if (component instanceof UIScrollableDataTable) {
	
			UIScrollableDataTable scrollableDataTable = (UIScrollableDataTable) component;
			
			// Widths are applied before delegating, so they are already on the columns when the
			// superclass encoding runs.
			setActualColumnWidth(context, scrollableDataTable);
		}

		super.doEncodeEnd(writer, context, component);
	}

	/**
	 *  Applies the column widths stored in the table state to the table's columns
	 * @param context
	 * @param scrollDataTable
	 */
	private void setActualColumnWidth(FacesContext context,
			UIScrollableDataTable scrollDataTable) {
		Map<String, String> state = getTableState(scrollDataTable);
		// An empty state leaves every column untouched; once any entry exists, all HtmlColumn
		// children are rewritten.
		if(null != state && state.size() > 0) {
	    List<UIComponent> children = scrollDataTable.getChildren();
	    Iterator<UIComponent> it = children.iterator();
	    while (it.hasNext()) {
				UIComponent c = it.next();
				if (c instanceof HtmlColumn) {
					HtmlColumn column = (HtmlColumn) c;
					String id = column.getId();
					// Columns with no stored entry are reset to the default width from the message
					// strings instead of keeping an earlier width.
					String width = MessageStrings.get("");
					if (null != state.get(id.trim())) {
						width = state.get(id);
					}
					column.setWidth(width);
				}
			}
		}
	}
	
	/**
	 * Always returns a map, empty when the binding is missing, evaluates to null or lacks the
	 * nested table object. For a nested object {"c1":"120","c2":"80"} the map holds c1→120 and
	 * c2→80; the keys come from the JSON, not from the table's columns.
	 */
	public Map<String,String> getTableState(UIComponent scrollDataTable) {
		ValueExpression ve = scrollDataTable
				.getValueExpression(MessageStrings.get(""));
		Map<String,String> tableValues = new HashMap<String,String>();
		if (ve != null) {
		  String value = null; 
			try {
				// The bound value is cast to String, so the expression must evaluate to JSON text.
				value = (String) ve.getValue(FacesContext.getCurrentInstance().getELContext());
				if (value != null) {

					JSONObject json = new JSONObject(value);
					// opt returns null rather than throwing when the key is absent, which the next
					// check relies on.
					JSONObject thisTable = (JSONObject) json.opt(MessageStrings.get(""));
					if (thisTable != null) {
						for (Iterator<String> iter = thisTable.keys(); iter
								.hasNext();) {
							String columnId = iter.next();
							tableValues.put(columnId, thisTable.getString(columnId));
						}
					}
				}
			} catch (ELException e) {
				// EL evaluation failures abort rendering as a FacesException.
				throw new FacesException(e);
			} catch (JSONException e) {
				// A JSON parse error is only printed; the method then returns the entries
				// collected before the error, possibly none.
				e.printStackTrace();
			}
		}
		return tableValues;
	}
}
