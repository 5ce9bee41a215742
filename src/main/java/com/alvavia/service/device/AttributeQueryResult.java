package com.alvavia.service.device;

import com.alvavia.mc.device.Device;

import java.util.List;

/**
 * Result of a device report: the queried attributes and, for each device, the
 * values of these attributes in the same order.
 */
public class AttributeQueryResult {

	public static class Entry {
		public Device device;
		public List<AttributeValue> values;
	}

	public List<Attribute> attributes;
	public List<Entry> entries;
}
