/*
 * JPA entity for the device_property table, one row per tracked device property, with a unique
 * name and an optional description. Category and data type are not stored: every instance reports
 * FIELDPROPERTY and STRING. The static finders run the class's named queries through the
 * EntityManager they are given, so they work inside whatever persistence context the caller holds.
 */
package com.alvavia.service.device;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A bean property of the device whose changes are tracked; its name is the
 * name of the property of {@link com.alvavia.mc.device.Device}.
 */
@Entity
@Table(name="device_property")
@NamedQueries(
{
	@NamedQuery( name="findDevicePropertyByName",
				 query="select p from DeviceProperty p where p.name = :name"
	),
	@NamedQuery( name="findAllDeviceProperties",
				 query="select p from DeviceProperty p order by p.name"
	)
})
public class DeviceProperty implements Attribute
{
	private Long id;
	private String name;
	private String description;

	// No-argument constructor for JPA to instantiate rows; the setters are protected too, so
	// callers outside the package or a subclass cannot change a loaded property.
	protected DeviceProperty()
	{
	}

	// Because @Id sits on the getter, JPA uses property access and reads and writes state through
	// these getters and setters. The key is generated on persist and is never written back by
	// updates.
	@Id
	@GeneratedValue
	@Column(name="device_property_id", updatable=false, nullable=false)
	public Long getId()
	{
		return this.id;
	}

	protected void setId(Long id)
	{
		this.id = id;
	}

	@Override
	@Column(name="prop_name", unique=true, nullable=false)
	public String getName()
	{
		return this.name;
	}

	protected void setName(String name)
	{
		this.name = name;
	}

	@Override
	@Column(name="prop_desc")
	public String getDescription()
	{
		return this.description;
	}

	protected void setDescription(String description)
	{
		this.description = description;
	}

	// Transient, so it maps to no column.
	@Override
	@Transient
	public DeviceAttributeCategory getCategory()
	{
		return DeviceAttributeCategory.FIELDPROPERTY;
	}

	@Override
	@Transient
	public DeviceAttributeDataType getDataType()
	{
		return DeviceAttributeDataType.STRING;
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	// Returns null rather than throwing when no row has this name. Since prop_name is unique, at
	// most one row can match.
	public static DeviceProperty findByName(EntityManager em, String name)
	{
		try
		{
			return (DeviceProperty) em.createNamedQuery("findDevicePropertyByName")
				.setParameter("name", name)
				.getSingleResult();
		}
		catch (NoResultException ex)
		{
			return null;
		}
	}

	// Rows come back sorted by name; the raw result list is returned as a typed list without a
	// check.
	public static List<DeviceProperty> findAll(EntityManager em)
	{
		return em.createNamedQuery("findAllDeviceProperties").getResultList();
	}
}
