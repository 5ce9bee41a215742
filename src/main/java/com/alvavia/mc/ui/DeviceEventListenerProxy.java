/*
 * Fans device, group, event-log and operation-progress notifications out from the back-end
 * services to any number of listeners through one application-wide instance. The first addListener
 * call registers this proxy with the event log, device group and discovery services. Each callback
 * then loops over the registered listeners in the order they were added. The list is
 * copy-on-write, so each dispatch iterates a snapshot that additions or removals made during a
 * callback do not disturb.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceChangeTracker;
import com.alvavia.service.device.Group;
import com.alvavia.service.device.firmware.DeviceOperation;
import com.alvavia.service.eventlog.EventLogService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

import unnamed.MessageStrings;

@Name("deviceEventListenerProxy")
@Scope(ScopeType.APPLICATION)
public class DeviceEventListenerProxy implements DeviceEventListener
{
    @Logger
    private static Log log;

    /**
     * Keeps the proxy from registering with the services more than once, and is read and written
     * only inside the synchronized addListener.
     */
    private boolean isEventListenerRegistered;

    /**
     * An exception thrown by one listener propagates out of a dispatch loop and skips the
     * listeners after it.
     */
    private List<DeviceEventListener> listeners = new CopyOnWriteArrayList<DeviceEventListener>();

    public DeviceEventListenerProxy()
    {
        isEventListenerRegistered = false;
    }

    @Override
    public void onChange(DeviceOperation operation)
    {
        for (DeviceEventListener l : listeners)
        {
            l.onChange(operation);
        }
    }

    public void removeListener(EventLogService.EventListener listener)
    {
        // List.remove drops only the first equal entry. Registration with the services stays in
        // place even when the list becomes empty.
        listeners.remove(listener);
    }

    public synchronized void addListener(DeviceEventListener deviceEventListener)
    {
        if (!isEventListenerRegistered)
        {
            ServiceRegistry.getEventLogService().addListener(this);
            ServiceRegistry.getDeviceGroupService().addListener(this);
            ServiceRegistry.getDeviceDiscoveryService().addProgressListener(this);
            isEventListenerRegistered = true;
            log.info(MessageStrings.get(""), new Object[0]);
        }
        // Duplicates are not checked, so a listener added twice receives each event twice.
        listeners.add(deviceEventListener);
    }

    @Override
    public void onDeviceGroupRemove(Group group)
    {
        for (DeviceEventListener l : listeners)
        {
            l.onDeviceGroupRemove(group);
        }
    }

    @Override
    public void onDeviceUpdate(DeviceChangeTracker tracker)
    {
        for (DeviceEventListener l : listeners)
        {
            l.onDeviceUpdate(tracker);
        }
    }

    @Override
    public void onNewEvent(EventLog event)
    {
        for (DeviceEventListener l : listeners)
        {
            l.onNewEvent(event);
        }
    }

    @Override
    public void onDeviceAdd(Group group, Device device)
    {
        for (DeviceEventListener l : listeners)
        {
            l.onDeviceAdd(group, device);
        }
    }

    @Override
    public void onDeviceRemove(Group group, Device device)
    {
        for (DeviceEventListener l : listeners)
        {
            l.onDeviceRemove(group, device);
        }
    }

    @Override
    public void onDeviceGroupCreate(Group group)
    {
        for (DeviceEventListener l : listeners)
        {
            l.onDeviceGroupCreate(group);
        }
    }
}
