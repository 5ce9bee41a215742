/*
 * Discovers devices over UDP broadcast, with one non-blocking, broadcast-enabled datagram channel
 * for each non-loopback IPv4 address of every interface and sub-interface, all registered with a
 * single selector. start opens the selector, builds the channels and caches the packets from
 * createPackets. flushPackets sends each cached packet out of every channel. run, on its own
 * thread, refreshes the channel set, waits in select and passes received datagrams through
 * parseDevice to dispatchDevice, until stop closes the channels and the selector. The channels
 * list is shared across threads under its own lock, and each channel's lock keeps sends and
 * receives apart.
 */
package com.veltavo.service;

import com.alvavia.mc.device.LiteStationDevice;

import unnamed.MessageStrings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BroadcastDiscoveryService extends DiscoveryService {
	/**
	 * Open DatagramChannels, one per usable interface address. It is guarded by its own monitor
	 * because broadcast, closeChannel and stop reach it from threads other than the run loop.
	 */
	protected ArrayList channels = new ArrayList(); 
	protected Selector selector = null;
	/**
	 * DatagramPackets from createPackets, replaced on each start and sent by flushPackets.
	 */
	protected ArrayList packets = new ArrayList();
	/**
	 * Set by stop and cleared by start. run checks it on each pass and uses it to tell a stop-time
	 * ClosedSelectorException from an unexpected one.
	 */
	protected boolean stopRequested;
	private static Logger logger = Logger.getLogger(BroadcastDiscoveryService.class.getName());
	
	public BroadcastDiscoveryService(String name) {
		super(name);
		this.stopRequested = false;
	}
		
	/**
	 * Attached to each channel's SelectionKey, so the selector's key set alone tells which
	 * interface and address a channel was opened for.
	 */
	private static class ChannelInfo {
		public InetAddress address;
		public NetworkInterface networkInterface;
		public DatagramChannel channel;
		
		public ChannelInfo(NetworkInterface networkInterface,
			InetAddress address, DatagramChannel channel) {
			this.networkInterface = networkInterface;
			this.address = address;
			this.channel = channel;
		}
	}
	
	/**
	 * Scans the selector's keys for a ChannelInfo with both the same interface and the same
	 * address, and returns its channel or null. refreshChannels relies on this so it does not open
	 * a second channel for an address that already has one.
	 */
	private DatagramChannel findChannel(NetworkInterface networkInterface,
		InetAddress address) {
		Iterator keys = selector.keys().iterator();
		while(keys.hasNext()) {
			SelectionKey key = (SelectionKey) keys.next();
			Object attachment = key.attachment();
			if(attachment != null) {
				if(attachment instanceof ChannelInfo) {
					ChannelInfo info = (ChannelInfo) attachment;
					if(info.networkInterface.equals(networkInterface) &&
						info.address.equals(address)) {
						return info.channel;
					}
				}
			}
		}
		return null;
	}
	
	protected void closeChannel(DatagramChannel channel) {
		// let's remove the key from the selector
		SelectionKey key;
		// Detaching first stops findChannel from matching this key, and cancel drops the key from
		// the selector at its next selection.
		if((key = channel.keyFor(selector)) != null) {
			key.attach(null); // drop the ChannelInfo
			key.cancel();
		}
		synchronized(channels) {
			// An IOException while closing is swallowed, so the channel still leaves the list.
			try {
				channel.socket().close();
				channel.close();
			} catch(IOException io) {}
			channels.remove(channel);
		}
	}
	
	/**
	 * Only non-loopback IPv4 addresses get a channel; null and IPv6 addresses are rejected.
	 */
	private boolean isUsableAddress(InetAddress addr) {
		if(addr == null) { return false; }
		if(addr instanceof Inet4Address == false) { return false; }
		
		if(addr.isLoopbackAddress()) { return false; }
		return true;
	}
	
	/**
	 * Brings the channels in line with the current interfaces in two passes: first it closes
	 * channels whose address no longer belongs to the interface they were opened on, then it opens
	 * channels for usable addresses that have none.
	 */
	private void refreshChannels() {
		boolean updates = false; // did the channel list change?
		
		// close channels whose address moved to another interface
		for(Iterator keys = selector.keys().iterator();
			keys.hasNext(); ) {
			SelectionKey key = (SelectionKey) keys.next();
			Object attachment = key.attachment();
			if(attachment == null || (attachment instanceof ChannelInfo) == false) {
				// the attachment should be ChannelInfo
				// something has taken control of the SelectionKey!
				logger.severe(MessageStrings.decode("")); //$NON-NLS-1$
				continue;
			}
			ChannelInfo info = (ChannelInfo) attachment;
			// check to see if the interface changed
			NetworkInterface interfaceForAddress = null;
			try {
				// getByInetAddress gives null when no interface holds the address, and a
				// SocketException also leaves it null, so either way the check below closes the
				// channel. An address that moved to another interface is closed here and reopened
				// on its new interface in the second pass.
				interfaceForAddress = NetworkInterface.getByInetAddress(info.address);
			} catch(SocketException s) {
				// no longer in the list
			}
			if(!info.networkInterface.equals(interfaceForAddress)) {
				closeChannel(info.channel);
				updates = true;
			}
		}
		
		// open channels for new addresses
		List interfaces = listNetworkInterfaces();
		for(int i = 0; i < interfaces.size(); i++) {
			NetworkInterface networkInterface = (NetworkInterface)
				interfaces.get(i);
			Enumeration list = networkInterface.getInetAddresses();
			while(list.hasMoreElements()) {
				InetAddress address = (InetAddress) list.nextElement();
				if(!isUsableAddress(address)) { continue; }

				DatagramChannel channel = findChannel(networkInterface,address);
				if(channel != null) { continue; } // already have it
				
				DatagramSocket socket = null;
				try {
					channel = DatagramChannel.open();
					// Selector registration requires non-blocking mode, and run relies on receive
					// returning null once a channel is drained.
					channel.configureBlocking(false);
					
					socket = channel.socket();
					// Port 0 lets the system choose a free local port on this one address.
					socket.bind(new InetSocketAddress(address,0));
					socket.setBroadcast(true);
					
					SelectionKey key = channel.register(selector,
						SelectionKey.OP_READ);
					synchronized(channels) { channels.add(channel); }
					ChannelInfo info = new ChannelInfo(networkInterface,
						address,channel);
					key.attach(info); // to make channel removal easier
					updates = true;
					logger.finest(MessageStrings.decode("") + socket.getLocalAddress() + 
							MessageStrings.decode("") + socket.getLocalPort()); //$NON-NLS-1$
				} catch(Exception e) {
                    // On any failure the half-opened socket and channel are closed and the address
                    // is skipped. No key records it, so the next refresh tries it again.
                    if(socket != null) { socket.close(); }
					if(channel != null) { 
						try { channel.close(); } catch(Exception ex) {}                    
					}
				}
			}
		}
		
		// A wakeup with no select in progress makes the next select return at once, so after a
		// change the run loop goes round and refreshes again.
		if(updates) {
			selector.wakeup(); // notify the selector that the channel list changed
		}
	}
	
	/**
	 * Sends the packet to its own destination address once from every open channel, so it goes out
	 * on each usable interface address.
	 */
	protected void broadcast(DatagramPacket packet) throws IOException {
		ArrayList bad = new ArrayList();
		ByteBuffer buffer = ByteBuffer.allocate(packet.getLength());

		// Wakes run out of select so it refreshes channels on its next pass.
		selector.wakeup();

		synchronized(channels) {
			for(int i = 0; i < channels.size(); i++) {
				// The buffer is refilled for every channel because send advances its position past
				// the bytes it sent.
				buffer.clear();
				buffer.put(packet.getData());
				buffer.flip();

				DatagramChannel channel = (DatagramChannel) channels.get(i);
				try {
					// Locking the channel keeps this send from overlapping run's receive loop on
					// the same channel.
					synchronized(channel) {
						logger.finest(MessageStrings.decode("") + channel.socket().getLocalSocketAddress() +  //$NON-NLS-1$
								MessageStrings.decode("") + packet.getSocketAddress()); //$NON-NLS-1$
						channel.send(buffer, packet.getSocketAddress());
					}
				} catch(IOException s) {
					// A channel that fails with IOException is closed only after the loop, because
					// closeChannel removes it from channels while this index loop is still walking
					// the list. Other exceptions skip the channel without closing it.
					bad.add(channel);
				} catch(Exception e) {}
			} // for all the channels...
		} // synchronized(channels)

		// remove and cleanup bad channels
		if(bad.size() > 0) {
			for(int i = 0; i < bad.size(); i++) {
				closeChannel((DatagramChannel)bad.get(i));
			}
			selector.wakeup(); // notify channel list modified
		}
	}

	protected void onIdle() {
		// no-op hook
	}

	/**
	 * Needs start to have opened the selector first. Each pass refreshes the channels, blocks in
	 * select, then drains every readable channel.
	 */
	public void run() {
        // One 1024-byte buffer serves every datagram; receive drops whatever part of a longer
        // datagram does not fit.
        ByteBuffer buffer = ByteBuffer.allocate(1024);

		while(!stopRequested) {
			try {
				refreshChannels();
				selector.select();
				
				// Keys are removed from this set by hand further down, because select adds to it
				// but never clears it, and a key left in it would be reported again.
				Set readyKeys = selector.selectedKeys();
				Iterator list = readyKeys.iterator();
				while(list.hasNext()) {
					SelectionKey key = (SelectionKey) list.next();
					if((key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
						DatagramChannel channel = (DatagramChannel) key.channel();
						SocketAddress addr = null;
                        synchronized(channel) {
                            buffer.clear();
                            // In non-blocking mode receive returns null once no datagram is
                            // queued, which ends the drain.
                            while((addr = channel.receive(buffer)) != 
                                  null) {
                                buffer.flip(); 
                                // The packet wraps the shared buffer's array, so parseDevice must
                                // copy any bytes it keeps before the next receive overwrites them.
                                byte[] data = buffer.array();
                                DatagramPacket packet = new DatagramPacket(data,
                                                                           buffer.limit(), addr);
                                LiteStationDevice device = parseDevice(packet);
                                if(device != null) {
                                    dispatchDevice(device);
                                }
                                buffer.clear();
                            }
                        }
					}

					// manually clear the keys
					list.remove();
				}
			} catch(ClosedSelectorException c) {
				// stop closes the selector to end the loop; that case is swallowed and the loop
				// exits on stopRequested. Any other closure is logged and rethrown, which ends
				// run.
				if(!stopRequested) {
					logger.log(Level.SEVERE,MessageStrings.decode(""),c); //$NON-NLS-1$
					throw c;
				}
			} catch(Throwable t) {
				// Any other failure, including one from parseDevice or a listener, is logged and
				// the loop carries on.
				logger.log(Level.WARNING,MessageStrings.decode(""),t); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Sends the packets built by the last start, in list order; the list is empty until start has
	 * succeeded.
	 */
	public void flushPackets() throws IOException {
		for(int i = 0; i < packets.size(); i++) {
			DatagramPacket packet = (DatagramPacket) packets.get(i);
			broadcast(packet);
		}
	}
	
	// this method is re-entrant
	protected static List listNetworkInterfaces() {
		// Lists each top-level interface followed by its sub-interfaces. A SocketException returns
		// whatever was gathered so far, possibly nothing.
		ArrayList interfaces = new ArrayList();  
		try {
			Enumeration list = NetworkInterface.getNetworkInterfaces();
			while(list.hasMoreElements()) {
				NetworkInterface networkInterface = (NetworkInterface) list.nextElement();
				interfaces.add(networkInterface);

				// check for sub-interfaces
				for(Enumeration subInterfaces = networkInterface.getSubInterfaces();
					subInterfaces.hasMoreElements(); ) {
					interfaces.add(subInterfaces.nextElement());
				}
			}
		} catch(SocketException e) {}
		interfaces.trimToSize();
		return interfaces;
	}

	/**
	 * Opens a new selector and the first channels, then rebuilds packets. It returns false only
	 * when createPackets or adding its result fails, so a selector failure is printed but still
	 * yields true. It must precede run and flushPackets.
	 */
	public boolean start() {
		// reset the stop request from a previous cycle
		stopRequested = false;
		try {
			selector = Selector.open();
			refreshChannels();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			packets.clear();
			packets.addAll(createPackets());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns null for a datagram that does not describe a device, and run then dispatches
	 * nothing.
	 */
	protected abstract LiteStationDevice parseDevice(DatagramPacket packet);
	
	/**
	 * Elements must be DatagramPackets that carry their destination address, since flushPackets
	 * casts them and broadcast sends to getSocketAddress.
	 */
	protected abstract List createPackets() throws Exception;

	/**
	 * Closes the channels from a copy of the list, since closeChannel removes entries. It then
	 * closes the selector, so a select blocked in run throws ClosedSelectorException and the loop
	 * ends. It holds the same monitor as dispatchDevice.
	 */
	public synchronized void stop() {
		stopRequested = true;

		for(Object channel : new ArrayList(channels)) {
			closeChannel((DatagramChannel) channel);
		}
		if(selector != null) {
			try { selector.close(); }
			catch(IOException io) {}
		}
	}
}
