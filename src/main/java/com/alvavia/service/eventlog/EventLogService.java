/*
 * Defines how event log entries are recorded, searched, counted and purged, and how new entries
 * and device updates are passed to registered listeners.
 */
package com.alvavia.service.eventlog;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.device.Device;
import com.alvavia.service.device.DeviceChangeTracker;

import java.util.Date;
import java.util.List;

public interface EventLogService {
	
	/**
	 * Holds the filter values for searchEvents and countEvents; in the implementation, a null
	 * field adds no condition.
	 */
	class EventLogSearchCriteria {
		public String deviceName;
		public Date fromDate;
		public Date toDate;
		public String description;
		
		public EventType eventType;
		public String messageFilter;
	}

	/**
	 * Registered through addListener. onNewEvent is called after an entry is stored, and
	 * onDeviceUpdate is called for each notifyDeviceUpdate call.
	 */
	interface EventListener {
		void onNewEvent(EventLog entry);
		void onDeviceUpdate(DeviceChangeTracker tracker);
	}

	
	/**
	 * Deletes events older than 31 days
	 */
	void purgeOldEvents();



	EventLog recordEvent(EventType type, String message, Throwable ex, Device device);
	
	EventLog recordEvent(EventType type, String message, Device device);
	
	/**
	 * startRow is the zero-based offset of the first result; maxRows must be positive.
	 */
	List<EventLog> searchEvents(EventLogSearchCriteria criteria, int startRow, int maxRows);
	
	void notifyDeviceUpdate(DeviceChangeTracker tracker);
	
	List<EventLog> getRecentEvents(int maxRows);

	int countEvents(EventLogSearchCriteria criteria);
	
	void removeListener(EventListener listener);
	
	void addListener(EventListener listener);
}
