/*
 * Checks UpdateManager's settings state, its stored SSH identity and its update task. Managers are
 * built from empty properties plus system properties given as key-value pairs, and these act as
 * the configured values the state falls back to. Change events are caught by a publisher set on
 * the PropertiesStateStore. The identity file lives in a temporary folder that JUnit removes after
 * each test, and the event log service is replaced by reflection with a proxy that ignores every
 * call.
 */
package com.alvavia.service.system;

import static org.junit.Assert.*;

import com.alvavia.service.device.firmware.Job;
import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.system.ConfigPropertyService.ConfigPropertyChangeEvent;
import com.alvavia.service.system.ConfigPropertyService.ConfigPropertyChangeEvent.ConfigPropertyName;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;

public class UpdateManagerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static UpdateManager manager(String... keyValues) {
		Properties system = new Properties();
		// Arguments alternate key and value, so they must come in pairs.
		for (int i = 0; i < keyValues.length; i += 2)
			system.setProperty(keyValues[i], keyValues[i + 1]);
		return new UpdateManager(new Properties(), system);
	}

	/**
	 * imported texts take the type of the property, null gives the property back its configured value; changes are
	 * published; the copy to edit holds the running values, and edits to it stay out of them
	 */
	@Test
	public void importStateConvertsAndPublishesChanges() {
		UpdateManager manager = manager("httpsPort", "8500", "deviceHeartbeatIntervalSeconds", "30");
		final List<ConfigPropertyName> changed = new ArrayList<ConfigPropertyName>();
		((PropertiesStateStore) manager.state).setApplicationEventPublisher(new ApplicationEventPublisher() {
			// Records only the property named in each change event.
			public void publishEvent(ApplicationEvent event) {
				changed.add(((ConfigPropertyChangeEvent) event).property);
			}
		});

		Map<String, Object> data = new HashMap<String, Object>();
		// Values arrive either as text or already typed: "9443" becomes the int port and "true" a
		// boolean.
		data.put("httpsPort", "9443");
		data.put("mockDeviceOperations", "true");
		// Neither defaultDeviceHttpPort at 80 nor the unknown noSuchProperty produces a change
		// event, so only two changes are published.
		data.put("defaultDeviceHttpPort", 80);
		data.put("noSuchProperty", "x");
		manager.state.importState(data);
		assertEquals(9443, manager.state.getHttpsPort());
		assertTrue(manager.state.isMockDeviceOperations());
		assertEquals(2, changed.size());
		assertTrue(changed.contains(ConfigPropertyName.httpsPort));
		assertTrue(changed.contains(ConfigPropertyName.mockDeviceOperations));

		Map<String, Object> exported = new HashMap<String, Object>();
		// Exported values carry their types, Integer and Boolean, not the imported text.
		manager.state.exportState(exported);
		assertEquals(Integer.valueOf(9443), exported.get("httpsPort"));
		assertEquals(Boolean.TRUE, exported.get("mockDeviceOperations"));

		// createState gives a separate SystemSettings holding the running values, including the
		// configured heartbeat of 30; importing into it leaves manager.state unchanged.
		SystemSettings copy = manager.createState();
		assertEquals(9443, copy.getHttpsPort());
		assertEquals(30, copy.getDeviceHeartbeatIntervalSeconds());
		copy.importState(Collections.<String, Object>singletonMap("pingWatchDogEnabled", true));
		assertFalse(manager.state.isPingWatchDogEnabled());

		changed.clear();
		data.clear();
		// A null value resets httpsPort to the 8500 configured at construction, and that reset is
		// published as one change.
		data.put("httpsPort", null);
		manager.state.importState(data);
		assertEquals(8500, manager.state.getHttpsPort());
		assertEquals(Collections.singletonList(ConfigPropertyName.httpsPort), changed);
	}

	/** the SSH identity is created once, kept in the file and read back; a damaged file is replaced */
	@Test
	public void initDataIsSavedAndLoadedBack() throws Exception {
		UpdateManager manager = manager();
		File file = new File(dir.getRoot(), "keys");

		// With no file yet, the identity is created and written, so the file is no longer empty.
		InitData created = manager.loadOrCreateInitData(file);
		assertTrue(file.length() > 0);
		// JSch loads the stored private and public key bytes, and the fingerprint it computes must
		// match the stored one.
		KeyPair pair = KeyPair.load(new JSch(), created.prvKey, created.pubKey);
		assertEquals(created.keyFP, pair.getFingerPrint());

		// A second call on the existing file returns the same keys and fingerprint instead of
		// making new ones.
		InitData loaded = manager.loadOrCreateInitData(file);
		assertArrayEquals(created.prvKey, loaded.prvKey);
		assertArrayEquals(created.pubKey, loaded.pubKey);
		assertEquals(created.keyFP, loaded.keyFP);

		FileOutputStream out = new FileOutputStream(file);
		// These few bytes are not a valid file, so loading yields a new identity, and the next
		// call reads that one back unchanged.
		out.write(new byte[] { 0, 0, 0, 9, 1 });
		out.close();
		InitData renewed = manager.loadOrCreateInitData(file);
		assertFalse(created.keyFP.equals(renewed.keyFP));
		assertEquals(renewed.keyFP, manager.loadOrCreateInitData(file).keyFP);
	}

	/** an update started while none is pending ends as a failure: its job completes and the next start makes a new one */
	@Test
	public void updateTaskWithoutPendingUpdateEnds() throws Exception {
		UpdateManager manager = manager();
		Field logger = UpdateManager.class.getDeclaredField("eventLogger");
		logger.setAccessible(true);
		// eventLogger is private; a proxy that returns null for every method lets the task's
		// logging calls do nothing.
		logger.set(manager, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EventLogService.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				}));
		Job job = manager.startUpdateTask();
		// Polls every 100 ms, at most 50 times (about five seconds), while the job is still in
		// progress.
		for (int i = 0; i < 50 && job.getStatus() == Job.TaskStatus.IN_PROGRESS; i++)
			Thread.sleep(100);
		// With no pending update the job still reaches COMPLETED rather than staying in progress.
		assertEquals(Job.TaskStatus.COMPLETED, job.getStatus());
		// Once the first job has ended, starting again creates a new job.
		assertNotSame(job, manager.startUpdateTask());
	}
}
