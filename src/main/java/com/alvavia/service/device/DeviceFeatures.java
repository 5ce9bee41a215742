package com.alvavia.service.device;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * What a firmware version text tells about a device: the firmware family (the
 * first dot separated part of the text) and the version numbers (the first
 * part that starts with a digit, or with 'v' and a digit, and the numeric
 * parts after it).
 */
public class DeviceFeatures {

	/** major version from which a device takes a nonce over its SSH session */
	private static final int NONCE_MAJOR_VERSION = 5;

	private final String features;
	private final String family;
	private final int[] numbers;

	private DeviceFeatures(String features, String family, int[] numbers) {
		this.features = features;
		this.family = family;
		this.numbers = numbers;
	}

	/**
	 * Parses a firmware version text.
	 * 
	 * @throws ParseException
	 *             if the text holds no version number
	 */
	public static DeviceFeatures parse(String version) throws ParseException {
		if (version == null) {
			throw new ParseException("no version", 0);
		}
		String[] parts = version.trim().split("\\.");
		int start = -1;
		for (int i = 0; i < parts.length && start < 0; i++) {
			if (leadingNumber(stripV(parts[i])) >= 0) {
				start = i;
			}
		}
		if (start < 0) {
			throw new ParseException("no version number in " + version, 0);
		}
		String family = start > 0 ? parts[0] : "";

		List<Integer> numbers = new ArrayList<Integer>();
		numbers.add(leadingNumber(stripV(parts[start])));
		for (int i = start + 1; i < parts.length; i++) {
			int n = leadingNumber(parts[i]);
			if (n < 0) {
				break;
			}
			numbers.add(n);
		}
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = numbers.get(i);
		}
		return new DeviceFeatures(version, family, result);
	}

	/**
	 * Like {@link #parse(String)}, for a version that may be missing or not
	 * readable: then the features have version 0.0 and no family.
	 */
	public static DeviceFeatures forVersion(String version) {
		try {
			return parse(version);
		} catch (ParseException e) {
			return new DeviceFeatures(version, "", new int[] { 0 });
		}
	}

	/** Same as {@link #forVersion(String)}. */
	public static DeviceFeatures fromVersion(String version) {
		return forVersion(version);
	}

	private static String stripV(String part) {
		if (part.length() > 1 && (part.charAt(0) == 'v' || part.charAt(0) == 'V')) {
			return part.substring(1);
		}
		return part;
	}

	/** the number the text starts with, -1 when it starts with no digit */
	private static int leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? -1 : Integer.parseInt(part.substring(0, end));
	}

	/** the version text these features were read from */
	public String getFeatures() {
		return features;
	}

	public String getFamily() {
		return family;
	}

	public int getMajor() {
		return numbers[0];
	}

	public int getMajorVersion() {
		return getMajor();
	}

	public int getMinor() {
		return numbers.length > 1 ? numbers[1] : 0;
	}

	public boolean supportsNonce() {
		return getMajor() >= NONCE_MAJOR_VERSION;
	}

	/**
	 * Firmware among the given ones that fits the device with these features:
	 * those of the same family, the newest first.
	 * 
	 * @param requested
	 *            product of the device
	 * @param available
	 *            features of the available firmware
	 */
	public List<DeviceFeatures> filter(String requested, Collection<DeviceFeatures> available) {
		List<DeviceFeatures> result = new ArrayList<DeviceFeatures>();
		for (DeviceFeatures candidate : available) {
			if (family.equalsIgnoreCase(candidate.family)) {
				result.add(candidate);
			}
		}
		Collections.sort(result, new Comparator<DeviceFeatures>() {
			public int compare(DeviceFeatures a, DeviceFeatures b) {
				return b.compareVersion(a);
			}
		});
		return result;
	}

	private int compareVersion(DeviceFeatures other) {
		int length = Math.max(numbers.length, other.numbers.length);
		for (int i = 0; i < length; i++) {
			int mine = i < numbers.length ? numbers[i] : 0;
			int theirs = i < other.numbers.length ? other.numbers[i] : 0;
			if (mine != theirs) {
				return mine < theirs ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DeviceFeatures)) {
			return false;
		}
		String otherFeatures = ((DeviceFeatures) other).features;
		return features == null ? otherFeatures == null : features.equals(otherFeatures);
	}

	@Override
	public int hashCode() {
		return features == null ? 0 : features.hashCode();
	}

	@Override
	public String toString() {
		return features;
	}
}
