/*
 * Checks DeviceGroupServiceImpl for criteria, static and attribute groups against the in-memory
 * persistence unit of PersistenceUnitTestBase. Each service is wired by hand. Its private
 * entityManager is set by reflection, and a Repository subclass of DeviceStatsCache returns a
 * fixed device list and records the filter it was asked with. A listener logs each group event as
 * text. Tests often build a new service on the entity manager that reopen() returns and check what
 * that service finds.
 */
package com.alvavia.service.device.grouping;

import static org.junit.Assert.*;

import com.alvavia.mc.PersistenceUnitTestBase;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.service.device.Attribute;
import com.alvavia.service.device.DeviceAttributeQuery;
import com.alvavia.service.device.DeviceField;
import com.alvavia.service.device.Group;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter.FilterOperator;
import com.alvavia.service.device.DeviceGroupServiceImpl;
import com.alvavia.service.device.DeviceStatsCache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

public class DeviceGroupServiceImplTest extends PersistenceUnitTestBase {

	/** the device repository: answers every query with the given devices and keeps the filter */
	static class Repository extends DeviceStatsCache {
		/**
		 * Every queryDevices call returns this list, so tests fill it to decide what a criteria
		 * group's getDevices yields.
		 */
		List<Device> devices = new ArrayList<Device>();
		DeviceAttributeQuery.Filter filter;

		@Override
		public List<Device> queryDevices(DeviceAttributeQuery.Filter filter) {
			// Only the last filter is kept; after the filterless "all" group asks, the test
			// expects null here.
			this.filter = filter;
			return devices;
		}
	}

	private final Repository repository = new Repository();
	/**
	 * Each listener callback appends one text entry, so a test can compare the whole order of
	 * events at once.
	 */
	private final List<String> events = new ArrayList<String>();

	/** the service as the context wires it: its entity manager and the device repository */
	private DeviceGroupServiceImpl service(EntityManager entityManager) throws Exception {
		DeviceGroupServiceImpl service = new DeviceGroupServiceImpl();
		// entityManager is private, so reflection sets it on the new service.
		Field field = DeviceGroupServiceImpl.class.getDeclaredField("entityManager");
		field.setAccessible(true);
		field.set(service, entityManager);
		service.setStatsCache(repository);
		service.addListener(new DeviceGroupService.DeviceGroupEventListener() {
			public void onDeviceGroupCreate(Group group) {
				events.add("create " + group.getName());
			}

			public void onDeviceGroupRemove(Group group) {
				events.add("remove " + group.getName());
			}

			public void onDeviceAdd(Group group, Device device) {
				// Device events are logged by hostname, which the device helper sets.
				events.add("add " + device.getHostname());
			}

			public void onDeviceRemove(Group group, Device device) {
				events.add("drop " + device.getHostname());
			}
		});
		return service;
	}

	private Device device(String hostname, String essid) {
		Device device = new Device();
		device.setHostname(hostname);
		device.setEssid(essid);
		// Persisted at once, so the device is stored before any group refers to it.
		em.persist(device);
		return device;
	}

	/** a stored criteria group, loaded again by any entity manager, asks the repository for the devices matching its filter */
	@Test
	public void criteriaGroupKeepsItsFilter() throws Exception {
		DeviceGroupServiceImpl service = service(em);
		DeviceField ipaddr = DeviceField.findByName(em, DeviceField.IP_ADDR);
		service.createCriteriaGroup("subnet", new DeviceFilter(ipaddr, "10.0.0.1", FilterOperator.BEGINSWITH));
		service.createCriteriaGroup("all", null);
		// A group of another type is stored as well and counts among the three that
		// findCriteriaGroups returns; at index 2 is subnet.
		em.persist(new DeviceGroupInProgressImpl("busy"));

		service = service(reopen());
		List<Group> groups = service.findCriteriaGroups();
		assertEquals(3, groups.size());
		DeviceGroupCriteriaImpl subnet = (DeviceGroupCriteriaImpl) groups.get(2);
		assertEquals("subnet", subnet.getName());
		assertEquals(FilterOperator.BEGINSWITH, subnet.getFilterOperator());

		repository.devices.add(new Device());
		// A loaded criteria group gets its devices from the repository set on the service.
		assertEquals(repository.devices, subnet.getDevices());
		// loaded by another entity manager, as the devices page reloads it
		EntityManager other = emf.createEntityManager();
		// A copy loaded by an entity manager the service never saw still reaches the same
		// repository.
		assertEquals(repository.devices, other.find(subnet.getClass(), subnet.getId()).getDevices());
		other.close();
		// The filter passed to the repository is a property filter holding the same DeviceField
		// instance and the stored value.
		DeviceAttributeQuery.Filter.PropertyFilter filter = (DeviceAttributeQuery.Filter.PropertyFilter) repository.filter;
		assertSame(ipaddr, filter.getAttribute());
		assertEquals("10.0.0.1", filter.getValue());

		Group all = service.getAllDevicesGroup();
		assertEquals("all", all.getName());
		all.getDevices();
		// A criteria group created with a null filter asks the repository with a null filter.
		assertNull(repository.filter);

		// Only a stored criteria group with a filter counts as user managed: not the filterless
		// all group, not the group at index 1, and not an unsaved one.
		assertTrue(service.isUserManagedGroup(subnet));
		assertFalse(service.isUserManagedGroup(all));
		assertFalse(service.isUserManagedGroup(groups.get(1)));
		assertFalse(service.isUserManagedGroup(new DeviceGroupCriteriaImpl(repository,
				new DeviceFilter(ipaddr, "x", FilterOperator.EQUAL), "unsaved")));
	}

