/*
 * Describes a device task whose status, attempts, label, message and progress can be read, and
 * whose changes are pushed to registered listeners.
 */
package com.alvavia.service.device.firmware;

import com.alvavia.mc.device.Device;
import com.alvavia.service.device.task.DeviceOperationProgressInfo;

public interface DeviceOperation extends DeviceOperationProgressInfo {
    /**
     * Receives the changed operation itself, so one listener can watch several operations.
     */
    static interface DeviceOperationProgressListener {
        public void onChange(DeviceOperation operation);
    }

    void addProgressListener(DeviceOperationProgressListener listener);

    Job.TaskStatus getStatus();
    
    Device getDevice();
    
    int getAttempts();
    String getLabel();
    
    String getMessage();

    public abstract int getProgress();

    public abstract int getTotalSteps();

}
