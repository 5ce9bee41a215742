package com.alvavia.service.system;

import com.alvavia.service.system.ConfigPropertyService.ConfigPropertyChangeEvent.ConfigPropertyName;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.SimpleTypeConverter;
import org.springframework.config.java.valuesource.PropertiesValueSource;
import org.springframework.config.java.valuesource.ValueResolutionException;

/**
 * The settings of the system. A value set here (or imported from the stored state) overrides the
 * one given by the properties; a value not set comes from the properties, else from the default of
 * its {@link ConfigPropertyName}.
 */
public class SystemSettings {

	private final PropertiesValueSource properties;

	private final Map<ConfigPropertyName, Object> values = new EnumMap<ConfigPropertyName, Object>(ConfigPropertyName.class);

	private volatile boolean deviceMonitoringEnabled = true;

	public SystemSettings(PropertiesValueSource properties) {
		this.properties = properties;
	}

	/**
	 * Puts the values set here into the given map, by property name.
	 */
	public synchronized void exportState(Map<String, Object> data) {
		for (Map.Entry<ConfigPropertyName, Object> e : values.entrySet()) {
			data.put(e.getKey().name(), e.getValue());
		}
	}

	/**
	 * Sets the values the given map holds by property name; a null value drops the value set, so
	 * that the property takes its value from the properties again. Other names are skipped.
	 */
	public void importState(Map<String, Object> data) {
		for (ConfigPropertyName p : ConfigPropertyName.values()) {
			if (!data.containsKey(p.name()))
				continue;
			Object v = data.get(p.name());
			if (v == null) {
				Object old;
				synchronized (this) {
					old = getValue(p);
					values.remove(p);
				}
				fireIfChanged(p, old, getValue(p));
			} else {
				setValue(p, convert(v, p.getType()));
			}
		}
	}

	protected synchronized Object getValue(ConfigPropertyName p) {
		if (values.containsKey(p))
			return values.get(p);
		try {
			Object v = properties.resolve(p.name(), p.getType());
			if (v != null)
				return v;
		} catch (ValueResolutionException e) {
			// not in the properties: the default applies
		}
		return p.getDefaultValue() == null ? null : convert(p.getDefaultValue(), p.getType());
	}

	protected void setValue(ConfigPropertyName p, Object value) {
		Object old;
		synchronized (this) {
			old = getValue(p);
			values.put(p, value);
		}
		fireIfChanged(p, old, value);
	}

	private void fireIfChanged(ConfigPropertyName p, Object old, Object value) {
		if (old == null ? value != null : !old.equals(value))
			propertyChanged(p);
	}

	/**
	 * Called after the value of a property changed.
	 */
	protected void propertyChanged(ConfigPropertyName property) {
	}

	private static Object convert(Object value, Class<?> type) {
		if (type.isInstance(value))
			return value;
		return new SimpleTypeConverter().convertIfNecessary(value.toString(), type);
	}

	private int getInt(ConfigPropertyName p) {
		return ((Integer) getValue(p)).intValue();
	}

	private boolean getBoolean(ConfigPropertyName p) {
		return ((Boolean) getValue(p)).booleanValue();
	}

	public boolean isDeviceMonitoringEnabled() {
		return deviceMonitoringEnabled;
	}

	public void setDeviceMonitoringEnabled(boolean deviceMonitoringEnabled) {
		this.deviceMonitoringEnabled = deviceMonitoringEnabled;
	}

	public int getHttpsPort() {
		return getInt(ConfigPropertyName.httpsPort);
	}

	public Integer getHsqlServerPort() {
		return (Integer) getValue(ConfigPropertyName.hsqlServerPort);
	}

	public int getDefaultDeviceHttpPort() {
		return getInt(ConfigPropertyName.defaultDeviceHttpPort);
	}

	public boolean isDeviceWebUiUsesHttps() {
		return getBoolean(ConfigPropertyName.deviceWebUiUsesHttps);
	}

	public int getDeviceHeartbeatIntervalSeconds() {
		return getInt(ConfigPropertyName.deviceHeartbeatIntervalSeconds);
	}

	public int getDeviceHeartbeatTimeoutSeconds() {
		return getInt(ConfigPropertyName.deviceHeartbeatTimeoutSeconds);
	}

	public boolean isDeviceDiscoveryBackgroundScan() {
		return getBoolean(ConfigPropertyName.deviceDiscoveryBackgroundScan);
	}

	public boolean isPingWatchDogEnabled() {
		return getBoolean(ConfigPropertyName.pingWatchDogEnabled);
	}

	public boolean isMockDeviceOperations() {
		return getBoolean(ConfigPropertyName.mockDeviceOperations);
	}

	public String getGoogleSignUpKeys() {
		return (String) getValue(ConfigPropertyName.googleSignUpKeys);
	}

	public void setGoogleSignUpKeys(String googleSignUpKeys) {
		setValue(ConfigPropertyName.googleSignUpKeys, googleSignUpKeys);
	}
}
