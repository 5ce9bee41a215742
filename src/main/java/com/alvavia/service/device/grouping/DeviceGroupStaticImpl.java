/*
 * Group with a fixed, manually set device list. The list is the inverse side of the many-to-many
 * mapped by deviceGroups on Device, so membership is stored from the Device side. Persisting the
 * group cascades persist to the listed devices, and the entity uses Hibernate's nonstrict
 * read-write cache.
 */
package com.alvavia.service.device.grouping;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroup;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Static, manually added devices
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class DeviceGroupStaticImpl extends DeviceGroup {

	private List<Device> devices;

	@Override
	@ManyToMany(targetEntity = Device.class, mappedBy = "deviceGroups", cascade = CascadeType.PERSIST)
	public List<Device> getDevices() {
		return devices;
	}

	protected DeviceGroupStaticImpl() {
		super();
	}

	public DeviceGroupStaticImpl(String name, List<Device> devices) {
		setName(name);
		setDevices(devices);
	}

	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

}
