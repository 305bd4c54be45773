package com.ixreno.api;

import java.util.Locale;

/**
 * Stand-in for the maker's com.ixreno.api.DataUtil (not served by any registry): hex text to and
 * from bytes, written from what this app calls.
 */
public final class DataUtil {
	private DataUtil() {}

	/** "01 A2 FF" for {0x01, 0xA2, 0xFF}; "" for null or empty. */
	public static String byteArrayToHex(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (byte b : data) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format(Locale.ROOT, "%02X", b));
		}
		return sb.toString();
	}

	/** "01a2FF" to {0x01, 0xA2, 0xFF}. @throws IllegalArgumentException on null, odd length or a non-hex digit */
	public static byte[] hexToByteArray(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			throw new IllegalArgumentException("not a hex string: " + hex);
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex string: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** Like hexToByteArray, last byte first: "012c" gives {0x2C, 0x01}. */
	public static byte[] hexToReversedByteArray(String hex) {
		byte[] data = hexToByteArray(hex);
		for (int i = 0, j = data.length - 1; i < j; i++, j--) {
			byte t = data[i];
			data[i] = data[j];
			data[j] = t;
		}
		return data;
	}
}
