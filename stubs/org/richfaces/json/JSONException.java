/* Stand-in for RichFaces 3's org.richfaces.json.JSONException (not served by any registry): only the members this project calls. */
package org.richfaces.json;

/**
 * Checked error of JSON parsing and access.
 */
public class JSONException extends Exception {

	private static final long serialVersionUID = 1L;

	JSONException(RuntimeException cause) {
		super(cause.getMessage(), cause);
	}
}
