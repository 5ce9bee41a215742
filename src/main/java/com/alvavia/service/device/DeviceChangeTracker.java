package com.alvavia.service.device;

import com.alvavia.mc.device.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;

import unnamed.MessageStrings;

public class DeviceChangeTracker {
    private final Device device;
    private List<DeviceAttribute2> changes=new ArrayList<DeviceAttribute2>();
    public Date lastSeen=null;

    public DeviceChangeTracker(Device device) {
        this.device=device;
    }

    public void updateMcStatus(Device.MCStatus mcStatus) {
        Device.MCStatus oldStatus = device.getMcStatus();
        if (oldStatus != mcStatus) {
            device.setMcStatus(mcStatus);
        }
        recordChange(DeviceField.STRING_ATTR, oldStatus, mcStatus);
    }

    public void setAttribute(DeviceAttribute2 attr, String value) {
        try {
            String oldValue = BeanUtils.getProperty(device, attr.getName());
            BeanUtils.setProperty(device, attr.getName(), value);
            recordChange(attr, oldValue, value);
        } catch (Exception ex) {
            throw new RuntimeException(String.format(MessageStrings.get(""), attr.getName()), ex);
        }
    }

    public List<DeviceAttribute2> getChanges() {
        return (List) changes;
    }

    public Device getDevice() {
        return device;
    }

    public void recordChange(DeviceAttribute2 attr, Object oldValue, Object newValue) {
        if (oldValue == null || newValue == null) {
            if (oldValue != newValue) {
                ((List) changes).add(attr);
            }
        } else if (!oldValue.equals(newValue)) {
            ((List) changes).add(attr);
        }
    }
    
    public void recordValueChange(DeviceAttribute2 attr, AttributeValue oldValue, AttributeValue newValue) {
        Object oldValueObj = oldValue != null ? oldValue.getValue() : null;
        Object newValueObj = newValue != null ? newValue.getValue() : null;
        recordChange(attr, oldValueObj, newValueObj);
    }
}
