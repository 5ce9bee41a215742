/*
 * Tests the device table converters through getAsString, called with a null faces context and a
 * null component. Across the four converters, null converts to null, and the byte, duration and
 * per-mille converters parse numeric strings as well as numbers. Text that is not a number is
 * rejected with IllegalArgumentException. Unit and day labels are checked only by the digits
 * around them. The attribute converter maps names both ways, and a fresh instance looks names up
 * through a DeviceReportService put into the service registry.
 */
package com.alvavia.mc.ui.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.service.ServiceRegistryBeans;
import com.alvavia.service.device.Attribute;
import com.alvavia.service.device.DeviceReportService;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.faces.convert.Converter;

import org.junit.Test;

/**
 * The converters of the device table cells. The unit and day labels are hidden texts: only the
 * numbers in front of them are checked.
 */
public class ConvertersTest {

	/**
	 * Passes null for the faces context and the component, so each converter tested here must work
	 * without them.
	 */
	private static String show(Converter c, Object value) {
		return c.getAsString(null, null, value);
	}

	private static void assertBytes(String number, Object value) {
		String s = show(new ByteCountConverter(), value);
		// The number is quoted so its "." is literal, and it must be followed only by non-digits:
		// "1.46" matches "1.46" plus a label, while "1.469" does not.
		assertTrue(value + " -> " + s, s.matches(Pattern.quote(number) + "\\D*"));
	}

	private static void assertRejected(Converter c, Object value) {
		try {
			show(c, value);
			fail("accepted " + value);
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void byteCountsAreScaledByPowersOf1024() {
		assertBytes("500", 500);
		// 1500 / 1024 = 1.4648…, shown with two decimals as 1.46.
		assertBytes("1.46", 1500L);
		// A numeric string is parsed; 2048 / 1024 = 2 is shown without decimals.
		assertBytes("2", "2048");
		// four digits below 1024; at exactly 1 MiB the unit above, not "1020" of the one below
		assertBytes("1023", 1023);
		assertBytes("1", 1048576L);
		// no scientific notation
		assertBytes("500", 500L * 1048576);
		// beyond the largest unit the count of that unit grows
		assertBytes("3145728", 3L << 60);
		assertNull(show(new ByteCountConverter(), null));
		try {
			// The converter only formats and does not parse text back.
			new ByteCountConverter().getAsObject(null, null, "1");
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void durationsShowDaysAndTimeOfDay() {
		TimeDurationConverter c = new TimeDurationConverter();
		// 3661 s = 1 h 1 min 1 s, with no day part.
		assertDuration(c, 3661, "", 1, 1, 1);
		assertDuration(c, "3600", "", 1, 0, 0);
		// A negative count is shown as 0:0:0.
		assertDuration(c, -5, "", 0, 0, 0);
		// 90061 s = 86400 + 3661, so one day plus 1:1:1, and the day label has no plural s.
		String oneDay = assertDuration(c, 90061, "1", 1, 1, 1);
		assertFalse(oneDay, oneDay.endsWith("s"));
		// 200000 s = 2 * 86400 + 27200, and 27200 = 7 * 3600 + 33 * 60 + 20.
		String days = assertDuration(c, 200000, "2", 7, 33, 20);
		assertTrue(days, days.endsWith("s"));
		assertNull(show(c, null));
		assertRejected(c, "1h");
	}

	/** @return the days part, before the time of day */
	private static String assertDuration(Converter c, Object seconds, String days, int h, int m, int s) {
		String text = show(c, seconds);
		// The time of day follows the last space; with no space the whole text is the time.
		int cut = text.lastIndexOf(' ');
		String[] time = text.substring(cut + 1).split(":");
		// Fields are compared as integers, so zero padding is not checked.
		assertEquals(text, Arrays.asList(h, m, s), Arrays.asList(Integer.valueOf(time[0]),
				Integer.valueOf(time[1]), Integer.valueOf(time[2])));
		String dayPart = cut < 0 ? "" : text.substring(0, cut);
		// A day part is expected exactly when days is not empty.
		assertEquals(text, days.isEmpty(), cut < 0);
		assertTrue(text, dayPart.startsWith(days));
		return dayPart;
	}

	@Test
	public void perMilleIsShownAsPercent() {
		Locale locale = Locale.getDefault();
		// US locale so the decimal separator is "."; the old default is restored in finally.
		Locale.setDefault(Locale.US);
		try {
			PerMilleConverter c = new PerMilleConverter();
			// 505 per mille is 50.5%; 250 gives 25% with no trailing zeros, and a negative value
			// gives 0%.
			assertEquals("50.5%", show(c, 505));
			assertEquals("25%", show(c, "250"));
			assertEquals("0%", show(c, (short) -5));
			assertNull(show(c, null));
			assertRejected(c, "half");
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void attributesAreConvertedByName() throws Exception {
		DeviceAttribute essid = new DeviceAttribute("essid");
		DeviceAttributeConverter c = new DeviceAttributeConverter();
		assertEquals("essid", show(c, essid));
		// getAsObject returns the very instance this converter showed before.
		assertSame(essid, c.getAsObject(null, null, "essid"));
		// A string passes through as its own name.
		assertEquals("ipaddr", show(c, "ipaddr"));
		assertNull(show(c, null));
		assertNull(c.getAsObject(null, null, null));
		// A value that is neither an attribute nor a string is rejected.
		assertRejected(c, 42);

		// a converter that has not shown the attribute looks it up among all attributes
		final Attribute uptime = new DeviceAttribute("uptime");
		// The proxy fails the test on any call other than getAttributesByCategory and answers with
		// essid and uptime.
		final DeviceReportService reports = (DeviceReportService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DeviceReportService.class }, (proxy, method, args) -> {
					assertEquals("getAttributesByCategory", method.getName());
					return Arrays.asList(essid, uptime);
				});
		Object saved = ServiceRegistryBeans.replace(type -> reports);
		try {
			// A new converter that has shown nothing finds uptime through the service, and a name
			// with no match gives null.
			assertSame(uptime, new DeviceAttributeConverter().getAsObject(null, null, "uptime"));
			assertNull(new DeviceAttributeConverter().getAsObject(null, null, "noise"));
		} finally {
			ServiceRegistryBeans.restore(saved);
		}
	}
}
