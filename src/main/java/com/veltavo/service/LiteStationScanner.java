package com.veltavo.service;

import com.alvavia.mc.device.LiteStationDevice;
import com.veltavo.util.BinaryUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds devices by sending them a probe and reading their replies into {@link LiteStationDevice}s.
 * <p>
 * Probe and reply are packets as {@link PacketBuilder} writes them: a header of version (1), packet
 * type ({@link #PROBE} or {@link #REPLY}) and the length of the payload (2 bytes, big-endian), then
 * fields of type (1 byte), length (2 bytes, big-endian) and value. The probe has no fields; the
 * fields of a reply are:
 * <ul>
 * <li>{@link #FIELD_HWADDR}: hardware address of the device, 6 bytes</li>
 * <li>{@link #FIELD_NETADDR}: an address of the device, hardware address (6 bytes) and IPv4 address
 * (4 bytes); once for each address</li>
 * <li>{@link #FIELD_HOSTNAME}, {@link #FIELD_PRODUCT}, {@link #FIELD_VERSION}, {@link #FIELD_ESSID}:
 * text</li>
 * </ul>
 * The probes go to the address of the system property {@value #ADDRESS_PROPERTY} (broadcast,
 * {@value #DEFAULT_ADDRESS}, by default) and the port of {@value #PORT_PROPERTY} (default
 * {@value #DEFAULT_PORT}). To a loopback address they are sent from, and answered to, a socket of
 * the loopback interface, which the interface channels of {@link BroadcastDiscoveryService} leave
 * out.
 */
public class LiteStationScanner extends BroadcastDiscoveryService {
	private static Logger logger = Logger.getLogger(LiteStationScanner.class.getName());

	/** system property: the address the probes are sent to */
	public static final String ADDRESS_PROPERTY = "com.veltavo.discovery.address";
	/** system property: the UDP port the probes are sent to */
	public static final String PORT_PROPERTY = "com.veltavo.discovery.port";
	public static final String DEFAULT_ADDRESS = "255.255.255.255";
	public static final int DEFAULT_PORT = 40010;

	static final byte VERSION = 1;
	static final byte PROBE = 1;
	static final byte REPLY = 2;

	static final byte FIELD_HWADDR = 1;
	static final byte FIELD_NETADDR = 2;
	static final byte FIELD_HOSTNAME = 3;
	static final byte FIELD_PRODUCT = 4;
	static final byte FIELD_VERSION = 5;
	static final byte FIELD_ESSID = 6;

	private static final int HEADER_SIZE = 4;
	private static final int FIELD_HEADER_SIZE = 3;

	/** socket of the loopback interface, when the probes go to a loopback address */
	private DatagramSocket loopbackSocket;

	public LiteStationScanner() {
		super("LiteStationScanner");
	}

	static int getPort() {
		return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
	}

	static InetAddress getProbeAddress() throws IOException {
		return InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS));
	}

	@Override
	public boolean start() {
		if (!super.start()) {
			return false;
		}
		try {
			if (getProbeAddress().isLoopbackAddress()) {
				loopbackSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				loopbackSocket.setSoTimeout(1000);
			}
			return true;
		} catch (IOException e) {
			logger.log(Level.WARNING, "cannot open the loopback socket", e);
			return false;
		}
	}

	@Override
	public synchronized void stop() {
		super.stop();
		if (loopbackSocket != null) {
			loopbackSocket.close();
		}
	}

	@Override
	public void run() {
		if (loopbackSocket == null) {
			super.run();
			return;
		}
		byte[] buffer = new byte[1024];
		while (!stopRequested) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				loopbackSocket.receive(packet);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				if (!stopRequested) {
					logger.log(Level.WARNING, "receive failed", e);
				}
				break;
			}
			LiteStationDevice device = parseDevice(packet);
			if (device != null) {
				dispatchDevice(device);
			}
		}
	}

	@Override
	protected void broadcast(DatagramPacket packet) throws IOException {
		if (loopbackSocket != null && packet.getAddress().isLoopbackAddress()) {
			loopbackSocket.send(packet);
		} else {
			super.broadcast(packet);
		}
	}

	/**
	 * Sends the probe to the given address.
	 * 
	 * @return false if the address cannot be probed (it is not an IPv4 address)
	 */
	public boolean probeAddress(InetAddress address) throws IOException {
		if (!(address instanceof Inet4Address)) {
			return false;
		}
		for (int i = 0; i < packets.size(); i++) {
			DatagramPacket probe = (DatagramPacket) packets.get(i);
			broadcast(new DatagramPacket(probe.getData(), probe.getLength(), address, probe.getPort()));
		}
		return true;
	}

	@Override
	protected List createPackets() throws Exception {
		byte[] probe = new PacketBuilder(PROBE).build();
		List<DatagramPacket> list = new ArrayList<DatagramPacket>();
		list.add(new DatagramPacket(probe, probe.length, getProbeAddress(), getPort()));
		return list;
	}

	/**
	 * @return the device of a reply, or null if the packet is no reply or is malformed
	 */
	@Override
	protected LiteStationDevice parseDevice(DatagramPacket packet) {
		byte[] data = packet.getData();
		int start = packet.getOffset();
		int available = Math.min(packet.getLength(), data.length - start);
		if (available < HEADER_SIZE || data[start] != VERSION || data[start + 1] != REPLY) {
			return null;
		}
		int end = start + HEADER_SIZE + readLength(data, start + 2);
		if (end > start + available) {
			logger.fine("truncated reply from " + packet.getSocketAddress());
			return null;
		}

		byte[] hwaddr = null;
		List<byte[]> netAddresses = new ArrayList<byte[]>();
		String hostname = null, product = null, version = null, essid = null;
		try {
			for (int pos = start + HEADER_SIZE; pos < end;) {
				if (pos + FIELD_HEADER_SIZE > end) {
					return null;
				}
				byte type = data[pos];
				int length = readLength(data, pos + 1);
				pos += FIELD_HEADER_SIZE;
				if (pos + length > end) {
					return null;
				}
				byte[] value = Arrays.copyOfRange(data, pos, pos + length);
				pos += length;

				switch (type) {
				case FIELD_HWADDR:
					hwaddr = value;
					break;
				case FIELD_NETADDR:
					netAddresses.add(value);
					break;
				case FIELD_HOSTNAME:
					hostname = new String(value, "UTF-8");
					break;
				case FIELD_PRODUCT:
					product = new String(value, "UTF-8");
					break;
				case FIELD_VERSION:
					version = new String(value, "UTF-8");
					break;
				case FIELD_ESSID:
					essid = new String(value, "UTF-8");
					break;
				default:
					// a field of a newer device: skipped
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		if (hwaddr == null || hwaddr.length != 6) {
			return null;
		}

		LiteStationDevice device = new LiteStationDevice(BinaryUtils.formatMac(hwaddr), packet.getAddress().getHostAddress(), product);
		device.setVersion(version);
		device.setHostname(hostname);
		device.setEssid(essid);
		for (byte[] netAddress : netAddresses) {
			if (netAddress.length != 10) {
				continue;
			}
			try {
				LiteStationDevice.NetAddress address = new LiteStationDevice.NetAddress(Arrays.copyOfRange(netAddress, 0, 6),
						InetAddress.getByAddress(Arrays.copyOfRange(netAddress, 6, 10)));
				address.setLiteStationDevice(device);
				device.addNetAddress(address);
			} catch (IOException e) {
				// cannot happen: 4 bytes are an IPv4 address
			}
		}
		return device;
	}

	private static int readLength(byte[] data, int pos) {
		return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
	}
}
