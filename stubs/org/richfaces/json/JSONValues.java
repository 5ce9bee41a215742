/* Part of the stand-in for RichFaces 3's JSON classes (not served by any registry): converts values between them and the org.json classes they hand on to. */
package org.richfaces.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class JSONValues {

	private JSONValues() {
	}

	/**
	 * Value to store in org.json: wrappers give their delegate; maps and
	 * collections are copied into new JSON objects and arrays, so later
	 * changes of the caller's map or collection do not show.
	 */
	static Object toOrg(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).delegate;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).delegate;
		}
		if (value instanceof Map<?, ?>) {
			return new org.json.JSONObject(toOrgMap((Map<?, ?>) value));
		}
		if (value instanceof Collection<?>) {
			return new org.json.JSONArray(toOrgList((Collection<?>) value));
		}
		return value;
	}

	static Map<String, Object> toOrgMap(Map<?, ?> map) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			result.put(String.valueOf(entry.getKey()), toOrg(entry.getValue()));
		}
		return result;
	}

	static List<Object> toOrgList(Collection<?> collection) {
		List<Object> result = new ArrayList<Object>(collection.size());
		for (Object value : collection) {
			result.add(toOrg(value));
		}
		return result;
	}

	/**
	 * Value read from org.json, with JSON objects and arrays wrapped.
	 */
	static Object fromOrg(Object value) {
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}
}
