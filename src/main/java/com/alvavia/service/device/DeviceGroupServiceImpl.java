/*
 * Stores device groups through JPA and tells registered listeners when groups are created, deleted
 * or gain or lose devices. Static groups keep an explicit device list whose join-table rows are
 * written with native SQL alongside the in-memory collection. Criteria groups hold a DeviceFilter
 * and use the DeviceStatsCache to find their devices. Attribute groupings are built in memory from
 * the distinct values of one attribute and are never persisted here. Lookups by id re-read groups
 * and devices through the entity manager before they are changed, so callers may pass detached
 * objects.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.service.device.grouping.DeviceGroupCriteriaImpl;
import com.alvavia.service.device.grouping.DeviceGroupInProgressImpl;
import com.alvavia.service.device.grouping.DeviceGroupStaticImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.beanutils.BeanUtils;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the groups of devices in the database. Criteria groups find their devices through the
 * {@link DeviceStatsCache}, which this service hands to the groups that any entity manager loads (see
 * {@link DeviceGroupCriteriaImpl#DEVICE_REPOSITORY}).
 */
public class DeviceGroupServiceImpl implements DeviceGroupService {
	private static LogProvider log = Logging.getLogProvider(DeviceGroupServiceImpl.class);

	/** join table of the static groups and their devices, as {@link Device} maps it */
	private static final String INSERT_MEMBER = "insert into device_group_device (device_id, device_group_id) values (?, ?)";
	/**
	 * Removes one device from one static group; parameter 1 is the device id and parameter 2 the
	 * group id, the same order as INSERT_MEMBER.
	 */
	private static final String DELETE_MEMBER = "delete from device_group_device where device_id = ? and device_group_id = ?";
	/**
	 * Clears every membership row of one group; deleteGroup runs it before the group entity itself
	 * is removed.
	 */
	private static final String DELETE_MEMBERS = "delete from device_group_device where device_group_id = ?";

	@PersistenceContext
	EntityManager entityManager;

	private DeviceStatsCache statsCache;

	/**
	 * Copy-on-write, so a listener can be added while another thread is iterating the list to
	 * deliver an event.
	 */
	private List<DeviceGroupEventListener> listeners = new CopyOnWriteArrayList<DeviceGroupEventListener>();

	@Autowired(required = true)
	public void setStatsCache(final DeviceStatsCache statsCache) {
		this.statsCache = statsCache;
		// Each thread that reads this new ThreadLocal gets this cache as its initial value; a
		// later call installs a fresh ThreadLocal, so threads then see the newer cache.
		DeviceGroupCriteriaImpl.DEVICE_REPOSITORY = new ThreadLocal<Object>() {
			@Override
			protected Object initialValue() {
				return statsCache;
			}
		};
	}

	@Override
	public void addListener(DeviceGroupEventListener listener) {
		listeners.add(listener);
	}

	@Override
	@Transactional
	public Group createCriteriaGroup(String name, DeviceFilter filter) {
		DeviceGroupCriteriaImpl group = new DeviceGroupCriteriaImpl(statsCache, filter, name);
		entityManager.persist(group);
		// Flush writes the row now, so the group is in the database before listeners hear of it.
		entityManager.flush();
		return created(group);
	}

	/**
	 * Logs the group and fires onDeviceGroupCreate to each listener in registration order, then
	 * returns the same group so creators can end with its result.
	 */
	private Group created(Group group) {
		log.info("created device group " + group);
		for (DeviceGroupEventListener listener : listeners) {
			listener.onDeviceGroupCreate(group);
		}
		return group;
	}

	@Override
	@Transactional
	public Group createStaticGroup(String name, List<Device> devices) {
		// The group starts empty and is flushed first because addMember needs the generated group
		// id for each join-table row.
		DeviceGroupStaticImpl group = new DeviceGroupStaticImpl(name, new ArrayList<Device>());
		entityManager.persist(group);
		entityManager.flush();
		for (Device device : devices) {
			// Each device is re-read by id so the managed instance is stored; an id with no row
			// yields null, which addMember skips, and a device listed twice is added once.
			addMember(group, entityManager.find(Device.class, device.getId()));
		}
		return created(group);
	}

	@Override
	@Transactional
	@SuppressWarnings("unchecked")
	public List<Group> findCriteriaGroups() {
		// Copied into a new list so callers get a List<Group> in name order that they may change.
		return new ArrayList<Group>(entityManager.createQuery(
				"select g from DeviceGroupCriteriaImpl g order by g.name").getResultList());
	}

	@Override
	@Transactional
	@SuppressWarnings("unchecked")
	public List<Group> findStaticGroups() {
		return new ArrayList<Group>(entityManager.createQuery(
				"select g from DeviceGroupStaticImpl g order by g.name").getResultList());
	}

	@Override
	@Transactional
	public Group getAllDevicesGroup() {
		// Returns the first criteria group in name order whose filter attribute name is null,
		// skipping in-progress groups even when unfiltered; null when there is none.
		for (Group group : findCriteriaGroups()) {
			if (!(group instanceof DeviceGroupInProgressImpl)
					&& ((DeviceGroupCriteriaImpl) group).getFilterAttributeName() == null) {
				return group;
			}
		}
		return null;
	}

	@Override
	@Transactional
	@SuppressWarnings("unchecked")
	public DeviceGroup findDeviceGroupByName(String name) {
		List<DeviceGroup> groups = entityManager.createQuery("select g from DeviceGroup g where g.name = :name")
				.setParameter("name", name).getResultList();
		// The query has no order, so if several groups share a name the one returned is whichever
		// comes first; null when none match.
		return groups.isEmpty() ? null : groups.get(0);
	}

