package com.veltavo.service;

import com.alvavia.mc.device.LiteStationDevice;

/**
 * Told by a {@link DiscoveryService} of each device that answers it.
 */
public interface DeviceDiscoveryListener {
	public void onDeviceDiscovered(LiteStationDevice device);
}
