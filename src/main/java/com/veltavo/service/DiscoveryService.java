/*
 * Base for discovery services. It keeps a listener list that dispatchDevice notifies of each
 * discovered device, and a per-class registry that getInstance fills lazily by reflection.
 */
package com.veltavo.service;

import com.alvavia.mc.device.LiteStationDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class DiscoveryService implements Runnable {
	protected String name;
	protected List listeners = new ArrayList();
	private static HashMap<Class,DiscoveryService> instances = new HashMap();
		
	public synchronized void addListener(DeviceDiscoveryListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(DeviceDiscoveryListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * The implementation for this method MUST 
	 * tell the discovery service to communicate with the 
	 * devices that are currently discoverable
	 *
	 */
	public abstract void flushPackets() throws IOException;
	
	/**
	 * Creates at most one instance per class through its no-argument constructor. If that fails,
	 * or the class is not a DiscoveryService, the error is printed, null is returned and the next
	 * call tries again.
	 */
	public synchronized static DiscoveryService getInstance(Class c) {
		if (!instances.containsKey(c)) {
			try {
				instances.put(c, (DiscoveryService) c.newInstance());
			} catch(Exception e) {
				System.err.println(e);
			}
		}
		return instances.get(c);
	}
	
	public abstract boolean start();

	public abstract void stop();
	
	public String getName() {
		return name;
	}

	/**
	 * Calls listeners in registration order on the caller's thread while holding this service's
	 * monitor, the same lock addListener and removeListener take, so the list cannot change
	 * mid-dispatch. A listener added twice is called twice.
	 */
	protected synchronized void dispatchDevice(LiteStationDevice device) {
		// fire the device discovered event 
		for(Iterator it = listeners.iterator(); it.hasNext(); ) {
			((DeviceDiscoveryListener)it.next()).onDeviceDiscovered(device);
		}
	}

	protected DiscoveryService(String name) {
		this.name = name;
	}
}
