/* Stand-in for RichFaces 3's org.richfaces.json.JSONMap (not served by any registry): only the members this project calls. */
package org.richfaces.json;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Read-only map view of a JSON object; JSON nulls are read as null.
 */
public class JSONMap extends AbstractMap<String, Object> {

	private final JSONObject object;

	public JSONMap(JSONObject object) {
		this.object = object;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		Set<Map.Entry<String, Object>> entries = new LinkedHashSet<Map.Entry<String, Object>>();
		for (Iterator<?> it = object.keys(); it.hasNext();) {
			String key = (String) it.next();
			Object value = object.isNull(key) ? null : object.opt(key);
			entries.add(new SimpleImmutableEntry<String, Object>(key, value));
		}
		return entries;
	}
}
