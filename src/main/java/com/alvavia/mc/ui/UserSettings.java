/*
 * Keeps one user's device-view settings in a JSON object that is loaded once in the constructor
 * from the user settings service under the DEVICES_VIEW_SETTINGS key. Getters read single keys
 * with opt lookups, so a missing or mistyped key returns a default instead of failing. Setters
 * change only the in-memory object. Nothing is stored again until save writes the whole object
 * back as one string. getCurrent fetches the instance registered as a Seam component.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.settings.UserPreferences.UserPreferencesKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.seam.Component;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.MessageStrings;

public class UserSettings {
	
	private User user;
	
	private static final String CONTENT_AREA_HEIGHT = "contentAreaHeight";

	
	private static final String SELECTED_DEVICE_GROUP = "selectedDeviceGroup";

	
	private static final String deviceTableRefreshDelaySeconds = "deviceTableRefreshDelaySeconds";
	
	private final Logger logger = LoggerFactory.getLogger(UserSettings.class);

	/**
	 * Starts empty, so every getter returns its default when nothing is stored or the stored text
	 * fails to parse.
	 */
	private JSONObject jsonState = new JSONObject();
	
	public String getContentAreaHeight() {
		return jsonState.optString(CONTENT_AREA_HEIGHT, MessageStrings.get(""));
	}

	public void setSelectedDeviceGroup(String selectedDeviceGroup) {
		putValue(SELECTED_DEVICE_GROUP, selectedDeviceGroup);
	}
	
	public String getDeviceTableSortOrder() {
		return jsonState.optString(MessageStrings.get(""), null);
	}

	public void setDeviceTableRefreshDelaySeconds(Number refreshDelay) throws JSONException {
		jsonState.put(deviceTableRefreshDelaySeconds, refreshDelay);
	}
	
	public void setContentAreaHeight(String contentAreaHeight) {
		Pattern regexp = Pattern.compile(MessageStrings.get(""));
		Matcher matcher = regexp.matcher(contentAreaHeight);
		if (matcher.find()) {
			// The first capture group is parsed as an int and raised to at least 50, so a match
			// yielding 30 is stored as 50 while 200 is kept.
			int value = Math.max(50, Integer.parseInt(matcher.group(1)));
			contentAreaHeight = "" + value + MessageStrings.get("");
			logger.info(MessageStrings.get(""), CONTENT_AREA_HEIGHT, contentAreaHeight);
			putValue(CONTENT_AREA_HEIGHT, contentAreaHeight);
		} else {
			// On no match nothing is written, so the previously stored height stays in effect.
			logger.warn(MessageStrings.get(""), CONTENT_AREA_HEIGHT, contentAreaHeight);
		}
	}
	
	
	public String getSelectedDeviceGroup() {
		return jsonState.optString(SELECTED_DEVICE_GROUP, null);
	}


	public void setDeviceTableSortOrder(String deviceTableSortOrder) {
		putValue(MessageStrings.get(""), deviceTableSortOrder);
	}

	public void setEnableGroupSummary(boolean enableGroupSummary) throws JSONException {
		jsonState.put(MessageStrings.get(""), enableGroupSummary);
	}

	/**
	 * Turns the checked JSONException into an unchecked one, so the String setters need no throws
	 * clause, unlike the boolean and Number setters that call put directly.
	 */
	private void putValue(String key, String value) {
		try {
			jsonState.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(MessageStrings.get(""),e);
		}
	}
	
	public void save() {
		// This is the only place the in-memory state is written back; changes made through setters
		// are lost unless save runs.
		ServiceRegistry.getUserSettingsService().setPreference(user, UserPreferencesKey.DEVICES_VIEW_SETTINGS, jsonState.toString());
		logger.info(String.format(MessageStrings.get("")));
	}
	
	public static UserSettings getCurrent() {
		return (UserSettings) Component.getInstance(MessageStrings.get(""));
	}

	public User getUser() {
		return user;
	}

	public boolean isEnableGroupSummary() {
		// Defaults to true when the key is absent or not a boolean.
		return jsonState.optBoolean(MessageStrings.get(""), true);
	}
	
	public UserSettings(User user) {
		this.user = user;
		
		String rawJson = ServiceRegistry.getUserSettingsService().getPreference(user, UserPreferencesKey.DEVICES_VIEW_SETTINGS);
		if (null != rawJson) {
			try {
				// The defaults are replaced only when parsing succeeds; on a parse failure the
				// empty object from the field initialiser stays.
				jsonState = new JSONObject(rawJson);
			} catch (JSONException e) { // corrupted data - defaults are kept
			}
		}
	}

	public Number getDeviceTableRefreshDelaySeconds() {
		// Falls back to 60 when the key is missing or cannot be read as an int.
		return jsonState.optInt(deviceTableRefreshDelaySeconds, 60);
	}
	
}
