package com.alvavia.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvavia.mc.PersistenceUnitTestBase;
import com.alvavia.mc.device.Device;

import java.util.List;

import org.junit.Test;

/**
 * The stats cache over the in-memory persistence unit, and the device query it makes when standalone.
 */
public class DeviceStatsCacheTest extends PersistenceUnitTestBase {

	private DeviceStatsCache cache(boolean standalone, String... ipaddrs) {
		for (String ipaddr : ipaddrs) {
			Device device = new Device();
			device.setHwaddr("00:00:00:00:00:" + ipaddr.substring(ipaddr.length() - 2));
			device.setIpaddr(ipaddr);
			device.setMcStatus(Device.MCStatus.MANAGED);
			em.persist(device);
		}
		DeviceStatsCache cache = new DeviceStatsCache();
		cache.entityManager = em;
		cache.standalone = standalone;
		return cache;
	}

	/** listing all stats leaves no empty entry behind for a device not cached */
	@Test
	public void allStatsLeaveCacheAsItWas() {
		DeviceStatsCache cache = cache(false, "10.0.0.11");
		Device device = Device.findAllDevices(em).get(0);
		assertEquals(1, cache.getAllStats().size());

		assertNull(cache.loadStats(device));
		cache.flush();
	}

	/** a sort order that is not ascending sorts the devices from the greatest value down */
	@Test
	public void sortsDescending() {
		DeviceStatsCache cache = cache(true, "10.0.0.11", "10.0.0.13", "10.0.0.12");
		DeviceAttributeQuery query = cache.createQuery();
		DeviceField ipaddr = DeviceField.findByName(em, DeviceField.IP_ADDR);
		query.addAttribute(ipaddr);
		query.addSortOrder(ipaddr, false);
		List<Object[]> rows = query.query();
		assertEquals("10.0.0.13", rows.get(0)[0]);
		assertEquals("10.0.0.11", rows.get(2)[0]);
	}
}
