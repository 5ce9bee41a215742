package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.service.device.DeviceAttribute2.DeviceAttributeCategory;
import com.alvavia.service.device.archive.PingStatsStore;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.richfaces.model.SortField;

public interface DeviceReportService {

	public interface DeviceSearchResult {
		public void addRow(Object[] row);
	}

	public interface DateAggregationLevel {
		int getLevel();

		String getLabel();

		long getInterval();
	}

	void refresh();

	void reset();

	List<DeviceAttribute2> getAttributesByCategory(DeviceAttributeCategory category);

	List<DeviceAttribute2> listAttributes();

	/**
	 * Add Device Attribute
	 */
	void addAttribute(DeviceAttribute2 attribute, String label, boolean defaultSelected);

	/**
	 * Build a report with devices with the given attributes
	 * 
	 * @param devices
	 * @param attributes
	 */
	AttributeQueryResult buildReport(List<Device> devices, List<DeviceAttribute2> attributes);

	/**
	 * Get a list of attribute values for the given devices with the given
	 * attributes
	 * 
	 * @param deviceIds
	 * @param attributes
	 * @return
	 */
	List<AttributeValue> getAttributeValues(List<Device> deviceIds, List<DeviceAttribute2> attributes);

	/**
	 * Set an attribute value of the given device
	 * 
	 * @param device
	 * @param attribute
	 * @param value
	 */
	void setAttributeValue(Device device, DeviceAttribute2 attribute, BigDecimal value);

	/**
	 * Get aggregation level list
	 */
	List<DateAggregationLevel> getAggregationLevels();

	/**
	 * Get ping stats records for the given device and attribute.
	 * 
	 * @param attributesOrPresentedAsOfTime
	 * @param device
	 * @param attribute
	 * @return array of PingStatsRecord
	 */
	PingStatsStore.PingStatsRecord[] getPingStats(String attributesOrPresentedAsOfTime, Device device,
			DeviceAttribute2 attribute);

    public void search(final List<DeviceAttribute2> columnAttributes, final List<DeviceAttribute2> filterAttributes,
                       final Object values, final String sortByName, final SortField[] sortFields,
                       final DeviceSearchResult callback);

    public void applyOptions(DeviceChangeTracker changedInstance, Map<String, String> dto);

}
