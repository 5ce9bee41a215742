/*
 * Maps a device row: its network identity, firmware version, management status, contact times,
 * location, credentials and the static groups it belongs to. Annotations sit on the getters, so
 * JPA uses property access and each mapped property needs a getter and setter pair, protected
 * where only the provider should set it. Entities are kept in the second-level cache with the
 * nonstrict read-write strategy. Static finders wrap the named queries, all ordered by id, and
 * equality and hashing rest on the database id. getShortVersion and MCStatus.isManaged hold the
 * derived logic the rest of the code relies on.
 */
package com.alvavia.mc.device;

import com.alvavia.service.device.grouping.DeviceGroupStaticImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A wireless device known to the management server.
 */
@Entity
@Table(name="device")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@NamedQueries(
{
	// Every named query here orders by id, so lists come back in a stable order and a limited
	// query keeps the lowest ids.
	@NamedQuery( name="findAllDevices",
				 query="select d from Device d order by d.id"
	),
	@NamedQuery( name="findDevicesByStatus",
				 query="select d from Device d where d.mcStatus in (:statuses) order by d.id"
	),
	@NamedQuery( name="findDevicesByHwaddr",
				 query="select d from Device d where upper(d.hwaddr) = upper(:hwaddr) order by d.id"
	),
	@NamedQuery( name="findDevicesByIpaddr",
				 query="select d from Device d where d.ipaddr = :ipaddr order by d.id"
	)
})
public class Device implements Serializable
{
	/**
	 * State of a device in the management server. The ordinal is what the
	 * database holds.
	 */
	public enum MCStatus
	{
		/** found on the network, not managed */
		DISCOVERED,
		/** managed and reporting */
		MANAGED,
		/** managed, but not reporting */
		ERROR,
		/** removed by the user */
		DELETED;

		/** Tells whether the server manages a device in this state. */
		public boolean isManaged()
		{
			// findManagedDevices builds its status list from this test, so changing it changes
			// which devices that query returns.
			return this == MANAGED || this == ERROR;
		}
	}

	private Long id;
	private String hwaddr;
	private String ipaddr;
	private String hostname;
	private String description;
	private String product;
	private String version;
	private String essid;
	private String wlanOpMode;
	// New devices start as DISCOVERED, which also keeps the not-null mc_status column filled.
	private MCStatus mcStatus = MCStatus.DISCOVERED;
	private Date lastStatsTime;
	private Date lastConnectTime;
	// A primitive defaulting to 0, matching the not-null column.
	private int connectAttemptCount;
	private Double latitude;
	private Double longitude;
	private String authKey;
	private Integer sshPort;
	// Starts as an empty list, so a new device never has a null group list.
	private List<DeviceGroupStaticImpl> deviceGroups = new ArrayList<DeviceGroupStaticImpl>();

	// Public no-arg constructor, used both by JPA when loading and by code creating devices.
	public Device()
	{
	}

	// Placing the id mapping on the getter is what makes the whole entity use property access.
	@Id
	@GeneratedValue
	@Column(name="device_id", updatable=false, nullable=false)
	public Long getId()
	{
		return this.id;
	}

	protected void setId( Long id )
	{
		this.id = id;
	}

	/** hardware (MAC) address */
	@Column(name="hwaddr")
	public String getHwaddr()
	{
		return this.hwaddr;
	}

	public void setHwaddr( String hwaddr )
	{
		this.hwaddr = hwaddr;
	}

	/** IP address */
	@Column(name="ipaddr")
	public String getIpaddr()
	{
		return this.ipaddr;
	}

	public void setIpaddr( String ipaddr )
	{
		this.ipaddr = ipaddr;
	}

	@Column(name="hostname")
	public String getHostname()
	{
		return this.hostname;
	}

	public void setHostname( String hostname )
	{
		this.hostname = hostname;
	}

