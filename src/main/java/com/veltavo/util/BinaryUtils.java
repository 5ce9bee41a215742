/*
 * Static byte and text helpers: little- and big-endian integer conversions, hex and MAC formatting
 * and parsing, MAC generation and validation, cipher decryption with a key and IV, duration
 * formatting and array resizing. Cipher names, patterns and separators come from MessageStrings.
 */
package com.veltavo.util;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.MessageStrings;

public class BinaryUtils {
	private final static String EMPTY = "";
	//Shared formatter for the formatDuration method. 
	static private DecimalFormat decimalFormat = new DecimalFormat(MessageStrings.decode(EMPTY));

    /**
     * Little-endian: {0x34, 0x12} gives 0x1234 (4660). Null or fewer than two bytes give 0, and
     * bytes past the second are ignored.
     */
    public static int readUint16LE(byte[] data) {
        if(data == null || data.length < 2) { return 0; } // data underflow
        return (data[1] & 0xff) << 8 | (data[0] & 0xff);
    }

	/**
	 * Decrypts the first len bytes in decrypt mode with the transformation and key algorithm named
	 * by MessageStrings and the given IV. The cipher throws GeneralSecurityException when the key,
	 * IV or data do not suit it.
	 */
	public static byte[] decryptAes(byte[] encryptedData, int len,byte[] key, byte[] iv) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(MessageStrings.decode(EMPTY));
		SecretKeySpec skSpec = new SecretKeySpec(key, MessageStrings.decode(EMPTY));
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, skSpec, ivSpec);
		return cipher.doFinal(encryptedData, 0, len);
	}

    /**
     * Checks the first two bytes against 169.254; null counts as link-local.
     */
    protected static boolean isLinkLocal(InetAddress addr) {
        if (addr == null) { return true; }
        byte[] b = addr.getAddress();
        return ((b[0] & 0xff) == 169 && (b[1] & 0xff) == 254);
    }

	/**
	 * Decrypts a whole array using the given key and initialization vector.
	 * (Decrypts bytes 0 through length.)
	 */
	public static byte[] decryptAesWhole(byte[] encryptedData, byte[] key, byte[] iv)
		throws GeneralSecurityException {
		// Same result as decryptAesAll: the whole array goes through decryptAesPrefix.
		return BinaryUtils.decryptAesPrefix(encryptedData, encryptedData.length, key, iv);
    }

	public static final byte[] emptyBytes(int size)
	{
		return new byte[size];
	}

    /**
     * Six random bytes with bit 0x02 of the first byte set, which marks a locally administered
     * address.
     */
    public static byte[] generateRandomMac() {
        Random random = new Random();
        byte[] b = new byte[6];
        random.nextBytes(b);
        b[0] |= 2;
        return b;
    }

	public static byte[] decryptAesAll(byte[] encryptedData, byte[] key, byte[] iv)
		throws GeneralSecurityException {
		return decryptAes(encryptedData, encryptedData.length, key, iv);
	}

    /**
     * Strips the separator named by MessageStrings, then requires exactly six bytes with the
     * locally administered bit clear, so MACs from generateRandomMac fail. A parse failure returns
     * false.
     */
    public static boolean isValidMac(String macStr) {
        if(macStr == null) { return false; } // null ptr
        try {
            byte[] mac = hexToBytes(macStr.replace(MessageStrings.decode(EMPTY),EMPTY));
            if(mac.length != 6 || (mac[0] & 0x2) != 0) { return false; } // invalid mac
            else { return true; }
        } catch(Exception e) {
            return false; // exception (such as too small)
        }
    }

	/**
	 * Low 16 bits, big-endian: 0x1234 gives {0x12, 0x34}. Higher bits are dropped, so 70000
	 * (0x11170) gives {0x11, 0x70}.
	 */
	public static final byte[] shortToBytes(int i)
	{
		byte[] result = new byte[2]; 
		result[0] = (byte)((i >> 8) & 0xFF);
		result[1] = (byte)(i & 0xFF);
		return result;
	}

	/**
	 * @param time as Seconds
	 */
	public static String formatDuration(long time) {
		//Guard against negative values of time 
		if(time < 0) {time = 0;}
		//Magnitude of the time units in seconds. 
		long day = 24 * 60 * 60;
		long hour = 60 * 60;
		long minute = 60;
		//Break the magnitude parts
		long days = time / day;
		long hours = time/ hour % 24;
		long minutes = time / minute % 60;
		long seconds = time % 60;
		StringBuffer returnBuffer = new StringBuffer();
		//set days first
		if (days>0) {
			String daysString = Long.toString(days);
			// Exactly one day and more than one day use separate patterns.
			if (days==1) {
				returnBuffer.append(MessageFormat.format(MessageStrings.decode(EMPTY), daysString));
			} else {
				returnBuffer.append(MessageFormat.format(MessageStrings.decode(EMPTY), daysString));
			}
			returnBuffer.append(MessageStrings.decode(EMPTY));
		}
		// Hours, minutes and seconds always appear, each passed through the shared decimal format.
		returnBuffer.append(MessageFormat.format(MessageStrings.decode(EMPTY), new String[]{decimalFormat.format(hours),decimalFormat.format(minutes),decimalFormat.format(seconds)}));
		return returnBuffer.toString();
	}

	public static String getSystemProperty() {
		return System.getProperty(MessageStrings.decode(EMPTY));
	}

    /**
     * Each byte becomes lowercase hex, and single-digit values get a prefix; null returns a fixed
     * string from MessageStrings.
     */
    public static String bytesToHex(byte[] in) {
        String hexString = EMPTY;
        if(in == null) { return MessageStrings.decode(EMPTY); }
        for(int i = 0; i < in.length; i++) {
            String h = Integer.toHexString(in[i] & 0xff);
            if(h.length() == 1) { h = MessageStrings.decode(EMPTY) + h; }
            hexString += h;
        }
        return hexString;
    }

    public static byte[] decryptAesPrefix(byte[] encryptedData, int encryptedLen, byte[] key, byte[] iv)
		throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(MessageStrings.decode(EMPTY));
		SecretKeySpec skSpec = new SecretKeySpec(key, MessageStrings.decode(EMPTY));
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, skSpec, ivSpec);
		return cipher.doFinal(encryptedData, 0, encryptedLen);
	}

	public static String formatMac(byte[] mac) {
		String macStr = null;
		// Arrays shorter than six bytes give null; otherwise each byte becomes uppercase hex
		// before MessageFormat joins them.
		if(mac != null && mac.length > 5) {
			String bytes[] = new String[mac.length];
			for(int i = 0 ; i < mac.length; i++) {
				String h = Integer.toHexString(mac[i] & 0xff);
				if(h.length() == 1) { h = MessageStrings.decode(EMPTY) + h; }
				bytes[i] = h.toUpperCase();
			}
			macStr = MessageFormat.format(EMPTY, (Object[])bytes);
		}
		return macStr;
	}

	 /**
	  * Big-endian: {0x01, 0x02} gives 258; a null array throws NullPointerException.
	  */
	 public static int bytesToInt(final byte[] in) {
        int id = 0;
        for(int i = 0; i < in.length; i++) {
            id += ((in[i] & 0xff) << ((in.length - 1 - i) * 8));
        }
        return id;
    }

    /**
     * Reads two hex digits per byte, so "0a1f" gives {0x0a, 0x1f}; an odd length throws when it
     * reads the missing second digit.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for(int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte)((Character.digit(hexString.charAt(i),16) << 4) + Character.digit(hexString.charAt(i + 1),16));
        }
        return bytes;
    }

	/**
	 * Copies the shorter of the two lengths, so it truncates or zero-extends. PacketBuilder uses
	 * it both to grow its buffer and to trim a finished packet.
	 */
	public static byte[] resizeArray(byte[] oldArray, int newSize) {
        byte[] newArray = new byte[newSize];
        System.arraycopy(oldArray,0,newArray,0,Math.min(oldArray.length,newSize));
        return newArray;
    }
}
