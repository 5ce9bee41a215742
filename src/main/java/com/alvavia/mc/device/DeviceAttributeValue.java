/*
 * JPA entity mapped to device_attr_value that records one reported value of a DeviceAttribute for
 * a Device at a caller-given time. The public constructor stores the raw string and, when it
 * parses as a BigDecimal, a numeric copy, so numeric and text readings share one table. Every
 * mapped column is marked not updatable, so a row's contents are fixed once inserted. One static
 * finder binds an attribute to a JPQL query. The other builds a native SQL statement at run time,
 * with one positional marker per requested device, and binds each device id to its marker.
 */
package com.alvavia.mc.device;

import com.alvavia.service.device.AttributeValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.validator.NotNull;

import unnamed.MessageStrings;

@Entity
@Table (name = "device_attr_value")
public class DeviceAttributeValue implements AttributeValue
{       
        private Long id;
        private Device device;
        private DeviceAttribute attribute;
        private String value;
        private BigDecimal numValueDelta;
        private BigDecimal numValue;
        private Date createdDate;
        
        // No-argument constructor for the persistence provider; all fields stay null until it
        // populates them.
        DeviceAttributeValue()
        {
        }
        
        public DeviceAttributeValue(
                        DeviceAttribute attribute, Device device, String value, Date createdDate )
        {
                super();
				// The creation date comes from the caller rather than the current clock, so values
				// can carry the time they were reported.
				setAttribute( attribute );
				setDevice( device );
				setCreatedDate( createdDate );
                setValue( value );
                
                try {
                        // A text value such as "on" makes new BigDecimal throw
                        // NumberFormatException, and a null value throws NullPointerException.
                        // Both are swallowed, leaving numValue null, which the nullable num_value
                        // column accepts. A value of "12.5" stores numValue 12.5.
                        setNumValue (new BigDecimal(value));
                } catch (Exception e) {
                        // value is not a number
                }
        }

        @Id
        @GeneratedValue
        @Column(name="device_attr_value_id", updatable=false, nullable=false)
        public Long getId()
        {
                return this.id;
        }

        protected void setId( Long id )
        {
                this.id = id;
        }

        // Lazy many-to-one that cascades PERSIST and MERGE, so persisting a value whose device is
        // not yet saved also persists that device.
        @NotNull
		@ManyToOne(fetch=FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE} )
		@JoinColumn(name = "device_id", nullable = false, updatable = false )
        public Device getDevice()
        {
                return this.device;
        }

        public void setDevice( Device device )
        {
                this.device = device;
        }

        @Override
        @NotNull
		@ManyToOne(fetch=FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE} )
		@JoinColumn(name = "device_attr_id", nullable = false, updatable = false )
        public DeviceAttribute getAttribute()
        {
                return this.attribute;
        }

        public void setAttribute( DeviceAttribute attribute )
        {
                this.attribute = attribute;
        }

        @Override
        @Column(name="value", nullable=false, updatable=false)
        public String getValue()
        {
                return this.value;
        }

        protected void setValue( String value )
        {
                this.value = value;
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
        
        // The constructor never sets this, so it stays null unless a caller sets a delta before
        // the row is inserted.
        @Column(name = "num_value_delta", nullable = true, updatable = false )
        public BigDecimal getNumValueDelta()
        {
                return this.numValueDelta; 
        }
        
        public void setNumValueDelta( BigDecimal numValueDelta)
        {
                this.numValueDelta = numValueDelta;
        }
        
        @Column(name="num_value", nullable=true, updatable=false)
        public BigDecimal getNumValue()
        {
                return this.numValue;
        }

        protected void setNumValue( BigDecimal numValue )
        {
                this.numValue = numValue;
        }   
        
        // Binds the attribute to the query's single named parameter and returns the unchecked
        // result list.
        public static List<DeviceAttributeValue> findLatestAttributeValuesByAttribute( EntityManager em, DeviceAttribute attribute )
        {
                Query query = em.createQuery(  MessageStrings.get("") );
                query.setParameter( MessageStrings.get(""), attribute );
                
                return query.getResultList();
        }

        public static List<DeviceAttributeValue> findLatestDeviceStats( EntityManager em, 
        					List<Device> devices, List<DeviceAttribute> attributes)
        {
        	List<Long> deviceIds;
        	
        	StringBuilder queryBuilder = new StringBuilder( MessageStrings.get("") );
        	
        	// When devices is null or empty, the base statement runs unchanged and no parameters
        	// are bound.
        	if( ( devices == null || devices.isEmpty() == true ) )
        	{
        		deviceIds = Collections.emptyList();
        	}
        	else
        	{
        		// Ids are collected in list order, so each id's index matches the position of its
        		// marker in the statement.
        		deviceIds = new ArrayList<Long>(devices.size());
    			
    			queryBuilder.append( MessageStrings.get("") );
    			
    			for( Device device : devices )
    			{
        			deviceIds.add( device.getId() );
    			}
    			
    			// Three devices, for example, produce three markers between the two appended
    			// fragments, bound below as parameters 1, 2 and 3.
    			DeviceAttributeValue.appendParametersMarkers( queryBuilder, deviceIds.size() );
    			
    			queryBuilder.append( MessageStrings.get("") );			
        	}
		
			// Native query with one positional parameter per device id
			Query query = em.createNativeQuery( queryBuilder.toString(), DeviceAttributeValue.class );
			
			for( int index = 0; index < deviceIds.size(); index++ )
			{
				// JPA positional parameters are 1-based, hence index + 1.
				query.setParameter( index + 1, deviceIds.get(index) );				
			}

			return query.getResultList();
        }
        
        // Writes count markers, with a separator before each marker after the first. A count of 3
        // yields marker, separator, marker, separator, marker, and a count of zero writes nothing.
        private static void appendParametersMarkers( StringBuilder builder, int count )
        {		
			for( int index = 0; index < count; index++ )
			{
				if( index > 0 )
				{
					builder.append( MessageStrings.get("") );
				}
				
				builder.append( MessageStrings.get("") );
			}
        }        
}
