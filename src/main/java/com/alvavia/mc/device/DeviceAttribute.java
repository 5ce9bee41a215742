/*
 * JPA entity mapped to device_attribute that describes a named attribute a device can report: its
 * description, category, data type, creation time and an up-time aggregation flag. The public
 * constructors chain down to the four-argument one. That constructor rejects a missing name,
 * copies the name into the description and stamps the creation time. The persistence provider uses
 * the package-private no-argument constructor and fills the fields through the setters. Equality
 * and hashing rest on the generated id. The two static finders run JPQL queries through a
 * caller-supplied EntityManager and apply query hints before running them.
 */
package com.alvavia.mc.device;

import com.alvavia.service.device.Attribute;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import unnamed.MessageStrings;

@Entity
@Table ( name="device_attribute")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)		
public class DeviceAttribute implements Attribute
{
	private Long id;
	private String name;
	private String description;
	private DeviceAttributeCategory category;
	private DeviceAttributeDataType dataType;
	private Date createdDate;
	private boolean isUpTimeAgg;
	private Boolean archived;
	private Boolean rolloverValues;
	
	
	// Package-private with no arguments so the persistence provider can instantiate the entity
	// before populating it through the setters.
	DeviceAttribute()
	{
		super();
	}
	
	// Defaults the data type to STRING; the two-argument constructor supplies the remaining
	// defaults.
	public DeviceAttribute(String name)
	{
		this(name, DeviceAttributeDataType.STRING);
	}

	public DeviceAttribute(String name, DeviceAttributeDataType dataType)
	{
		// Defaults to the RUNTIME category with up-time aggregation off.
		this(name, dataType, DeviceAttributeCategory.RUNTIME, false );
	}

	public DeviceAttribute(String name, DeviceAttributeDataType dataType, DeviceAttributeCategory category, 
			boolean upTimeAgg )
	{
		// An empty name is rejected as well as null, because attr_name is a unique, non-null
		// column.
		if( name == null || name.length() == 0 )
		{
			throw new IllegalArgumentException( MessageStrings.get("") );
		}
		
		this.name = name;
		// The description starts as a copy of the name, so the non-null attr_desc column has a
		// value until setDescription replaces it.
		this.description = name;
		this.dataType = dataType;
		this.category = category;
		this.isUpTimeAgg = upTimeAgg;
		
		// The creation time is fixed here, and ctime is not updatable, so a later setCreatedDate
		// on a saved entity is not written by an update.
		this.createdDate = new Date();
	}
	
	
	@Id
	@GeneratedValue
    @Column(name="device_attr_id", updatable=false, nullable=false)
	public Long getId()
	{
		return this.id;
	}
	
	protected void setId( Long id )
	{
		this.id = id;
	}

	@Override
	@Column(name="attr_name", unique=true, nullable=false)
	public String getName()
	{
		return this.name;
	}

	public void setName( String name )
	{
		this.name = name;
	}
	
	@Override
	@Column(name="attr_desc", nullable=false)
	public String getDescription()
	{
		return this.description;
	}	
	
	public void setDescription( String description )
	{
		this.description = description;
	}	
		
	@Override
	@Enumerated(EnumType.STRING)
	@Column(name="category", nullable=false)
	public DeviceAttributeCategory	getCategory()
	{
		return this.category;
	}
	
	protected void setCategory( DeviceAttributeCategory category )
	{
		this.category = category;
	}

	@Override
	@Enumerated(EnumType.STRING)
	@Column(name="data_type", nullable=false)
	public DeviceAttributeDataType getDataType()
	{
		return this.dataType;
	}
	
	protected void setDataType( DeviceAttributeDataType dataType )
	{
		this.dataType = dataType;
	}	
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column( name = "ctime", nullable = false, updatable = false )
	public Date getCreatedDate()
	{
		return this.createdDate;
	}
	
	public void setCreatedDate( Date createdDate )
	{
		this.createdDate = createdDate;
	}
	
	// The column is nullable but not updatable, so the flag given at construction is the value
	// inserted, and later setUpTimeAgg calls are not written by updates.
	@Column( name = "is_uptime_agg", nullable = true, updatable = false )
	public boolean isUpTimeAgg()
	{
		return this.isUpTimeAgg;
	}
	
	protected void setUpTimeAgg( boolean isUpTimeAgg )
	{
		this.isUpTimeAgg = isUpTimeAgg;
	}
	
	@Override
	public boolean equals( Object other )
	{
		boolean isEqual = true;
		
		if( this == other )
		{
			isEqual = true;
		}
		else if( other instanceof DeviceAttribute == false )
		{
			isEqual = false;
		}
		else
		{
			DeviceAttribute otherAttribute = (DeviceAttribute) other;
			
			// Two distinct instances are equal only when this id is non-null and matches the
			// other's, so an unsaved attribute equals only itself.
			isEqual = this.getId() != null && this.getId().equals(otherAttribute.getId());
		}
		
		return isEqual;
	}

	@Override
	public int hashCode()
	{
		// Saved entities hash by id and unsaved ones by identity. The hash therefore changes once
		// persist assigns an id, and a hash-based collection holding the entity across that point
		// will no longer find it.
		return this.getId() != null ? this.getId().intValue() : System.identityHashCode(this);
	}
	
	@Override
	public String toString()
	{
		return new ReflectionToStringBuilder(this).toString();
	}
	
	public static List<DeviceAttribute> findAllAttributes( EntityManager em )
	{
		// Runs the JPQL query with three hints, two set to true and one to a string value, and
		// returns the raw result list cast to the declared element type.
		Query query = em.createQuery(  MessageStrings.get("") );		
		query.setHint( MessageStrings.get(""), true);
		query.setHint( MessageStrings.get(""), true );
		query.setHint( MessageStrings.get(""), MessageStrings.get("") );
		
		 return query.getResultList();	
	}

	// Returns the single match, or null when the query finds nothing. A NonUniqueResultException
	// is not caught and propagates to the caller.
	public static DeviceAttribute findAttributeByNameOrNull( EntityManager em, String attributeName )
	{
		try
		{
			Query query = em.createQuery( MessageStrings.get("") );
			
			query.setParameter( MessageStrings.get(""), attributeName );
			
			query.setHint( MessageStrings.get(""), true);
			query.setHint( MessageStrings.get(""), true );
			query.setHint( MessageStrings.get(""), MessageStrings.get("") );
			
			return (DeviceAttribute) query.getSingleResult();
		}
		catch( NoResultException ex )
		{
			return null;
		}
	}

	

	// The archived and rollover flags are Boolean wrappers, so callers must handle null as well as
	// true and false.
	public Boolean isArchived()
	{
		return this.archived;
	}

	public void setArchived( Boolean archived )
	{
		this.archived = archived;
	}
	
	public Boolean getRolloverValues()
	{
		return this.rolloverValues;
	}
	
	public void setRolloverValues( Boolean rolloverValues )
	{
		this.rolloverValues = rolloverValues;
	}
}
