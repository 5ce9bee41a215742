package com.alvavia.service.device;

import com.alvavia.mc.device.Device;

import java.util.List;

/**
 * A named group of devices.
 */
public interface Group {

	Long getId();

	String getName();

	List<Device> getDevices();
}
