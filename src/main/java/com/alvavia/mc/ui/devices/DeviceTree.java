package com.alvavia.mc.ui.devices;

import com.alvavia.mc.ui.SingleNodeCategory;

/**
 * Category of the navigation tree that shows the device view.
 */
public class DeviceTree extends SingleNodeCategory {
	public DeviceTree() {
		super("/devices", "Devices");
	}
}
