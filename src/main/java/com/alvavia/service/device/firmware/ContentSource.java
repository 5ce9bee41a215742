package com.alvavia.service.device.firmware;

/**
 * Supplies content as a byte array.
 */
public interface ContentSource {
	byte[] getContent() throws Exception;
}
