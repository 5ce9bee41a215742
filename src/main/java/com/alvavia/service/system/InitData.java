package com.alvavia.service.system;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The SSH identity of the server: its private and public key and the fingerprint of the key.
 */
public class InitData {

	public byte[] prvKey;

	public byte[] pubKey;

	public String keyFP;

	/**
	 * Reads the identity written by {@link #save(InitData, OutputStream)}.
	 */
	public static InitData fromBytes(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		InitData res = new InitData();
		res.prvKey = readBytes(in);
		res.pubKey = readBytes(in);
		res.keyFP = in.readUTF();
		return res;
	}

	/**
	 * Writes the identity to the given stream and closes it.
	 */
	public static void save(InitData data, OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		try {
			writeBytes(out, data.prvKey);
			writeBytes(out, data.pubKey);
			out.writeUTF(data.keyFP);
		} finally {
			out.close();
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}
}
