/*
 * Group listing the device of every operation the discovery service currently reports, in the
 * order reported, so a device with several operations appears several times. It inherits the
 * filter fields and the stats cache but ignores them, and builds a fresh list on each call.
 */
package com.alvavia.service.device.grouping;

import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.Group;
import com.alvavia.service.device.firmware.DeviceOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Transient;

/**
 * Group of devices that currently have an operation in progress.
 */
@Entity
public class DeviceGroupInProgressImpl extends DeviceGroupCriteriaImpl implements Group {

	protected DeviceGroupInProgressImpl() {
		super();
	}

	public DeviceGroupInProgressImpl(String name) {
		super();
		setName(name);
	}

	@Override
	@Transient
	public List<Device> getDevices() {
		List<DeviceOperation> inProgress = ServiceRegistry.getDeviceDiscoveryService().getOperations();
		// Sized to the operation count, since each operation contributes one device.
		List<Device> devices = new ArrayList<Device>(inProgress.size());
		for (Iterator<DeviceOperation> iterator = inProgress.iterator(); iterator.hasNext();) {
			DeviceOperation op = iterator.next();
			devices.add(op.getDevice());
		}
		return devices;
	}

}
