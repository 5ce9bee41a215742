/*
 * Lazily builds one shared Spring JavaConfig context from contextClasses and hands out service
 * beans from it by type. Every getter goes through getContext, so whichever thread calls first
 * builds the context. While the constructor runs, initializing is true, which lets background
 * threads started during construction wait for it to finish.
 */
package com.alvavia.service;

import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.device.DeviceReportService;
import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.settings.UserPreferences;
import com.alvavia.service.system.SystemInfo;
import com.alvavia.service.system.SystemSettings;

import org.springframework.config.java.context.JavaConfigApplicationContext;
import org.springframework.config.java.plugin.PluginConfigApplicationContext;

public class ServiceRegistry {
	/**
	 * Double-checked locking with volatile ensures other threads see either null or a fully
	 * constructed context; the field is assigned only after the constructor returns.
	 */
	private static volatile JavaConfigApplicationContext context = null;
	
	public static volatile boolean initializing = false;
	
	/**
	 * Must be assigned before the first getContext call; changes made afterwards have no effect on
	 * the context that already exists.
	 */
	public static Class<?>[] contextClasses = { AppContext.class };
	
	public static SystemSettings getSystemSettings() {
		return getContext().getBean(SystemSettings.class);
	}
	
	public static DeviceReportService getDeviceAttributesService() {
		return getContext().getBean(DeviceReportService.class);
	}
	
	public static SystemInfo getSystemInfo() {
		return getContext().getBean(SystemInfo.class);
	}
	
	public static UserPreferences getUserSettingsService() {
		return getContext().getBean(UserPreferences.class);
	}
	
	public static EventLogService getEventLogService() {
		return getContext().getBean(EventLogService.class);
	}
	
	
	public static JavaConfigApplicationContext getContext() {
		if (context == null) {
			synchronized (ServiceRegistry.class) {
				if (context == null) {
					initializing=true;
					try {
						context = new PluginConfigApplicationContext(contextClasses);
					} finally {
						// The flag is cleared even if construction throws, so waiting threads stop
						// polling; context then stays null and the next call tries to build it
						// again.
						initializing=false;
					}
				}
			}
		}
		
		return context;
	}

	public static DeviceManager getDeviceDiscoveryService() {
		return getContext().getBean(DeviceManager.class);
	}

	public static DeviceGroupService getDeviceGroupService() {
		return getContext().getBean(DeviceGroupService.class); 
	}
}
