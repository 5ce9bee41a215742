package com.alvavia.service.device;

import com.alvavia.mc.FirmwareFileInfo.FlashType;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * Header of an uploaded firmware image. The image starts with a tag of
 * {@link #TAG_LENGTH} bytes, followed by the version text of the firmware in
 * ASCII, ended by a zero byte, all within the first {@link #HEADER_LENGTH}
 * bytes. An image larger than the smaller flash memory is built for the
 * larger one.
 */
public class FirmwareImage {

	static final int TAG_LENGTH = 4;
	static final int HEADER_LENGTH = 256;
	/** largest image that fits the smaller flash memory */
	static final int SMALL_FLASH_SIZE = 4 * 1024 * 1024;

	public String version;
	public FlashType flashType;

	private FirmwareImage(String version, FlashType flashType) {
		this.version = version;
		this.flashType = flashType;
	}

	/**
	 * Tells whether the data of the given size can hold a firmware image: all
	 * of it was received and it is longer than the header.
	 */
	public static boolean isValid(byte[] data, int size) {
		return data != null && size > HEADER_LENGTH && data.length == size;
	}

	/**
	 * Reads the header of a firmware image.
	 * 
	 * @throws ParseException
	 *             if the header holds no readable version
	 */
	public static FirmwareImage parse(byte[] data) throws ParseException {
		if (data == null || data.length <= TAG_LENGTH) {
			throw new ParseException("image too short", 0);
		}
		int limit = Math.min(data.length, HEADER_LENGTH);
		int end = TAG_LENGTH;
		while (end < limit && data[end] != 0) {
			if (data[end] < 0x20 || data[end] > 0x7e) {
				throw new ParseException("not a version text in the image header", end);
			}
			end++;
		}
		if (end == limit || end == TAG_LENGTH) {
			throw new ParseException("no version in the image header", TAG_LENGTH);
		}
		String version;
		try {
			version = new String(data, TAG_LENGTH, end - TAG_LENGTH, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// the version must be one that devices understand
		DeviceFeatures.parse(version);

		FlashType flashType = data.length > SMALL_FLASH_SIZE ? FlashType.TYPE_8M : FlashType.TYPE_4M;
		return new FirmwareImage(version, flashType);
	}
}
