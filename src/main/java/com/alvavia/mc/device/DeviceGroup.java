/*
 * Abstract JPA base entity for device groups, mapped to DeviceGroup, holding a generated id and a
 * unique name of at most 50 characters. Concrete groups extend it and share the same id and name
 * mapping. One static finder runs a named query with its pattern lowercased; the other loads a
 * group by primary key.
 */
package com.alvavia.mc.device;

import com.alvavia.service.device.Group;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.validator.Length;

import unnamed.MessageStrings;

@Entity
@Table(name="DeviceGroup")
@NamedQueries(
{
	// Only the stored name is lowercased here, so an uppercase pattern matches nothing unless it
	// is lowercased first. Wildcards such as % must be part of the pattern.
	@NamedQuery( name="findDeviceGroupByDeviceNamePattern", 
				 query="select dg from DeviceGroup dg where lower(dg.name) like :namePattern"
	)
})
public abstract class DeviceGroup implements Group
{
	protected Long id;
	protected String name;
	
	protected DeviceGroup()
	{
	}

	@Override
	public String toString()
	{
		return MessageStrings.get("") + this.name + MessageStrings.get("");
	}

	@Override
	@Id
	@Column(name="device_group_id")
	@GeneratedValue
	public Long getId()
	{
		return this.id;
	}
	
	protected void setId(Long id)
	{
		this.id = id;
	}

	@Override
	@Length(max=50)
	@Column(unique = true, nullable = false)
	public String getName()
	{
		return this.name;
	}	
	
	protected void setName(String name)
	{
		this.name = name;
	}

	public static List<DeviceGroup> findDeviceGroupsByNamePattern( EntityManager em, String namePattern)
	{
		String name = MessageStrings.get( "" );
		String parameter = MessageStrings.get( "" );
		
		// The pattern is lowercased before binding, so a null pattern throws NullPointerException.
		return em.createNamedQuery( name )
			.setParameter( parameter, namePattern.toLowerCase() )
			.getResultList();
	}

	public static DeviceGroup findDeviceGroupById(EntityManager em, Long id)
	{
		// em.find returns null when no group has this id. Because DeviceGroup is abstract, a found
		// row comes back as its concrete subclass.
		return em.find(DeviceGroup.class, id);
	}	
}
