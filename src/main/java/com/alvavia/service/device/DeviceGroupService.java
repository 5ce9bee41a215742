package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroup;

import java.util.List;

/**
 * Creates, finds and changes the groups of devices: groups of devices added by hand (static
 * groups), groups of the devices matching a filter (criteria groups) and groups of the devices
 * sharing the value of an attribute.
 */
public interface DeviceGroupService {

	/**
	 * Devices whose attribute compares to a value.
	 */
	public static class DeviceFilter {

		/**
		 * Comparisons of a filter, by the names of the operators of
		 * {@link DeviceAttributeQuery.Filter.PropertyFilter}.
		 */
		public enum FilterOperator {
			EQUAL,
			NOTEQUAL,
			LESSTHAN,
			GREATERTHAN,
			LESSOREQUAL,
			GREATEROREQUAL,
			BEGINSWITH,
			ENDSWITH,
			CONTAINS
		}

		public final Attribute attribute;
		public final Object filterValue;
		public final FilterOperator operator;

		public DeviceFilter(Attribute attribute, Object filterValue, FilterOperator operator) {
			this.attribute = attribute;
			this.filterValue = filterValue;
			this.operator = operator;
		}
	}

	/**
	 * Told of the changes of the groups.
	 */
	public interface DeviceGroupEventListener {
		void onDeviceGroupCreate(Group group);

		void onDeviceGroupRemove(Group group);

		void onDeviceAdd(Group group, Device device);

		void onDeviceRemove(Group group, Device device);
	}

	/**
	 * The groups of the devices sharing the value of an attribute, one group a value.
	 */
	public interface AttributeGrouping {
		List<Group> getGroups();
	}

	void addListener(DeviceGroupEventListener listener);

	/**
	 * Creates a group of the devices matching the filter; without a filter, of all devices.
	 */
	Group createCriteriaGroup(String name, DeviceFilter filter);

	Group createStaticGroup(String name, List<Device> devices);

	List<Group> findCriteriaGroups();

	List<Group> findStaticGroups();

	/**
	 * @return the group of all devices (the criteria group without a filter)
	 */
	Group getAllDevicesGroup();

	/**
	 * @return the group of the given name, or null if there is none
	 */
	DeviceGroup findDeviceGroupByName(String name);

	AttributeGrouping getAttributeGrouping(String attributeName, Attribute.DeviceAttributeCategory category);

	void deleteGroup(Group group);

	/**
	 * @return whether users made the group and may change it: the static and the filtered criteria
	 *         groups stored by the server
	 */
	boolean isUserManagedGroup(Group group);

	void addDevice(Group group, Device device);

	void removeDevice(Group group, Device device);
}
