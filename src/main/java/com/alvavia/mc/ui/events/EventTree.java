package com.alvavia.mc.ui.events;

import com.alvavia.mc.ui.SingleNodeCategory;

/**
 * Category of the navigation tree that shows the event log view.
 */
public class EventTree extends SingleNodeCategory {
	public EventTree() {
		super("/events", "Events");
	}
}
