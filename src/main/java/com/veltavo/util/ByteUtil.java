package com.veltavo.util;

public class ByteUtil {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * @return the bytes as lower-case hexadecimal digits, two for each byte
	 */
	public static String bytesToHex(byte[] in) {
		char[] out = new char[in.length * 2];
		for (int i = 0; i < in.length; i++) {
			out[2 * i] = HEX_DIGITS[(in[i] >> 4) & 0xf];
			out[2 * i + 1] = HEX_DIGITS[in[i] & 0xf];
		}
		return new String(out);
	}
}
