package com.alvavia.service.device.task;

/**
 * Progress of an operation on a device, as the progress views list it. The operations themselves
 * are {@link com.alvavia.service.device.firmware.DeviceOperation}s.
 */
public interface DeviceOperationProgressInfo {
}
