/*
 * Tests that entities of the persistence unit survive a round trip through the database. Each test
 * persists a small graph of entities through the shared entity manager `em`, calls `reopen()`, and
 * then reads the graph back through finders, queries and `em.find`. The assertions cover stored
 * fields, defaults the test never sets, derived values such as the numeric form of a text value,
 * and the order the finders return.
 */
package com.alvavia.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.mc.device.DeviceCommand;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.device.Attribute;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;


import org.junit.Test;

/**
 * The persistence unit "mc": every listed entity maps, and the entities round trip through the database.
 */
public class PersistenceUnitTest extends PersistenceUnitTestBase
{
	@Test
	public void deviceWithAttributeValueRoundTrips() throws Exception
	{
		LiteStationDevice device = new LiteStationDevice( "00:15:6D:00:00:01", "10.0.0.5", "prd" );
		LiteStationDevice.NetAddress address = new LiteStationDevice.NetAddress( new byte[] { 0, 0x15, 0x6d, 0, 0, 1 },
				InetAddress.getByName( "10.0.0.5" ) );
		address.setLiteStationDevice( device );
		device.addNetAddress( address );
		DeviceAttribute attribute = new DeviceAttribute( "signal", Attribute.DeviceAttributeDataType.NUMERIC );
		attribute.setArchived( Boolean.TRUE );
		attribute.setRolloverValues( Boolean.TRUE );
		// A fixed instant, so the value read back can be compared to the millisecond at 982.
		Date time = new Date( 1200000000000L );
		// persisting the value cascades to its device and attribute
		em.persist( new DeviceAttributeValue( attribute, device, "-71.5", time ) );
		// A value with no numeric reading; 981 expects its numeric form to be null, while "-71.5"
		// at 980 yields the decimal -71.5.
		em.persist( new DeviceAttributeValue( attribute, device, "n/a", time ) );
		em.persist( address );
		DeviceCommand command = new DeviceCommand( device, "reboot" );
		em.persist( command );
		em.flush();
		// The change comes after the flush; 989 expects the retry count 2 to be read back after
		// `reopen()`.
		command.setRetryCount( 2 );
		// a new attribute has no id yet and is still hashed and compared
		assertEquals( 2, new HashSet<DeviceAttribute>( Arrays.asList( new DeviceAttribute( "a" ), new DeviceAttribute( "b" ) ) ).size() );
		reopen();

		Device stored = Device.findDeviceById( em, device.getId() );
		assertTrue( stored instanceof LiteStationDevice );
		assertEquals( "10.0.0.5", stored.getIpaddr() );
		// No status is set in this test, so DISCOVERED is the status a new device is expected to
		// get.
		assertEquals( Device.MCStatus.DISCOVERED, stored.getMcStatus() );
		LiteStationDevice.NetAddress storedAddress = ((LiteStationDevice) stored).getNetAddresses().get( 0 );
		assertEquals( InetAddress.getByName( "10.0.0.5" ), storedAddress.getInetAddress() );
		assertEquals( 6, storedAddress.getHwaddr().length );

		// Ordering by id makes the value persisted first ("-71.5") come first, as 978 expects.
		List<DeviceAttributeValue> values = em.createQuery( "select v from DeviceAttributeValue v order by v.id" ).getResultList();
		assertEquals( 2, values.size() );
		DeviceAttributeValue value = values.get( 0 );
		assertEquals( "-71.5", value.getValue() );
		assertEquals( 0, new BigDecimal( "-71.5" ).compareTo( value.getNumValue() ) );
		assertEquals( null, values.get( 1 ).getNumValue() );
		assertEquals( time.getTime(), value.getCreatedDate().getTime() );
		assertEquals( "signal", value.getAttribute().getName() );
		assertEquals( Attribute.DeviceAttributeDataType.NUMERIC, value.getAttribute().getDataType() );
		// The category is never set, so RUNTIME is the expected default.
		assertEquals( Attribute.DeviceAttributeCategory.RUNTIME, value.getAttribute().getCategory() );
		assertEquals( Boolean.TRUE, value.getAttribute().isArchived() );
		assertEquals( Boolean.TRUE, value.getAttribute().getRolloverValues() );
		// The device read through the value must be the very instance found at 968, not just an
		// equal one.
		assertSame( stored, value.getDevice() );
		assertEquals( 2, em.find( DeviceCommand.class, command.getId() ).getRetryCount() );
		// The constructor that takes a number is expected to store it as the version text "12".
		assertEquals( "12", new LiteStationDevice( "00:15:6D:00:00:02", "10.0.0.6", "prd", 12 ).getVersion() );
	}

