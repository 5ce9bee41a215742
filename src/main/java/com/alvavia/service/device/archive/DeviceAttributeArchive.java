package com.alvavia.service.device.archive;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;

import java.util.List;

/**
 * Archive of the values of archived device attributes, aggregated over
 * intervals of growing length.
 */
public interface DeviceAttributeArchive {

	/** One interval length of the archive, with the values kept for it. */
	public interface AggregationLevel {

		String getName();

		long getIntervalMillis();

		/** number of intervals kept */
		int getRetention();

		PingStatsStore.PingStatsRecord[] readStats(Device device, DeviceAttribute attr);
	}

	/** Adds a value to the finest level of the archive. */
	void recordValue(DeviceAttributeValue value);

	/** The levels, the finest first. */
	List<AggregationLevel> getLevels();
}
