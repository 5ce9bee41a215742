/*
 * Checks that LiteStationScanner finds a device over UDP and turns its reply into a
 * LiteStationDevice. The first test runs a DeviceStandIn on a free loopback port and points the
 * scanner at it through two system properties. It then runs the scanner on its own thread and
 * waits on a queue that a discovery listener fills. The second test calls parseDevice directly on
 * packets built with PacketBuilder, so it needs no socket. tearDown stops both sides and clears
 * the properties after each test.
 */
package com.veltavo.service;

import static org.junit.Assert.*;

import com.alvavia.mc.device.LiteStationDevice;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class LiteStationScannerTest {

	private DeviceStandIn standIn;
	private LiteStationScanner scanner;

	@After
	public void tearDown() {
		if (scanner != null)
			scanner.stop();
		if (standIn != null)
			standIn.stop();
		// Cleared so that a later test does not probe the port of a DeviceStandIn that is already
		// closed.
		System.clearProperty(LiteStationScanner.ADDRESS_PROPERTY);
		System.clearProperty(LiteStationScanner.PORT_PROPERTY);
	}

	/** the scanner started as DeviceManagerImpl starts it reports the device that answered its probe */
	@Test
	public void discoversTheDeviceAnsweringTheProbe() throws Exception {
		// Port 0 lets the system pick a free port, which is only known after start(), so start()
		// must come before getPort() below.
		standIn = new DeviceStandIn(0, "00:15:6d:0a:0b:0c", "192.168.1.20", "ap-north", "LS5", "XS5.ar2313.v3.5", "office");
		standIn.start();
		System.setProperty(LiteStationScanner.ADDRESS_PROPERTY, "127.0.0.1");
		System.setProperty(LiteStationScanner.PORT_PROPERTY, String.valueOf(standIn.getPort()));

		final LinkedBlockingQueue<LiteStationDevice> found = new LinkedBlockingQueue<LiteStationDevice>();
		scanner = new LiteStationScanner();
		scanner.addListener(new DeviceDiscoveryListener() {
			public void onDeviceDiscovered(LiteStationDevice device) {
				found.add(device);
			}
		});
		assertTrue(scanner.start());
		Thread thread = new Thread(scanner, scanner.getName());
		thread.setDaemon(true);
		thread.start();
		scanner.flushPackets();

		// A timed poll makes a lost reply fail the test after five seconds instead of hanging it.
		LiteStationDevice device = found.poll(5, TimeUnit.SECONDS);
		assertNotNull("no device reported", device);
		assertEquals("127.0.0.1", device.getIpaddr());
		assertEquals("ap-north", device.getHostname());
		assertEquals("LS5", device.getProduct());
		assertEquals("XS5.ar2313.v3.5", device.getVersion());
		assertEquals("office", device.getEssid());
		assertEquals(1, device.getNetAddresses().size());
		LiteStationDevice.NetAddress address = device.getNetAddresses().get(0);
		assertEquals(InetAddress.getByName("192.168.1.20"), address.getInetAddress());
		// The colon-separated text given to DeviceStandIn arrives as these six bytes.
		assertArrayEquals(new byte[] { 0x00, 0x15, 0x6d, 0x0a, 0x0b, 0x0c }, address.getHwaddr());

		// probing one address (as a single-address discovery does) gets one more answer; an IPv6 address is refused
		assertTrue(scanner.probeAddress(InetAddress.getByName("127.0.0.1")));
		assertNotNull(found.poll(5, TimeUnit.SECONDS));
		assertFalse(scanner.probeAddress(InetAddress.getByName("::1")));

		scanner.stop();
		thread.join(3000);
		assertFalse("the scanner thread did not end on stop()", thread.isAlive());
	}

	/** replies that are cut short, lack the hardware address or are no replies give no device */
	@Test
	public void rejectsMalformedReplies() throws Exception {
		byte[] reply = new DeviceStandIn(0, "001122334455", "10.0.0.2", "h", null, null, null).buildReply();
		LiteStationScanner parser = new LiteStationScanner();
		InetAddress from = InetAddress.getLoopbackAddress();

		assertNotNull(parser.parseDevice(new DatagramPacket(reply, reply.length, from, 1)));
		// Even one byte missing at the end gives no device at all.
		assertNull(parser.parseDevice(new DatagramPacket(reply, reply.length - 1, from, 1)));
		byte[] probe = new PacketBuilder(LiteStationScanner.PROBE).build();
		assertNull(parser.parseDevice(new DatagramPacket(probe, probe.length, from, 1)));

		PacketBuilder noHwaddr = new PacketBuilder(LiteStationScanner.REPLY);
		// Five bytes are one short of a hardware address, so this reply counts as having none.
		noHwaddr.appendBytes(LiteStationScanner.FIELD_HWADDR, new byte[5]);
		noHwaddr.appendBytes((byte) 99, new byte[] { 1, 2 });
		byte[] bad = noHwaddr.build();
		assertNull(parser.parseDevice(new DatagramPacket(bad, bad.length, from, 1)));

		// a field of a newer device is skipped, an address of the wrong size is left out
		PacketBuilder newer = new PacketBuilder(LiteStationScanner.REPLY);
		newer.appendBytes((byte) 99, new byte[] { 1, 2, 3 });
		newer.appendBytes(LiteStationScanner.FIELD_HWADDR, new byte[6]);
		// Eight bytes, where DeviceStandIn sends ten (six hardware bytes, then four IPv4 bytes),
		// so this address is left out of the device.
		newer.appendBytes(LiteStationScanner.FIELD_NETADDR, new byte[8]);
		newer.appendString(LiteStationScanner.FIELD_HOSTNAME, "h2");
		// Padded with zeros to 1024 bytes, as a reply filling a receive buffer would be, and it
		// still parses.
		byte[] data = Arrays.copyOf(newer.build(), 1024);
		LiteStationDevice device = parser.parseDevice(new DatagramPacket(data, data.length, from, 1));
		assertEquals("h2", device.getHostname());
		assertTrue(device.getNetAddresses().isEmpty());
	}
}
