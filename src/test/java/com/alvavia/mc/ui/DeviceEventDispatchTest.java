package com.alvavia.mc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistryBeans;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.ajax4jsf.event.PushEventListener;
import org.jboss.seam.Component;
import org.junit.Test;

/**
 * Device events forwarded to the listeners of the sessions and filtered by the regions of a page, while a request
 * thread adds a listener or a region.
 */
public class DeviceEventDispatchTest {

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/** runs the work on a second thread until it ends or waits for a lock */
	private static Thread meanwhile(Runnable work) throws InterruptedException {
		Thread thread = new Thread(work);
		thread.start();
		while (thread.isAlive() && thread.getState() != Thread.State.BLOCKED) {
			Thread.sleep(1);
		}
		return thread;
	}

	@Test
	public void listenerAddedWhileAnEventIsForwardedLeavesTheOthersTheirEvent() throws Exception {
		Object saved = ServiceRegistryBeans.replace(type -> proxy(type, (p, method, args) -> null));
		try {
			DeviceEventListenerProxy listeners = (DeviceEventListenerProxy) Component
					.getInstance(DeviceEventListenerProxy.class);
			List<String> received = new ArrayList<String>();
			listeners.addListener(proxy(DeviceEventListener.class, (p, method, args) -> {
				// a new session adds its listener meanwhile
				meanwhile(() -> listeners.addListener(proxy(DeviceEventListener.class, (q, m, a) -> null))).join();
				return null;
			}));
			listeners.addListener(proxy(DeviceEventListener.class, (p, method, args) -> received.add(method.getName())));
			listeners.onNewEvent(null);
			assertEquals("[onNewEvent]", received.toString());
		} finally {
			ServiceRegistryBeans.restore(saved);
		}
	}

	@Test
	public void regionRegisteredWhileADeviceEventIsFilteredIsKept() throws Exception {
		DeviceEventSessionListener page = new DeviceEventSessionListener();
		DeviceEventSessionListener.AjaxRegionManager regions = page.new AjaxRegionManager();
		regions.registerRegion("a", "a1", null);
		regions.registerRegion("b", "b1", null);
		List<Thread> registering = new ArrayList<Thread>();
		List<String> rendered = new ArrayList<String>();
		PushEventListener push = (EventObject event) -> {
			// the source is the set of regions to render again
			rendered.add(String.valueOf(event.getSource()));
			if (registering.isEmpty()) {
				// the page registers a further region meanwhile
				try {
					registering.add(meanwhile(() -> regions.registerRegion("c", "c1", null)));
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		Field listener = DeviceEventSessionListener.class.getDeclaredField("a4jListener");
		listener.setAccessible(true);
		listener.set(page, push);
		// as a device event thread filters an event of a device
		Method filter = DeviceEventSessionListener.class.getDeclaredMethod("filterEvent", String.class, Device.class);
		filter.setAccessible(true);
		filter.invoke(page, "", null);
		registering.get(0).join();
		rendered.clear();
		filter.invoke(page, "", null);
		assertEquals(1, rendered.size());
		assertTrue(rendered.toString(), rendered.toString().contains("c1"));
	}
}