	@Column(name="description")
	public String getDescription()
	{
		return this.description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	@Column(name="product")
	public String getProduct()
	{
		return this.product;
	}

	public void setProduct( String product )
	{
		this.product = product;
	}

	/** firmware version text */
	@Column(name="version")
	public String getVersion()
	{
		return this.version;
	}

	public void setVersion( String version )
	{
		this.version = version;
	}

	/**
	 * The firmware version without the parts that name the firmware family and
	 * platform: from the first part that starts with a digit, or with 'v' and a
	 * digit.
	 */
	@Transient
	public String getShortVersion()
	{
		// Without a version there is nothing to shorten, so null is returned.
		if( this.version == null )
		{
			return null;
		}

		// The dot is escaped because split takes a regular expression.
		String[] parts = this.version.split("\\.");
		int offset = 0;
		for( String part : parts )
		{
			// digitAt is 1 when the part starts with 'v' or 'V' and has more characters, so "v5"
			// is tested at '5', while a lone "v" is tested at index 0 and is rejected.
			int digitAt = ( part.length() > 1 && ( part.charAt(0) == 'v' || part.charAt(0) == 'V' ) ) ? 1 : 0;
			if( part.length() > digitAt && Character.isDigit( part.charAt(digitAt) ) )
			{
				// offset is the index where this part starts in the full text. For
				// "fam.plat.v5.5.4", offset becomes 4 after "fam" and 9 after "plat"; "v5" passes,
				// so the result is "v5.5.4".
				return this.version.substring( offset );
			}
			// Adds one for the dot that split removed; an empty part between two dots still
			// advances by one.
			offset += part.length() + 1;
		}
		// When no part starts with a version number, the full text is returned unchanged.
		return this.version;
	}

	/** network name of the wireless interface */
	@Column(name="essid")
	public String getEssid()
	{
		return this.essid;
	}

	public void setEssid( String essid )
	{
		this.essid = essid;
	}

	/** operation mode of the wireless interface */
	@Column(name="wlan_op_mode")
	public String getWlanOpMode()
	{
		return this.wlanOpMode;
	}

	public void setWlanOpMode( String wlanOpMode )
	{
		this.wlanOpMode = wlanOpMode;
	}

	// Stored as the ordinal: DISCOVERED 0, MANAGED 1, ERROR 2, DELETED 3, so inserting or
	// reordering constants changes the meaning of existing rows.
	@Enumerated(EnumType.ORDINAL)
	@Column(name="mc_status", nullable=false)
	public MCStatus getMcStatus()
	{
		return this.mcStatus;
	}

	public void setMcStatus( MCStatus mcStatus )
	{
		this.mcStatus = mcStatus;
	}

	/** time of the latest statistics reported by the device */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="last_stats_time")
	public Date getLastStatsTime()
	{
		return this.lastStatsTime;
	}

	public void setLastStatsTime( Date lastStatsTime )
	{
		this.lastStatsTime = lastStatsTime;
	}

