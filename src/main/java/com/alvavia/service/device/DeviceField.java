/*
 * A fixed set of built-in device columns exposed as Attribute values of category FIELDPROPERTY;
 * DeviceAttributeQuery uses each name directly as the SQL column expression and alias. Instances
 * exist only in the static fields, and values and findByName read the ALL array.
 */
package com.alvavia.service.device;

import javax.persistence.EntityManager;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import unnamed.MessageStrings;

public class DeviceField implements Attribute {

	final String name;
	final DeviceAttributeDataType dataType;
	final String description;

	/**
	 * These names double as the column expressions the query emits, so renaming one changes the
	 * generated SQL.
	 */
	public static final String VERSION = "version";
	public static final String LAST_STATS_TIME = "lastStatsTime";
	public static final String ESSID = "essid";
	public static final String WLAN_OP_MODE = "wlanOpMode";
	public static final String IP_ADDR = "ipaddr";
	public static final String PRODUCT = "product";

	/**
	 * MC_STATUS and ID are separate instances not listed in ALL, so findByName never returns them.
	 * With no equals override, attribute comparisons and map keys go by identity.
	 */
	public static DeviceField MC_STATUS = new DeviceField(MessageStrings.decode(""), MessageStrings.decode(""),
			DeviceAttributeDataType.STRING);
	public static DeviceField ID = new DeviceField(MessageStrings.decode(""), MessageStrings.decode(""),
			DeviceAttributeDataType.NUMERIC);

	private static DeviceField[] ALL = new DeviceField[] {
			new DeviceField(MessageStrings.decode(""), MessageStrings.decode(""),
					DeviceAttributeDataType.STRING),
			new DeviceField(IP_ADDR, MessageStrings.decode(""),
					DeviceAttributeDataType.STRING),
			new DeviceField(MessageStrings.decode(""), MessageStrings.decode(""),
					DeviceAttributeDataType.STRING),
			new DeviceField(PRODUCT, MessageStrings.decode(""),
					DeviceAttributeDataType.STRING),
			new DeviceField(VERSION, MessageStrings.decode(""),
					DeviceAttributeDataType.STRING),
			new DeviceField("shortVersion", MessageStrings.decode(""),
					DeviceAttributeDataType.STRING),
			new DeviceField(LAST_STATS_TIME, MessageStrings.decode(""),
					DeviceAttributeDataType.DATE),
			new DeviceField(MessageStrings.decode(""), MessageStrings.decode(""),
					DeviceAttributeDataType.STRING),
			new DeviceField(ESSID, MessageStrings.decode(""),
					DeviceAttributeDataType.STRING),
			new DeviceField(WLAN_OP_MODE, MessageStrings.decode(""),
					DeviceAttributeDataType.STRING) };

	@Override
	public DeviceAttributeCategory getCategory() {
		return DeviceAttributeCategory.FIELDPROPERTY;
	}
	
	/**
	 * Ignores the EntityManager and returns the shared array itself, so writing into it changes
	 * the result for every caller.
	 */
	public static DeviceField[] values(EntityManager entityManager) {
		return ALL;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(MessageStrings.decode(""), getName()).toString();
	}

	@Override
	public String getName() {
		return name;
	}

	private DeviceField(String name, String description,
			DeviceAttributeDataType dataType) {
		this.name = name;
		this.dataType = dataType;
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public DeviceAttributeDataType getDataType() {
		return dataType;
	}

	/**
	 * A linear, case-sensitive exact match over ALL; it returns null when nothing matches,
	 * including for a null name.
	 */
	public static DeviceField findByName(EntityManager entityManager,
			String name) {
		for (DeviceField df : DeviceField.values(entityManager)) {
			if (df.getName().equals(name))
				return df;
		}
		return null;
	}
}
