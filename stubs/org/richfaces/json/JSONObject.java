/* Stand-in for RichFaces 3's org.richfaces.json.JSONObject (not served by any registry): only the members this project calls. */
package org.richfaces.json;

import java.util.Iterator;
import java.util.Map;

/**
 * JSON object handing on to org.json's JSONObject. Nested objects and arrays
 * are read as the classes of this package; failures are reported as the
 * checked {@link JSONException}.
 */
public class JSONObject {

	final org.json.JSONObject delegate;

	public JSONObject() {
		delegate = new org.json.JSONObject();
	}

	public JSONObject(String source) throws JSONException {
		try {
			delegate = new org.json.JSONObject(source);
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Copies the map; values that are maps or collections are copied into
	 * JSON objects and arrays.
	 */
	public JSONObject(Map<?, ?> map) {
		delegate = new org.json.JSONObject(JSONValues.toOrgMap(map));
	}

	JSONObject(org.json.JSONObject delegate) {
		this.delegate = delegate;
	}

	public Object get(String key) throws JSONException {
		try {
			return JSONValues.fromOrg(delegate.get(key));
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String key) throws JSONException {
		return get(key).toString();
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		try {
			return new JSONObject(delegate.getJSONObject(key));
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(delegate.getJSONArray(key));
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	public Object opt(String key) {
		return JSONValues.fromOrg(delegate.opt(key));
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject value = delegate.optJSONObject(key);
		return value != null ? new JSONObject(value) : null;
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray value = delegate.optJSONArray(key);
		return value != null ? new JSONArray(value) : null;
	}

	public String optString(String key) {
		return delegate.optString(key);
	}

	public String optString(String key, String defaultValue) {
		return delegate.optString(key, defaultValue);
	}

	public boolean optBoolean(String key) {
		return delegate.optBoolean(key);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		return delegate.optBoolean(key, defaultValue);
	}

	public int optInt(String key, int defaultValue) {
		return delegate.optInt(key, defaultValue);
	}

	public double optDouble(String key, double defaultValue) {
		return delegate.optDouble(key, defaultValue);
	}

	public boolean has(String key) {
		return delegate.has(key);
	}

	public boolean isNull(String key) {
		return delegate.isNull(key);
	}

	/**
	 * Puts the value; a null value removes the key. A map or collection is
	 * copied into a JSON object or array.
	 */
	public JSONObject put(String key, Object value) throws JSONException {
		try {
			delegate.put(key, JSONValues.toOrg(value));
			return this;
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * @return the keys, as strings
	 */
	@SuppressWarnings("rawtypes")
	public Iterator keys() {
		return delegate.keys();
	}

	public int length() {
		return delegate.length();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	public String toString(int indentFactor) throws JSONException {
		try {
			return delegate.toString(indentFactor);
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}
}
