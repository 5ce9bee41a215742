package com.alvavia.service.device;

import com.alvavia.mc.device.Device;

import org.springframework.transaction.annotation.Transactional;

import unnamed.MessageStrings;

/**
 * The devices the server found on the network, as the device views count and hide them.
 */
public interface DeviceDiscoveryService {

    class DeviceSummary {
        public int deviceCount;
        public int adoptedCount;
        public int discoveredCount;
        public int errorCount;
        public String describe() {
            return new StringBuilder(MessageStrings.get("")).append(adoptedCount).append(',').append(errorCount).append(',').append(deviceCount).append(',').append(discoveredCount).toString();
        }
    }

    /**
     * Hides the device from the views until it is discovered again.
     */
    @Transactional
    void hideDevice(Device device);
}
