/* Stand-in for Ajax4jsf's org.ajax4jsf.cache.CacheLoader (not served by any registry): only the members this project calls. */
package org.ajax4jsf.cache;

/**
 * Makes the value of a key missing from a cache.
 */
public interface CacheLoader {

	Object load(Object key, Object context) throws CacheException;
}
