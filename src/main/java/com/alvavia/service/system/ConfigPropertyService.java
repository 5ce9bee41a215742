package com.alvavia.service.system;

import org.springframework.context.ApplicationEvent;

/**
 * Configuration properties of the system and the event published when one of them changes.
 */
public interface ConfigPropertyService {

	/**
	 * Published to the application context when the value of a configuration property changes.
	 */
	public static class ConfigPropertyChangeEvent extends ApplicationEvent {
		private static final long serialVersionUID = 1L;

		/**
		 * The configuration properties: the name is the key of the property in the system
		 * properties and in the stored state; each has the type of its value and a default.
		 */
		public enum ConfigPropertyName {
			httpsPort(Integer.class, "8443"),
			hsqlServerPort(Integer.class, null),
			defaultDeviceHttpPort(Integer.class, "80"),
			deviceWebUiUsesHttps(Boolean.class, "false"),
			deviceHeartbeatIntervalSeconds(Integer.class, "60"),
			deviceHeartbeatTimeoutSeconds(Integer.class, "180"),
			deviceDiscoveryBackgroundScan(Boolean.class, "false"),
			pingWatchDogEnabled(Boolean.class, "false"),
			mockDeviceOperations(Boolean.class, "false"),
			googleSignUpKeys(String.class, null);

			private final Class<?> type;
			private final String defaultValue;

			private ConfigPropertyName(Class<?> type, String defaultValue) {
				this.type = type;
				this.defaultValue = defaultValue;
			}

			public Class<?> getType() {
				return type;
			}

			public String getDefaultValue() {
				return defaultValue;
			}
		}

		public final ConfigPropertyName property;

		public ConfigPropertyChangeEvent(Object source, ConfigPropertyName property) {
			super(source);
			this.property = property;
		}
	}
}
