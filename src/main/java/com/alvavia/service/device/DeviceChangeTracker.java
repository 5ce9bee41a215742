/*
 * Records which attributes of one Device actually change while new values are applied to it.
 * setAttribute reads and writes a bean property named by the attribute through BeanUtils, and
 * updateMcStatus sets the status field directly. Both then pass old and new values to
 * recordChange, which appends the attribute only when the values differ. getChanges returns the
 * live list, so callers see later additions.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;

import unnamed.MessageStrings;

public class DeviceChangeTracker {
    private final Device device;
    /**
     * Not deduplicated: an attribute that changes twice is appended twice.
     */
    private List<Attribute> changes=new ArrayList<Attribute>();
    public Date lastSeen=null;

    public DeviceChangeTracker(Device device) {
        this.device=device;
    }

    public void updateMcStatus(Device.MCStatus mcStatus) {
        Device.MCStatus oldStatus = device.getMcStatus();
        if (oldStatus != mcStatus) {
            device.setMcStatus(mcStatus);
        }
        // Runs even when the status was not set, but recordChange adds MC_STATUS only when old and
        // new differ.
        recordChange(DeviceField.MC_STATUS, oldStatus, mcStatus);
    }

    public void setAttribute(Attribute attr, String value) {
        try {
            // BeanUtils returns the old value as a String, so old and new are compared as strings;
            // old "5" and new "5" records nothing.
            String oldValue = BeanUtils.getProperty(device, attr.getName());
            BeanUtils.setProperty(device, attr.getName(), value);
            recordChange(attr, oldValue, value);
        } catch (Exception ex) {
            // Any failure to read or write the property, such as an unknown name, is rethrown
            // unchecked with the attribute name formatted into the message.
            throw new RuntimeException(String.format(MessageStrings.get(""), attr.getName()), ex);
        }
    }

    public List<Attribute> getChanges() {
        return changes;
    }

    public Device getDevice() {
        return device;
    }

    public void recordChange(Attribute attr, Object oldValue, Object newValue) {
        if (oldValue == null || newValue == null) {
            // Two nulls count as equal; exactly one null counts as a change.
            if (oldValue != newValue) {
                changes.add(attr);
            }
        } else if (!oldValue.equals(newValue)) {
            changes.add(attr);
        }
    }
    
    public void recordValueChange(Attribute attr, AttributeValue oldValue, AttributeValue newValue) {
        // A missing AttributeValue counts as a null value, so going from absent to present is a
        // change.
        Object oldValueObj = oldValue != null ? oldValue.getValue() : null;
        Object newValueObj = newValue != null ? newValue.getValue() : null;
        recordChange(attr, oldValueObj, newValueObj);
    }
}
