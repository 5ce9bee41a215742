/* Stand-in for RichFaces 3's org.richfaces.json.JSONArray (not served by any registry): only the members this project calls. */
package org.richfaces.json;

import java.util.Collection;

/**
 * JSON array handing on to org.json's JSONArray. Nested objects and arrays
 * are read as the classes of this package; failures are reported as the
 * checked {@link JSONException}.
 */
public class JSONArray {

	final org.json.JSONArray delegate;

	public JSONArray() {
		delegate = new org.json.JSONArray();
	}

	public JSONArray(String source) throws JSONException {
		try {
			delegate = new org.json.JSONArray(source);
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray(Collection<?> collection) {
		delegate = new org.json.JSONArray(JSONValues.toOrgList(collection));
	}

	JSONArray(org.json.JSONArray delegate) {
		this.delegate = delegate;
	}

	public Object get(int index) throws JSONException {
		try {
			return JSONValues.fromOrg(delegate.get(index));
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	public String getString(int index) throws JSONException {
		return get(index).toString();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(delegate.getJSONObject(index));
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	public String optString(int index) {
		return delegate.optString(index);
	}

	/**
	 * Appends the value. A map or collection is copied into a JSON object or
	 * array.
	 */
	public JSONArray put(Object value) {
		delegate.put(JSONValues.toOrg(value));
		return this;
	}

	public int length() {
		return delegate.length();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}
}
