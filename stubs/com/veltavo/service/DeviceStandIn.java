/*
 * Stand-in for a wireless device answering discovery probes; not part of the program.
 *
 * It listens on a UDP port of the loopback interface (127.0.0.1) only, and answers each probe
 * of a LiteStationScanner coming from the loopback interface with a reply in the layout the
 * scanner reads (built with PacketBuilder), carrying the addresses and names it was given.
 * The addresses it carries are data only: it sends nothing anywhere but to 127.0.0.1.
 *
 *   java com.veltavo.service.DeviceStandIn MAC IP HOSTNAME [PRODUCT [VERSION [ESSID]]]
 *
 * listens on the port of the system property com.veltavo.discovery.port (as the scanner).
 */
package com.veltavo.service;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class DeviceStandIn implements Runnable {

	private final byte[] hwaddr;
	private final byte[] ipaddr;
	private final String hostname;
	private final String product;
	private final String version;
	private final String essid;
	private final int port;

	private DatagramSocket socket;
	private Thread thread;

	/**
	 * @param port
	 *            UDP port of 127.0.0.1 to listen on (0: any free port)
	 * @param mac
	 *            hardware address, six hex bytes, with or without separators
	 * @param ip
	 *            IPv4 address the device says it has
	 */
	public DeviceStandIn(int port, String mac, String ip, String hostname, String product, String version, String essid)
			throws IOException {
		this.port = port;
		this.hwaddr = parseMac(mac);
		this.ipaddr = InetAddress.getByName(ip).getAddress();
		if (ipaddr.length != 4) {
			throw new IllegalArgumentException("not an IPv4 address: " + ip);
		}
		this.hostname = hostname;
		this.product = product;
		this.version = version;
		this.essid = essid;
	}

	private static byte[] parseMac(String mac) {
		String hex = mac.replaceAll("[^0-9a-fA-F]", "");
		if (hex.length() != 12) {
			throw new IllegalArgumentException("not a hardware address: " + mac);
		}
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** opens the socket on 127.0.0.1 and answers probes in a thread of its own */
	public synchronized void start() throws IOException {
		if (socket != null) {
			return;
		}
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		thread = new Thread(this, "DeviceStandIn " + hostname);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		if (thread != null) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	/** the port listened on */
	public synchronized int getPort() {
		return socket != null ? socket.getLocalPort() : port;
	}

	byte[] buildReply() {
		PacketBuilder builder = new PacketBuilder(LiteStationScanner.REPLY);
		builder.appendBytes(LiteStationScanner.FIELD_HWADDR, hwaddr);
		byte[] netAddress = new byte[10];
		System.arraycopy(hwaddr, 0, netAddress, 0, 6);
		System.arraycopy(ipaddr, 0, netAddress, 6, 4);
		builder.appendBytes(LiteStationScanner.FIELD_NETADDR, netAddress);
		builder.appendString(LiteStationScanner.FIELD_HOSTNAME, hostname);
		builder.appendString(LiteStationScanner.FIELD_PRODUCT, product);
		builder.appendString(LiteStationScanner.FIELD_VERSION, version);
		builder.appendString(LiteStationScanner.FIELD_ESSID, essid);
		return builder.build();
	}

	private static boolean isProbe(DatagramPacket packet) {
		byte[] data = packet.getData();
		return packet.getLength() >= 4 && data[packet.getOffset()] == LiteStationScanner.VERSION
				&& data[packet.getOffset() + 1] == LiteStationScanner.PROBE;
	}

	@Override
	public void run() {
		DatagramSocket s;
		synchronized (this) {
			s = socket;
		}
		byte[] buffer = new byte[1024];
		while (s != null && !s.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				s.receive(packet);
				// only probes from the loopback interface are answered
				if (!packet.getAddress().isLoopbackAddress() || !isProbe(packet)) {
					continue;
				}
				byte[] reply = buildReply();
				s.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (SocketException e) {
				// closed by stop()
				return;
			} catch (IOException e) {
				System.err.println("DeviceStandIn: " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: DeviceStandIn MAC IP HOSTNAME [PRODUCT [VERSION [ESSID]]]");
			System.exit(2);
		}
		DeviceStandIn standIn = new DeviceStandIn(LiteStationScanner.getPort(), args[0], args[1], args[2],
				args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null, args.length > 5 ? args[5] : null);
		standIn.start();
		System.out.println("DeviceStandIn " + args[2] + " answering probes on 127.0.0.1:" + standIn.getPort());
		Thread.currentThread().join();
	}
}
