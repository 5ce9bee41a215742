/*
 * Tests Device against a fresh database from the base class: a helper persists devices in the open
 * transaction, and each test flushes before querying through the static finders. Where the context
 * is also cleared, the finders return new instances, so those tests compare with equals. The other
 * tests keep the same managed instances and compare with assertSame. The last two tests cover
 * identity-based equality and how the short firmware version is cut from the full version text.
 */
package com.alvavia.mc.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvavia.mc.PersistenceUnitTestBase;
import com.alvavia.mc.device.Device.MCStatus;

import java.util.List;


import org.junit.Test;

/**
 * Device status, the device finders and the firmware version rule.
 */
public class DeviceTest extends PersistenceUnitTestBase
{
	/**
	 * Builds and persists a device without flushing, so a caller must flush before a finder query
	 * can be expected to see it; the returned instance stays managed until the context is cleared.
	 */
	private Device persist( String hwaddr, String ipaddr, MCStatus status )
	{
		Device device = new Device();
		device.setHwaddr( hwaddr );
		device.setIpaddr( ipaddr );
		device.setMcStatus( status );
		em.persist( device );
		return device;
	}

	@Test
	public void managedDevicesAreThoseManagedOrInError()
	{
		Device discovered = persist( "00:00:00:00:00:01", "10.0.0.1", MCStatus.DISCOVERED );
		Device managed = persist( "00:00:00:00:00:02", "10.0.0.2", MCStatus.MANAGED );
		Device error = persist( "00:00:00:00:00:03", "10.0.0.3", MCStatus.ERROR );
		persist( "00:00:00:00:00:04", "10.0.0.4", MCStatus.DELETED );
		// Flush writes the four rows, and clear detaches them, so the finders below load new
		// instances that must still equal the persisted ones.
		em.flush();
		em.clear();

		// Of the four statuses only MANAGED and ERROR count as managed, and the test expects them
		// in the order they were persisted.
		List<Device> devices = Device.findManagedDevices( em );
		assertEquals( 2, devices.size() );
		assertEquals( managed, devices.get( 0 ) );
		assertEquals( error, devices.get( 1 ) );
		assertEquals( MCStatus.ERROR, devices.get( 1 ).getMcStatus() );
		// DELETED devices are left out of the managed list but are still found by status and by
		// findAllDevices, which counts all 4.
		assertEquals( 1, Device.findDevicesByStatus( em, MCStatus.DELETED ).size() );
		assertEquals( discovered, Device.findDevicesByStatus( em, MCStatus.DISCOVERED ).get( 0 ) );
		assertEquals( 4, Device.findAllDevices( em ).size() );
		assertFalse( MCStatus.DISCOVERED.isManaged() );
		assertFalse( MCStatus.DELETED.isManaged() );
	}

	@Test
	public void devicesAreFoundByAddress()
	{
		Device first = persist( "00:15:6d:ab:cd:01", "10.0.0.9", MCStatus.MANAGED );
		Device second = persist( "00:15:6D:AB:CD:02", "10.0.0.9", MCStatus.DISCOVERED );
		persist( "00:15:6D:AB:CD:03", "10.0.0.10", MCStatus.DISCOVERED );
		// Only a flush here, with no clear, so the finders return the very instances persisted
		// above and assertSame holds.
		em.flush();

		// the hardware address matches whatever its case
		assertSame( first, Device.findDeviceByHwaddrOrNull( em, "00:15:6D:AB:CD:01" ) );
		// Stored in upper case, looked up in lower case: the lookup ignores case in both
		// directions.
		assertSame( second, Device.findDeviceByHwaddrOrNull( em, "00:15:6d:ab:cd:02" ) );
		assertNull( Device.findDeviceByHwaddrOrNull( em, "00:15:6D:AB:CD:04" ) );
		// A null address gives null rather than an exception.
		assertNull( Device.findDeviceByHwaddrOrNull( em, null ) );

		List<Device> sameIp = Device.findDevicesByIpAddr( em, "10.0.0.9" );
		assertEquals( 2, sameIp.size() );
		assertSame( first, sameIp.get( 0 ) );
		// An unknown address gives an empty list, not null.
		assertTrue( Device.findDevicesByIpAddr( em, "10.0.0.11" ).isEmpty() );
	}

	@Test
	public void devicesAreEqualOnlyOnceStored()
	{
		// Two unsaved devices are unequal, though each equals itself.
		Device one = new Device();
		Device two = new Device();
		assertFalse( one.equals( two ) );
		assertTrue( one.equals( one ) );
		// After storing and reloading, the loaded copy equals the original and has the same hash
		// code, so equality follows the stored id.
		em.persist( one );
		em.flush();
		em.clear();
		Device loaded = Device.findDeviceById( em, one.getId() );
		assertEquals( one, loaded );
		assertEquals( one.hashCode(), loaded.hashCode() );
	}

	@Test
	public void shortVersionDropsFamilyAndPlatform()
	{
		Device device = new Device();
		// With no version set, the short version is null.
		assertNull( device.getShortVersion() );
		// The two leading dot-separated parts are dropped and the text is kept from the "v"
		// segment, giving "v3.4.1.4401".
		device.setVersion( "FW2.soc42.v3.4.1.4401" );
		assertEquals( "v3.4.1.4401", device.getShortVersion() );
		// Without a "v", the short version starts at the first numeric segment:
		// "FX.soc7.5.2.1.3791" gives "5.2.1.3791".
		device.setVersion( "FX.soc7.5.2.1.3791" );
		assertEquals( "5.2.1.3791", device.getShortVersion() );
		// a bare "v" is no version number, nor is text without digits
		device.setVersion( "FW.v.build" );
		// When no segment qualifies, the whole version text comes back unchanged.
		assertEquals( "FW.v.build", device.getShortVersion() );
	}
}
