package com.ixreno.api;

/**
 * Stand-in for the maker's com.ixreno.api.EncodeUtil. The maker's message cipher is not to be had;
 * this is a plain reversible encoding of its own: each byte is XORed with a key that moves on
 * with its position, so decodeMessage(encodeMessage(x)) equals x.
 */
public class EncodeUtil {
	private static final int KEY = 0x5A;

	public byte[] encodeMessage(byte[] data) {
		return xor(data);
	}

	public byte[] decodeMessage(byte[] data) {
		return xor(data);
	}

	private static byte[] xor(byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ (KEY + i));
		}
		return out;
	}
}
