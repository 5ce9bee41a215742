/* Stand-in for Ajax4jsf's org.ajax4jsf.cache.CacheException (not served by any registry): only the members this project calls. */
package org.ajax4jsf.cache;

/**
 * Failure to load a value into a cache.
 */
public class CacheException extends Exception {

	private static final long serialVersionUID = 1L;
}
