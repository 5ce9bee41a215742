/*
 * JPA entity subclass of Device for a device described by a MAC address, IP address, product
 * string and software version, with a list of NetAddress rows linked back to it. The TYPES table
 * pairs product codes with product names. getProductCode looks up a name exactly. getProductName
 * matches a code as a prefix of the product string and otherwise falls back to the string's first
 * token. NetAddress is a nested entity that owns the foreign key. An address added only to the
 * device's list is therefore not linked in the database; its setLiteStationDevice must also be
 * called.
 */
package com.alvavia.mc.device;

import com.veltavo.util.BinaryUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import unnamed.MessageStrings;

@Entity
public class LiteStationDevice extends Device
{
	/**
	 * Initialized at construction so addNetAddress works on a new device before the provider
	 * supplies its own list through setNetAddresses.
	 */
	protected List<NetAddress> netAddresses = new ArrayList<NetAddress>();
	
   	// Pairs of product code and product name
   	protected static final String[][] TYPES =
   	{
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") },
   		{ MessageStrings.get(""), MessageStrings.get("") }
   	};
	
	
	/**
	 * The version is stored as a decimal string, so 3 becomes "3".
	 */
	public LiteStationDevice( String macAddress, String ipAddress, String product, int softwareVersion )
	{
		this.setProduct( product );
		this.setHwaddr( macAddress );
		this.setIpaddr( ipAddress );
		this.setVersion( String.valueOf( softwareVersion ) );
	}

	public LiteStationDevice( String macAddress, String ipAddress, String product )
	{
		// Delegates with software version 0, which is stored as "0".
		this( macAddress, ipAddress, product, 0 );
	}

	public LiteStationDevice()
	{
		super();
	}

	public static boolean isApipaAddress(String ip) 
   	{
   	   // A plain prefix test; a null ip throws NullPointerException.
   	   if (ip.startsWith(MessageStrings.get(""))) 
   	   {
   		   return true;
   	   }
   	
       return false;
    }

    public static String getProductCode(String productName)
    {
        // Linear scan with a case-sensitive exact match against the name column. It returns the
        // first matching code, null when no row matches, and throws NullPointerException for a
        // null name.
        for (int i=0;i<TYPES.length;i++) 
        {
        	if( productName.equals(TYPES[i][1]) ) 
        	{
        		return TYPES[i][0];
        	}
        }
        
        return null;    	
    }

 	public static String getProductName( String product )
   	{
        for ( int i=0; i<TYPES.length; i++ ) 
        {
        	// The first row whose code is a prefix of the product wins, so an earlier, shorter
        	// code that shares a start with a later one shadows it.
        	if ( product.startsWith(TYPES[i][0]) ) 
        	{
        		return TYPES[i][1];
        	}
        }

        StringTokenizer tokenizer;
        
        // With no code match, returns the first token the tokenizer yields, or the product
        // unchanged when it yields none.
        if ( ( tokenizer = new StringTokenizer( product, "" ) ).countTokens() > 0 ) 
        {
        	return tokenizer.nextToken();
        } 
        else 
        {
        	return product;
        }
	}
	
   	/**
   	 * Inverse side of the relation: the join column lives on NetAddress, so only
   	 * NetAddress.liteStationDevice decides which device a row belongs to.
   	 */
   	@OneToMany(mappedBy = "liteStationDevice")
   	public List<NetAddress> getNetAddresses()
    	{
        	return this.netAddresses;
    	}
    	
	public void setNetAddresses( List<NetAddress> netAddresses )
	{
        	this.netAddresses = netAddresses;
	}
	
	@Transient
	public void addNetAddress( NetAddress netAddress )
	{
        	this.netAddresses.add( netAddress );
	}
    	
	@Entity
	public static class NetAddress
	{
        	/**
        	 * Stored as a primitive long, so getId returns 0 rather than null before an id is
        	 * assigned, and setId(null) fails when unboxing.
        	 */
        	private long id;
        	private LiteStationDevice liteStationDevice;
        	private InetAddress inetAddress;
        	private byte[] hwaddr;
        	
        	public NetAddress( byte[] hwaddr, InetAddress inetAddress )
        	{
            		// The constructor resizes the hardware address to 6 bytes through
            		// BinaryUtils.resizeArray, but setHwaddr stores its argument as given.
            		this.hwaddr = BinaryUtils.resizeArray( hwaddr, 6 );
	   	        this.inetAddress = inetAddress;
		}

		protected NetAddress() 
        	{
		}    				

		@Id
		@GeneratedValue
		public Long getId()
		{
			return this.id;
		}

        	public void setId( Long id )
        	{
        		this.id = id;
        	}
		
		public InetAddress getInetAddress()
		{
			return this.inetAddress;
		}
	
        	public void setInetAddress( InetAddress inetAddress )
        	{
            		this.inetAddress = inetAddress;
		}
		
		public byte[] getHwaddr()
		{
			return this.hwaddr;
		}

	        public void setHwaddr( byte[] hwaddr )
        	{
                	this.hwaddr = hwaddr;
        	}
		
		/**
		 * Owning side of the relation: DEVICE_ID is non-null, so a NetAddress must have its device
		 * set before it is flushed.
		 */
		@ManyToOne
		@JoinColumn(name="DEVICE_ID",nullable=false)
		public LiteStationDevice getLiteStationDevice() 
   		{
    			return this.liteStationDevice;
		}
	
        	public void setLiteStationDevice( LiteStationDevice liteStationDevice ) 
        	{
			this.liteStationDevice = liteStationDevice;
		}
    	}
}