	/** time of the latest connection to the device */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="last_connect_time")
	public Date getLastConnectTime()
	{
		return this.lastConnectTime;
	}

	public void setLastConnectTime( Date lastConnectTime )
	{
		this.lastConnectTime = lastConnectTime;
	}

	/** connection attempts since the device last reported */
	@Column(name="connect_attempt_count", nullable=false)
	public int getConnectAttemptCount()
	{
		return this.connectAttemptCount;
	}

	public void setConnectAttemptCount( int connectAttemptCount )
	{
		this.connectAttemptCount = connectAttemptCount;
	}

	@Column(name="latitude")
	public Double getLatitude()
	{
		return this.latitude;
	}

	public void setLatitude( Double latitude )
	{
		this.latitude = latitude;
	}

	@Column(name="longitude")
	public Double getLongitude()
	{
		return this.longitude;
	}

	public void setLongitude( Double longitude )
	{
		this.longitude = longitude;
	}

	/** key the device authenticates with while managed */
	@Column(name="auth_key")
	public String getAuthKey()
	{
		return this.authKey;
	}

	public void setAuthKey( String authKey )
	{
		this.authKey = authKey;
	}

	/** SSH port of the device, null for the default port */
	@Column(name="ssh_port")
	public Integer getSshPort()
	{
		return this.sshPort;
	}

	public void setSshPort( Integer sshPort )
	{
		this.sshPort = sshPort;
	}

	/** the static groups the device was added to */
	@ManyToMany(targetEntity=DeviceGroupStaticImpl.class)
	@JoinTable(name="device_group_device",
			joinColumns=@JoinColumn(name="device_id"),
			inverseJoinColumns=@JoinColumn(name="device_group_id"))
	protected List<DeviceGroupStaticImpl> getDeviceGroups()
	{
		return this.deviceGroups;
	}

	protected void setDeviceGroups( List<DeviceGroupStaticImpl> deviceGroups )
	{
		this.deviceGroups = deviceGroups;
	}

	@Override
	public boolean equals( Object other )
	{
		// The same instance is always equal to itself, even before it has an id.
		if( this == other )
		{
			return true;
		}
		if( other instanceof Device == false )
		{
			return false;
		}
		Long otherId = ((Device) other).getId();
		// A device without an id equals no other instance, even another one without an id.
		return this.getId() != null && this.getId().equals( otherId );
	}

	@Override
	public int hashCode()
	{
		// Until an id is assigned, the identity hash is used. The hash therefore changes when
		// persisting sets the id, and a hash-based collection that held the device before that
		// will not find it afterwards.
		return this.getId() != null ? this.getId().hashCode() : System.identityHashCode( this );
	}

	@Override
	public String toString()
	{
		return "Device[" + this.hostname + ", " + this.hwaddr + ", " + this.ipaddr + "]";
	}

	public static Device findDeviceById( EntityManager em, Long id )
	{
		// Returns null when no device has this id.
		return em.find( Device.class, id );
	}

	public static List<Device> findAllDevices( EntityManager em )
	{
		return em.createNamedQuery( "findAllDevices" ).getResultList();
	}

	public static List<Device> findDevicesByStatus( EntityManager em, MCStatus status )
	{
		// The named query uses IN, so even a single status is passed as a list.
		List<MCStatus> statuses = new ArrayList<MCStatus>( 1 );
		statuses.add( status );
		return em.createNamedQuery( "findDevicesByStatus" )
			.setParameter( "statuses", statuses )
			.getResultList();
	}

	/** the devices in a managed state: {@link MCStatus#isManaged()} */
	public static List<Device> findManagedDevices( EntityManager em )
	{
		// Collects the statuses for which isManaged is true, which are MANAGED and ERROR as the
		// enum stands.
		List<MCStatus> statuses = new ArrayList<MCStatus>();
		for( MCStatus status : MCStatus.values() )
		{
			if( status.isManaged() )
			{
				statuses.add( status );
			}
		}
		return em.createNamedQuery( "findDevicesByStatus" )
			.setParameter( "statuses", statuses )
			.getResultList();
	}

	public static Device findDeviceByHwaddrOrNull( EntityManager em, String hwaddr )
	{
		// A null address returns null without running a query.
		if( hwaddr == null )
		{
			return null;
		}
		// Both sides are upper-cased, so "aa:bb" matches a stored "AA:BB". If several rows share
		// the address, the one with the lowest id is returned.
		List<Device> devices = em.createNamedQuery( "findDevicesByHwaddr" )
			.setParameter( "hwaddr", hwaddr )
			.setMaxResults( 1 )
			.getResultList();
		// Returns null when no device matches.
		return devices.isEmpty() ? null : devices.get( 0 );
	}

	public static List<Device> findDevicesByIpAddr( EntityManager em, String ipaddr )
	{
		// Returns every device with exactly this IP address text, possibly several or none,
		// ordered by id.
		return em.createNamedQuery( "findDevicesByIpaddr" )
			.setParameter( "ipaddr", ipaddr )
			.getResultList();
	}
}