	@Test
	public void usersSettingsAndFirmwarePersist()
	{
		User user = new User( new Realm( "default" ), "Admin", "secret", "admin" );
		em.persist( user );
		em.persist( new Settings( "theme", user, "blue" ) );
		for( String version : new String[] { "XS2.3.4", "XS2.10.1", "XS2.3.9" } )
		{
			FirmwareFile file = new FirmwareFile();
			file.setData( new byte[] { 1, 2, 3 } );
			file.setSize( 3 );
			FirmwareFileInfo info = new FirmwareFileInfo();
			info.setFileName( version + ".bin" );
			info.setVersion( version );
			info.setUploader( user );
			info.setFirmwareFile( file );
			em.persist( file );
			em.persist( info );
		}
		reopen();

		User stored = em.find( User.class, user.getId() );
		assertEquals( "default", stored.getRealm().getName() );
		// The stored password must not hold the plain text. 1017 and 1018 show that matching is
		// case-sensitive.
		assertFalse( stored.getPassword().contains( "secret" ) );
		assertTrue( stored.matchesPassword( "secret" ) );
		assertFalse( stored.matchesPassword( "Secret" ) );
		assertNotNull( stored.getCreatedDate() );
		// On the first save, the modified date is expected to equal the created date.
		assertEquals( stored.getCreatedDate(), stored.getModifiedDate() );
		Settings settings = (Settings) em.createQuery( "select s from Settings s" ).getSingleResult();
		assertEquals( "blue", settings.getValue() );
		assertEquals( stored.getId(), settings.getUser().getId() );

		List<FirmwareFileInfo> infos = FirmwareFileInfo.getAllFirmwareFileInfo( em );
		assertEquals( 3, infos.size() );
		// The expected order, "XS2.3.9", then "XS2.3.4", then "XS2.10.1", matches a descending
		// comparison of the version texts: "3" sorts after "1", so 10.1 comes last.
		assertEquals( "XS2.3.9", infos.get( 0 ).getVersion() );
		assertEquals( "XS2.10.1", infos.get( 2 ).getVersion() );
		assertEquals( 3, infos.get( 0 ).getFirmwareFile().getData().length );
		assertSame( infos.get( 1 ), FirmwareFileInfo.getFirmwareFileInfoById( em, infos.get( 1 ).getId() ) );
	}

	@Test
	public void eventsAreFoundNewestFirstPerDevice()
	{
		Device device = new Device();
		Device other = new Device();
		em.persist( device );
		em.persist( other );
		long now = System.currentTimeMillis();
		EventLog[] events = new EventLog[4];
		for( int index = 0; index < events.length; index++ )
		{
			events[index] = new EventLog( EventLog.EventType.DEVICE_DISCOVERED, "event " + index );
			events[index].setCreatedTime( new Date( now + index * 1000L ) );
			// Event 0 has no device, event 3 belongs to `other`, and events 1 and 2 belong to
			// `device`. The created times are 0, 1000, 2000 and 3000 ms after `now`.
			events[index].setDevice( index == 3 ? other : index == 0 ? null : device );
			em.persist( events[index] );
		}
		reopen();

		List<EventLog> forDevice = EventLog.findRecentEventsForDevice( em, em.find( Device.class, device.getId() ), 10 );
		// Only events 1 and 2 belong to `device`, newest first, so 2 comes before 1.
		assertEquals( 2, forDevice.size() );
		assertEquals( "event 2", forDevice.get( 0 ).getMessage() );
		assertEquals( "event 1", forDevice.get( 1 ).getMessage() );
		assertEquals( EventLog.EventType.DEVICE_DISCOVERED, forDevice.get( 0 ).getEventType() );

		List<EventLog> recent = EventLog.findRecentEventsForSystem( em, 3 );
		// With a limit of 3 over all events, the newest three (3, 2, 1) are kept and the oldest,
		// event 0, is cut.
		assertEquals( 3, recent.size() );
		assertEquals( "event 3", recent.get( 0 ).getMessage() );
		assertEquals( "event 1", recent.get( 2 ).getMessage() );
	}
}
