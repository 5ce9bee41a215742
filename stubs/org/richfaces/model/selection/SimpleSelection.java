/* Stand-in for RichFaces 3's org.richfaces.model.selection.SimpleSelection (not served by any registry): only the members this project calls. */
package org.richfaces.model.selection;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The row keys selected in a table.
 */
public class SimpleSelection implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<Object> keys = new LinkedHashSet<Object>();

	public void addKey(Object rowKey) {
		keys.add(rowKey);
	}

	public Iterator<Object> getKeys() {
		return keys.iterator();
	}

	@Override
	public String toString() {
		return keys.toString();
	}
}
