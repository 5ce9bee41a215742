package com.alvavia.mc.ui.firmware;

import com.alvavia.mc.ui.SingleNodeCategory;

/**
 * Category of the navigation tree that shows the firmware view.
 */
public class FirmwareTree extends SingleNodeCategory {
	public FirmwareTree() {
		super("/firmware", "Firmware");
	}
}
