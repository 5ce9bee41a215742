/*
 * Persisted device group whose members are computed by a query each time they are requested. The
 * filter is stored as an attribute name, category, operator and text value. getDevices resolves
 * the attribute through the stats cache, maps the operator enum to a query constant and queries
 * the matching devices. The stats cache is not persisted, so the no-argument constructor takes it
 * from the thread-local DEVICE_REPOSITORY, which must hold a DeviceStatsCache on that thread
 * beforehand.
 */
package com.alvavia.service.device.grouping;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.service.device.Attribute;
import com.alvavia.service.device.DeviceAttributeQuery;
import com.alvavia.service.device.Group;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceStatsCache;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import unnamed.MessageStrings;

/**
 * Filtered group of devices, that is dynamic, refreshing on each call to
 * {@link #getDevices()}. Check filter criterias.
 */
@Entity
public class DeviceGroupCriteriaImpl extends DeviceGroup implements Group {

	/**
	 * Read once per instance by the no-argument constructor. A value of another type fails the
	 * cast, and an unset one leaves statsCache null so that getDevices throws.
	 */
	public static ThreadLocal<Object> DEVICE_REPOSITORY = new ThreadLocal<Object>();
	@Transient
	private DeviceStatsCache statsCache;
	private DeviceGroupService.DeviceFilter.FilterOperator filterOperator;
	private Attribute.DeviceAttributeCategory filterAttributeCategory;
	private String filterAttributeName;
	private String filterValue;
	private Attribute.DeviceAttributeDataType filterValueDataType;

	public String getFilterValue() {
		return filterValue;
	}

	public DeviceGroupCriteriaImpl() {
		this.statsCache = (DeviceStatsCache) DEVICE_REPOSITORY.get();
	}

	protected void setFilterAttributeCategory(Attribute.DeviceAttributeCategory filterAttributeCategory) {
		this.filterAttributeCategory = filterAttributeCategory;
	}

	public String getFilterAttributeName() {
		return filterAttributeName;
	}

	protected void setFilterOperator(DeviceGroupService.DeviceFilter.FilterOperator filterOperator) {
		this.filterOperator = filterOperator;
	}

	public DeviceGroupCriteriaImpl(DeviceStatsCache statsCache, DeviceGroupService.DeviceFilter deviceFilter, String groupName) {
		this.name = groupName;
		this.statsCache = statsCache;
		if (deviceFilter != null) {
			// String concatenation turns a null filter value into the text "null".
			this.filterValue = "" + deviceFilter.filterValue;
			this.filterOperator = deviceFilter.operator;
			// The filter's attribute must be non-null whenever a filter is passed.
			this.filterAttributeName = deviceFilter.attribute.getName();
			this.filterAttributeCategory = deviceFilter.attribute.getCategory();
		}
	}

	protected void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	public DeviceGroupService.DeviceFilter.FilterOperator getFilterOperator() {
		return filterOperator;
	}

	@Override
	@Transient
	public List<Device> getDevices() {
		if (statsCache == null)
			throw new IllegalStateException(MessageStrings.decode(""));

		DeviceAttributeQuery.Filter filter = null;
		// A filter is built only when both name and operator are set; otherwise the cache is
		// queried with a null filter.
		if (filterAttributeName != null && filterOperator != null) {
			Attribute attribute = statsCache.findAttribute(filterAttributeName, filterAttributeCategory);
			// A stored name that no longer resolves within its category throws, and the message
			// includes this group's description.
			if (attribute == null)
				throw new IllegalArgumentException(MessageStrings.decode("") + toString());
			// Maps the operator's enum name to the query's operator constant.
			String operator = DeviceAttributeQuery.Filter.PropertyFilter.getConstant(filterOperator.name());
			filter = DeviceAttributeQuery.Filter.property(attribute, filterValue, operator);
		}

		return statsCache.queryDevices(filter);
	}

	@Override
	public String toString() {
		// Shows the group name, plus the filter as name, operator and value joined into one field.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(MessageStrings.decode(""), getName()).append(MessageStrings.decode(""), filterAttributeName + MessageStrings.decode("") + filterOperator + MessageStrings.decode("") + filterValue)
				.toString();
	}

	protected Attribute.DeviceAttributeCategory getFilterAttributeCategory() {
		return filterAttributeCategory;
	}

	protected void setFilterAttributeName(String filterAttributeName) {
		this.filterAttributeName = filterAttributeName;
	}

	protected Attribute.DeviceAttributeDataType getFilterValueDataType() {
		return filterValueDataType;
	}

	protected void setFilterValueDataType(Attribute.DeviceAttributeDataType filterValueDataType) {
		this.filterValueDataType = filterValueDataType;
	}

}
