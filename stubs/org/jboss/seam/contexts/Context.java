/* Stand-in for JBoss Seam 2's org.jboss.seam.contexts.Context (not served by any registry): only the members this project calls. */
package org.jboss.seam.contexts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named set of variables of one scope, kept in a map.
 */
public class Context {

	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	/**
	 * @return a snapshot of the values held, for the event dispatch of {@code Events}
	 */
	public List<Object> getValues() {
		return new ArrayList<Object>(values.values());
	}
}
