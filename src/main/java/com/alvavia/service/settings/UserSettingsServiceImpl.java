/*
 * Stores per-user preferences as Settings rows and caches them in a static map keyed by user id,
 * which all instances share. getPreference checks the cache, then the database, then a static
 * default. setPreference writes the row, flushes, and only then updates the cache. Array
 * preferences are stored as JSON array text.
 */
package com.alvavia.service.settings;

import com.alvavia.mc.Settings;
import com.alvavia.mc.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.validator.InvalidStateException;
import org.hibernate.validator.InvalidValue;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.springframework.transaction.annotation.Transactional;

import unnamed.MessageStrings;

public class UserSettingsServiceImpl implements UserPreferences {
	/**
	 * Holds only one default; a key with no default and no stored row yields null.
	 */
	private static Map<UserPreferencesKey, String> defaultPreferences = new HashMap<UserPreferencesKey, String>();
	
	private static LogProvider log = Logging.getLogProvider(UserSettingsServiceImpl.class);
	
	static {
		// The default is stored as JSON text so that getPreferenceArray parses it the same way as
		// a saved value.
		defaultPreferences.put(UserPreferencesKey.DEVICE_GROUP_DETAILS_VIEW, toJsonArray(DEFAULT_GROUP_ATTRIBUTE_NAMES));
	}
	
	@PersistenceContext
	EntityManager entityManager;
	
	@Override
	@Transactional
	public User saveUser(User user) {
		return entityManager.merge(user);
	}

	/**
	 * One map per user id, created on first use and not removed here; because it is static, it is
	 * shared across instances and transactions.
	 */
	private static Map<Long, Map<UserPreferencesKey, Settings>> preferencesCache = new ConcurrentHashMap<Long, Map<UserPreferencesKey, Settings>>(); 
	
	@Override
	public String getPreference(User user, UserPreferencesKey key) {
		Map<UserPreferencesKey, Settings> cache = getUserCache(user);
		
		Settings cached = cache.get(key);
		if (cached!=null) {
			return cached.getValue();
		}
		
		// Only rows that are found get cached, so a key with no row is queried from the database
		// on every call.
		if (!cache.containsKey(key)) {
			List<Settings> result = Settings.findByUserAndName(entityManager, user, key.name());
			
			if (!result.isEmpty()) {
				// If several rows match, the first one is used and cached.
				cache.put(key, result.get(0));
				
				return result.get(0).getValue();
			} 
		}
			
		return defaultPreferences.get(key);
	}

	@Override
	@Transactional
	public void setPreferenceArray(User user, UserPreferencesKey key, String[] values) {
		setPreference(user, key, toJsonArray(values));
	}
	
	@Override
	public String[] getPreferenceArray(User user, UserPreferencesKey key) {
		String preference = getPreference(user, key);
		
		// A null preference or malformed JSON both yield an empty array; malformed JSON also logs
		// a warning.
		try {
			if (preference != null) {
				JSONArray jsonValues = new JSONArray(preference);
				String[] result = new String[jsonValues.length()];
				for (int i=0; i< jsonValues.length(); i++) {
					result[i] = jsonValues.getString(i);
				}
				return result;
			}
		} catch (JSONException ex) {
			log.warn(MessageStrings.get(""), ex);
		}
		return new String[0];
	}
	

	@Override
	@Transactional
	public void setPreference(User user, UserPreferencesKey key, String value) {
		List<Settings> result = Settings.findByUserAndName(entityManager, user, key.name());
		Settings modifiedEntry = null;
		if (result.isEmpty()) {
			// A new row is attached to the User reloaded by id; an existing row is a managed
			// entity, so changing its value is written on flush.
			modifiedEntry = new Settings(key.name(), entityManager.find(User.class, user.getId()), value);
			entityManager.persist(modifiedEntry);
		} else {
			modifiedEntry = result.get(0);
			modifiedEntry.setValue(value);
		}
		
		try {
			// Flushing inside the transaction makes validation errors appear here; each invalid
			// value is logged, the exception is rethrown, and the cache is left unchanged.
			entityManager.flush(); //persist changes
		} catch (InvalidStateException ex) {
            for ( InvalidValue invalidValue : ex.getInvalidValues() ) {
               log.warn(MessageStrings.get("")+invalidValue.getMessage());
            }
            throw ex;
		}
		
		//save to cache
		Map<UserPreferencesKey, Settings> cache = getUserCache(user);
		cache.put(key, modifiedEntry);
	}

	private static String toJsonArray(final String[] values) {
		// For example, {"a","b"} becomes ["a","b"].
		return new JSONArray(Arrays.asList(values)).toString();
	}

	@Override
	public User findUserByName(String username) {
		// getSingleResult throws when no user matches or when more than one does.
		return (User) entityManager.createQuery(MessageStrings.get(""))
				.setParameter(1, username)
				.getSingleResult();
	}

	private Map<UserPreferencesKey, Settings> getUserCache(User user) {
		// A second lookup under the lock ensures two threads asking for the same new user share
		// one map; otherwise one thread's cached entry could be lost when the other's map replaced
		// it.
		Map<UserPreferencesKey, Settings> cache = preferencesCache.get(user.getId());
		if (cache == null) {
			synchronized (preferencesCache) {
				cache = preferencesCache.get(user.getId());
				if (cache == null) { //synchronized cache initialization
					cache = new ConcurrentHashMap<UserPreferencesKey, Settings>();
					preferencesCache.put(user.getId(), cache);
				}
				
			}
		}
		return cache;
	}

}