	@Override
	@Transactional
	public AttributeGrouping getAttributeGrouping(String attributeName, Attribute.DeviceAttributeCategory category) {
		// An unknown name and category pair is rejected instead of giving an empty grouping.
		Attribute attribute = statsCache.findAttribute(attributeName, category);
		if (attribute == null) {
			throw new IllegalArgumentException("no device attribute " + attributeName + " of category " + category);
		}

		// A TreeSet drops duplicates and sorts, so groups come out in ascending string order;
		// values b, a, b give the groups a and b.
		Set<String> values = new TreeSet<String>();
		for (Device device : statsCache.queryDevices(null)) {
			String value = valueOf(device, attribute);
			// Null and empty values form no group.
			if (value != null && value.length() > 0) {
				values.add(value);
			}
		}

		final List<Group> groups = new ArrayList<Group>(values.size());
		for (String value : values) {
			// Each group is an EQUAL filter on one value, named after that value; none is
			// persisted here.
			groups.add(new DeviceGroupCriteriaImpl(statsCache,
					new DeviceFilter(attribute, value, DeviceFilter.FilterOperator.EQUAL), value));
		}
		// The grouping returns the list built above; getGroups does not recompute it.
		return new AttributeGrouping() {
			@Override
			public List<Group> getGroups() {
				return groups;
			}
		};
	}

	/**
	 * Field properties are read by bean reflection from the Device; any other category is looked
	 * up in the device's cached stats by attribute name, giving null when there are no stats or no
	 * matching value.
	 */
	private String valueOf(Device device, Attribute attribute) {
		if (attribute.getCategory() == Attribute.DeviceAttributeCategory.FIELDPROPERTY) {
			try {
				return BeanUtils.getProperty(device, attribute.getName());
			} catch (Exception e) {
				// A reflection failure is rethrown, so one unreadable property aborts the whole
				// grouping.
				throw new IllegalArgumentException("no device property " + attribute.getName(), e);
			}
		}
		DeviceStatsCache.StatsList stats = statsCache.loadStats(device);
		if (stats != null) {
			for (DeviceAttributeValue value : stats.values) {
				if (value.getAttribute().getName().equals(attribute.getName())) {
					return value.getValue();
				}
			}
		}
		return null;
	}

	@Override
	@Transactional
	public void deleteGroup(Group group) {
		// Re-reads the group by id; a group that is not stored is a silent no-op and fires no
		// event.
		DeviceGroup stored = entityManager.find(DeviceGroup.class, group.getId());
		if (stored == null) {
			return;
		}
		// Join rows go first by native SQL so no membership row is left pointing at the removed
		// group.
		if (stored instanceof DeviceGroupStaticImpl) {
			entityManager.createNativeQuery(DELETE_MEMBERS).setParameter(1, stored.getId()).executeUpdate();
		}
		entityManager.remove(stored);
		entityManager.flush();
		log.info("deleted device group " + group);
		// Listeners receive the caller's group object, not the removed entity.
		for (DeviceGroupEventListener listener : listeners) {
			listener.onDeviceGroupRemove(group);
		}
	}

	@Override
	public boolean isUserManagedGroup(Group group) {
		// A group without an id never counts as user managed.
		if (group == null || group.getId() == null) {
			return false;
		}
		if (group instanceof DeviceGroupStaticImpl) {
			return true;
		}
		// Criteria groups count only when they have a filter attribute and are not in progress,
		// which excludes the unfiltered all-devices group.
		return group instanceof DeviceGroupCriteriaImpl && !(group instanceof DeviceGroupInProgressImpl)
				&& ((DeviceGroupCriteriaImpl) group).getFilterAttributeName() != null;
	}

	@Override
	@Transactional
	public void addDevice(Group group, Device device) {
		DeviceGroupStaticImpl stored = findStaticGroup(group);
		// Listeners hear of the add only when a row was actually inserted; a device with no stored
		// row, or one already a member, fires nothing.
		if (addMember(stored, entityManager.find(Device.class, device.getId()))) {
			for (DeviceGroupEventListener listener : listeners) {
				listener.onDeviceAdd(group, device);
			}
		}
	}

	@Override
	@Transactional
	public void removeDevice(Group group, Device device) {
		DeviceGroupStaticImpl stored = findStaticGroup(group);
		Device member = entityManager.find(Device.class, device.getId());
		// Both the loaded collection and the join table lose the device, and only when it was a
		// member; otherwise no event fires.
		if (member != null && stored.getDevices().remove(member)) {
			entityManager.createNativeQuery(DELETE_MEMBER).setParameter(1, member.getId())
					.setParameter(2, stored.getId()).executeUpdate();
			for (DeviceGroupEventListener listener : listeners) {
				listener.onDeviceRemove(group, device);
			}
		}
	}

	/**
	 * Resolves the stored static group by id; an unsaved group, or an id with no static group
	 * behind it, is rejected with IllegalArgumentException.
	 */
	private DeviceGroupStaticImpl findStaticGroup(Group group) {
		DeviceGroupStaticImpl stored = group.getId() == null ? null
				: entityManager.find(DeviceGroupStaticImpl.class, group.getId());
		if (stored == null) {
			throw new IllegalArgumentException("not a stored static device group: " + group);
		}
		return stored;
	}

	/**
	 * @return whether the device was added (false if it was there already)
	 */
	private boolean addMember(DeviceGroupStaticImpl group, Device device) {
		// Membership is checked against the loaded collection, so it depends on Device equality;
		// the row is inserted directly and the collection updated so later checks see it.
		if (device == null || group.getDevices().contains(device)) {
			return false;
		}
		entityManager.createNativeQuery(INSERT_MEMBER).setParameter(1, device.getId())
				.setParameter(2, group.getId()).executeUpdate();
		group.getDevices().add(device);
		return true;
	}
}
