/*
 * Supplies DeviceAttribute definitions for runtime values by name. A fixed set of numeric and
 * string attributes, each with a description and a visibility flag, is built into a map when an
 * instance is created. getAttribute returns those entries and, for any other name, makes a new
 * RUNTIME attribute whose data type and visibility are derived from the name itself.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.service.device.Attribute.DeviceAttributeCategory;
import com.alvavia.service.device.Attribute.DeviceAttributeDataType;

import java.util.HashMap;
import java.util.Map;

import unnamed.MessageStrings;

class RuntimeAttributeRegistry {

	/**
	 * Keyed by attribute name; filled by the field initializer, so it is ready before any
	 * constructor code runs, and this class's methods never change it afterwards.
	 */
	Map<String, DeviceAttribute> attributesByName = createAttributeMap();

	/**
	 * Unknown names are not added to the map, so each call for the same unknown name returns a new
	 * DeviceAttribute object on which setDescription is never called.
	 */
	public DeviceAttribute getAttribute(final String name) {
		final DeviceAttribute result;
		if ((result = attributesByName.get(name)) != null) {
			return result;
		}

		// Unknown names are NUMERIC unless they equal one of three listed names, which makes them
		// STRING; the loop compares against all three without stopping.
		DeviceAttributeDataType dataType = DeviceAttributeDataType.NUMERIC;
		for (final String stringName : new String[] { "",
				MessageStrings.get(""), MessageStrings.get("") }) {
			if (stringName.equals(name)) {
				dataType = DeviceAttributeDataType.STRING;
			}
		}
		// Visible only when the name has one of three endings or contains a given text, and does
		// not have the excluding ending; a null name gets past the map lookup and the equals loop
		// but throws NullPointerException at these checks.
		boolean visible = false;
		if ((name.endsWith(MessageStrings.get("")) || 
		     name.endsWith(MessageStrings.get("")) || 
		     name.endsWith(MessageStrings.get("")) || 
		     name.contains(MessageStrings.get(""))) &&
		    		!name.endsWith(MessageStrings.get(""))) {
			visible = true;
		}
		return new DeviceAttribute(name, dataType,
				DeviceAttributeCategory.RUNTIME, visible);

	}

	/**
	 * Builds the fixed definitions: numeric attributes with their own visible flag, then string
	 * attributes that are never visible. Entries are put by name, so if two share a name the later
	 * one replaces the earlier.
	 */
	private Map<String, DeviceAttribute> createAttributeMap() {
		final Map<String, DeviceAttribute> map = new HashMap<String, DeviceAttribute>();
		for (final DeviceAttribute attr : new DeviceAttribute[] {

		createNumericAttribute("", MessageStrings.get(""), false),
				createNumericAttribute("", MessageStrings.get(""), false),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),
				createNumericAttribute("", MessageStrings.get(""), false),

				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),

				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),

				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(
						MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), false),

				createNumericAttribute(
						MessageStrings.get(""),
						MessageStrings.get(""), false),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),

				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),
				createNumericAttribute(MessageStrings.get(""),
						MessageStrings.get(""), true),

				createStringAttribute(MessageStrings.get(""),
						MessageStrings.get("")),
				createStringAttribute(MessageStrings.get(""),
						MessageStrings.get("")),
				createStringAttribute("",
						MessageStrings.get("")),

		}) {
			map.put(attr.getName(), attr);
		}
		return map;

	}

	private DeviceAttribute createNumericAttribute(final String name,
			final String description, final boolean visible) {
		// Every predefined numeric attribute is in the RUNTIME category; the description is set
		// after construction.
		final DeviceAttribute attr = new DeviceAttribute(name,
				DeviceAttributeDataType.NUMERIC, DeviceAttributeCategory.RUNTIME, visible);
		attr.setDescription(description);
		return attr;
	}

	private DeviceAttribute createStringAttribute(final String name,
			final String description) {
		// String attributes from this factory are always created hidden.
		final DeviceAttribute attr = new DeviceAttribute(name, DeviceAttributeDataType.STRING,
				DeviceAttributeCategory.RUNTIME, false);
		attr.setDescription(description);
		return attr;

	}
}
