package com.alvavia.service.device;

/**
 * An attribute of a device: either a property of the device itself or a
 * runtime statistic reported by the device.
 */
public interface Attribute {

	/** Where the value of an attribute comes from. */
	public enum DeviceAttributeCategory {
		/** a bean property of the device */
		FIELDPROPERTY,
		/** a statistic reported by the device at run time */
		RUNTIME
	}

	/** Type of the values of an attribute. */
	public enum DeviceAttributeDataType {
		STRING,
		NUMERIC,
		DATE
	}

	String getName();

	String getDescription();

	DeviceAttributeCategory getCategory();

	DeviceAttributeDataType getDataType();
}