	/** members of a static group are kept in the join table: added once, removed, dropped with the group */
	@Test
	public void staticGroupMembers() throws Exception {
		Device a = device("a", null), b = device("b", null), c = device("c", null);
		DeviceGroupServiceImpl service = service(em);
		// The static group starts with a and b; the event log records the creation of lab, then of
		// all.
		Group group = service.createStaticGroup("lab", Arrays.asList(a, b));
		Group all = service.createCriteriaGroup("all", null);

		service = service(reopen());
		DeviceGroupStaticImpl lab = (DeviceGroupStaticImpl) service.findDeviceGroupByName("lab");
		assertEquals(2, lab.getDevices().size());
		assertTrue(service.isUserManagedGroup(lab));
		// a is already a member, so adding it again logs no event; adding c logs "add c" and
		// removing b logs "drop b".
		service.addDevice(group, a);
		service.addDevice(group, c);
		service.removeDevice(group, b);
		try {
			// A criteria group refuses a device with IllegalArgumentException; members can only be
			// added to static groups.
			service.addDevice(all, c);
			fail("a device was added to a criteria group");
		} catch (IllegalArgumentException expected) {
		}

		service = service(reopen());
		List<Group> statics = service.findStaticGroups();
		assertEquals(1, statics.size());
		List<String> members = new ArrayList<String>();
		for (Device d : statics.get(0).getDevices())
			members.add(d.getHostname());
		// Sorted so the check does not depend on the order devices come back in.
		Collections.sort(members);
		assertEquals(Arrays.asList("a", "c"), members);

		service.deleteGroup(group);
		assertNull(service.findDeviceGroupByName("lab"));
		assertEquals(Arrays.asList("create lab", "create all", "add c", "drop b", "remove lab"), events);
		// Deleting the group leaves no rows in the join table device_group_device.
		assertEquals(0, ((Number) em.createNativeQuery("select count(*) from device_group_device").getSingleResult()).intValue());
	}

	/** grouping by an attribute gives one filtered group a distinct value, in order, and refuses an unknown attribute */
	@Test
	public void attributeGroupingByValue() throws Exception {
		// These devices are stored and also returned by the repository; d has an empty essid.
		repository.devices.addAll(Arrays.asList(device("a", "west"), device("b", "east"), device("c", "west"), device("d", "")));
		DeviceGroupServiceImpl service = service(em);

		List<Group> groups = service.getAttributeGrouping(DeviceField.ESSID,
				Attribute.DeviceAttributeCategory.FIELDPROPERTY).getGroups();
		// The distinct non-empty values give two groups, with east before west; d's empty essid
		// forms none.
		assertEquals(2, groups.size());
		DeviceGroupCriteriaImpl east = (DeviceGroupCriteriaImpl) groups.get(0);
		assertEquals("east", east.getName());
		assertEquals("east", east.getFilterValue());
		assertEquals(DeviceField.ESSID, east.getFilterAttributeName());
		// Each group is an EQUAL filter on the attribute's name, and the value serves as both the
		// group name and the filter value.
		assertEquals(FilterOperator.EQUAL, east.getFilterOperator());
		assertEquals("west", groups.get(1).getName());

		try {
			// An attribute name that is not known is refused with IllegalArgumentException.
			service.getAttributeGrouping("noSuchField", Attribute.DeviceAttributeCategory.FIELDPROPERTY);
			fail("grouped by an unknown attribute");
		} catch (IllegalArgumentException expected) {
		}
	}
}
