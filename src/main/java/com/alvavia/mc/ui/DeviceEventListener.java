/*
 * Merges the device-group, event-log and device-operation progress listener contracts into one
 * type, so a single object can receive all three kinds of notification. It also holds shared
 * string constants for event names and for identifiers prefixed REGION_.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.firmware.DeviceOperation;
import com.alvavia.service.eventlog.EventLogService;

public interface DeviceEventListener extends DeviceGroupService.DeviceGroupEventListener, EventLogService.EventListener, DeviceOperation.DeviceOperationProgressListener
{
    public static final String onColumnSelectionChange = "onColumnSelectionChange";
    public static final String REGION_deviceGroupsTree = "deviceGroupsTree";
    public static final String selectedDeviceGroupChange = "selectedDeviceGroupChange";
    public static final String REGION_notificationPanel = "globalnotificationpanelinner";
    public static final String REGION_systemUpdateDialog = "systemUpdateDialogInclude";
    public static final String REGION_messageDeviceStatistics = "messageDeviceStatistics";
    public static final String onDeviceUpdate = "onDeviceUpdate";
    public static final String onWindowLoad = "onWindowLoad";
}
