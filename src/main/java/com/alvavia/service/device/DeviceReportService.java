package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.service.device.Attribute.DeviceAttributeCategory;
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

	List<Attribute> getAttributesByCategory(DeviceAttributeCategory category);

	List<Attribute> listAttributes();

	/**
	 * Add Device Attribute
	 */
	void addAttribute(Attribute attribute, String description, boolean archive);

	/**
	 * Build a report with devices with the given attributes
	 * 
	 * @param devices
	 * @param attributes
	 */
	AttributeQueryResult buildReport(List<Device> devices, List<Attribute> attributes);

	/**
	 * Get a list of attribute values for the given devices with the given
	 * attributes
	 * 
	 * @param devices
	 * @param attributes
	 * @return
	 */
	List<AttributeValue> getAttributeValues(List<Device> devices, List<Attribute> attributes);

	/**
	 * Set an attribute value of the given device
	 * 
	 * @param device
	 * @param attribute
	 * @param value
	 */
	void setAttributeValue(Device device, Attribute attribute, BigDecimal value);

	/**
	 * Get aggregation level list
	 */
	List<DateAggregationLevel> getAggregationLevels();

	/**
	 * Get ping stats records for the given device and attribute.
	 * 
	 * @param levelName
	 * @param device
	 * @param attribute
	 * @return array of PingStatsRecord
	 */
	PingStatsStore.PingStatsRecord[] getPingStats(String levelName, Device device,
			Attribute attribute);

    public void search(final List<Attribute> columnAttributes, final List<Attribute> filterAttributes,
                       final Object searchValue, final String searchOperator, final SortField[] sortFields,
                       final DeviceSearchResult callback);

    public void applyOptions(DeviceChangeTracker change, Map<String, String> options);

}
