package com.alvavia.service.settings;

import com.alvavia.mc.User;
import com.alvavia.mc.ui.TableState;
import com.alvavia.service.device.DeviceField;

/**
 * The users and the preferences each user keeps, by key.
 */
public interface UserPreferences {

	public enum UserPreferencesKey {
		DEVICE_TABLE_STATE,
		DEVICE_DETAILS_VIEW,
		DEVICE_GROUP_DETAILS_VIEW,
		DEVICE_MAP_PANEL,
		DEVICE_PROVISIONING_PANEL,
		DEVICES_VIEW_SETTINGS
	}

	/** The columns of the device table when the user has chosen none. */
	public static final String[] DEFAULT_DEVICE_TABLE_ATTRIBUTES = { DeviceField.IP_ADDR, DeviceField.PRODUCT,
			DeviceField.VERSION, DeviceField.ESSID, DeviceField.WLAN_OP_MODE, DeviceField.LAST_STATS_TIME };

	/** The state of the device table when the user has none: the default columns in their order. */
	public static final String DEFAULT_STATE = new TableState(DEFAULT_DEVICE_TABLE_ATTRIBUTES).toString();

	/** The first attribute list of the device details panel when the user has chosen none. */
	public static final String[] DEFAULT_ATTRIBUTE_LIST1 = { DeviceField.IP_ADDR, DeviceField.PRODUCT, DeviceField.VERSION };

	/** The second attribute list of the device details panel when the user has chosen none. */
	public static final String[] DEFAULT_ATTRIBUTE_LIST2 = { DeviceField.ESSID, DeviceField.WLAN_OP_MODE, DeviceField.LAST_STATS_TIME };

	/** The attributes of the device group details view when the user has chosen none. */
	public static final String[] DEFAULT_GROUP_ATTRIBUTE_NAMES = {};

	User saveUser(User user);

	User findUserByName(String username);

	/**
	 * @return the preference of the user, or the default of the key when the user has none
	 */
	String getPreference(User user, UserPreferencesKey key);

	void setPreference(User user, UserPreferencesKey key, String value);

	/**
	 * @return the preference of the user as a list of texts (stored as a JSON array)
	 */
	String[] getPreferenceArray(User user, UserPreferencesKey key);

	void setPreferenceArray(User user, UserPreferencesKey key, String[] values);
}
