package com.alvavia.service.device.firmware;

/**
 * A {@link Job} that works on a device.
 */
public interface DeviceTask extends Job {
}
