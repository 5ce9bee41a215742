/* Stand-in for Ajax4jsf's org.ajax4jsf.cache.LRUMapCache (not served by any registry): only the members this project calls. */
package org.ajax4jsf.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache keeping the most recently used values: a value missing for a key is
 * made by the cache loader; beyond the capacity the least recently used
 * entry is dropped.
 */
public class LRUMapCache {

	private static final int CAPACITY = 1000;

	private final CacheLoader cacheLoader;

	private final Map<Object, Object> map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
			return size() > CAPACITY;
		}
	};

	public LRUMapCache(CacheLoader cacheLoader) {
		this.cacheLoader = cacheLoader;
	}

	/**
	 * @return the value of the key, loaded with the given context when missing
	 */
	public synchronized Object get(Object key, Object context) throws CacheException {
		Object value = map.get(key);
		if (value == null) {
			value = cacheLoader.load(key, context);
			if (value != null) {
				map.put(key, value);
			}
		}
		return value;
	}
}
