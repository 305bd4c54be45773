/*
 * Splits a raw advertisement into AD structures once, in the constructor. It keeps a
 * type-plus-data copy of each for toString and collects the local name and service UUIDs as it
 * goes. parse dispatches on the type byte, and addUuids turns packed UUIDs into java.util.UUID
 * values. A null array, a zero length or a length running past the end ends the walk, and the
 * getters return whatever was found.
 */
package com.ixreno.ble;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The parsed advertisement of a scanned device: a sequence of AD structures, each a length byte,
 * a type byte and (length - 1) data bytes, up to the zero length that pads the record.
 */
public class LeScanRecord {
	private static final int AD_UUID16_INCOMPLETE = 0x02;
	private static final int AD_UUID16_COMPLETE = 0x03;
	private static final int AD_UUID32_INCOMPLETE = 0x04;
	private static final int AD_UUID32_COMPLETE = 0x05;
	private static final int AD_UUID128_INCOMPLETE = 0x06;
	private static final int AD_UUID128_COMPLETE = 0x07;
	private static final int AD_NAME_SHORT = 0x08;
	private static final int AD_NAME_COMPLETE = 0x09;
	private static final String BASE_UUID = "-0000-1000-8000-00805F9B34FB";

	private final byte[] bytes;
	private final List<byte[]> structures = new ArrayList<>();
	private String localName;
	private List<UUID> serviceUuids;

	public LeScanRecord(byte[] bytes) {
		this.bytes = bytes;
		int i = 0;
		while (bytes != null && i < bytes.length) {
			int length = bytes[i] & 0xFF;
			// Example: at i = 5 in a 7-byte array, a length of 2 would need index 7, so parsing
			// ends there.
			if (length == 0 || i + length >= bytes.length) {
				break;
			}
			byte[] ad = new byte[length];
			// length counts the type byte too, so ad[0] is the type and the data follow it.
			System.arraycopy(bytes, i + 1, ad, 0, length);
			structures.add(ad);
			parse(ad[0] & 0xFF, ad);
			i += length + 1;
		}
	}

	private void parse(int type, byte[] ad) {
		switch (type) {
			case AD_NAME_COMPLETE:
				// A structure with only its type byte gives an empty name.
				localName = new String(ad, 1, ad.length - 1, StandardCharsets.UTF_8);
				break;
			case AD_NAME_SHORT:
				if (localName == null) {
					localName = new String(ad, 1, ad.length - 1, StandardCharsets.UTF_8);
				}
				break;
			case AD_UUID16_INCOMPLETE:
			case AD_UUID16_COMPLETE:
				addUuids(ad, 2);
				break;
			case AD_UUID32_INCOMPLETE:
			case AD_UUID32_COMPLETE:
				addUuids(ad, 4);
				break;
			case AD_UUID128_INCOMPLETE:
			case AD_UUID128_COMPLETE:
				addUuids(ad, 16);
				break;
			default:
				break;
		}
	}

	/** The UUIDs of an AD structure are little-endian, size bytes each. */
	private void addUuids(byte[] ad, int size) {
		if (serviceUuids == null) {
			serviceUuids = new ArrayList<>();
		}
		// Leftover bytes shorter than one UUID are skipped; a structure without a whole UUID still
		// leaves an empty, non-null list.
		for (int p = 1; p + size <= ad.length; p += size) {
			if (size == 16) {
				long msb = 0, lsb = 0;
				for (int k = 0; k < 8; k++) {
					lsb |= (ad[p + k] & 0xFFL) << (8 * k);
					msb |= (ad[p + 8 + k] & 0xFFL) << (8 * k);
				}
				serviceUuids.add(new UUID(msb, lsb));
			} else {
				long value = 0;
				for (int k = 0; k < size; k++) {
					value |= (ad[p + k] & 0xFFL) << (8 * k);
				}
				// Example: data 34 12 give 0x1234, formatted as 00001234 and completed with
				// BASE_UUID; a 32-bit value fills all eight digits.
				serviceUuids.add(UUID.fromString(String.format(Locale.ROOT, "%08X", value) + BASE_UUID));
			}
		}
	}

	/** The complete local name, else the shortened one, else null. */
	public String getLocalName() {
		return localName;
	}

	/** The advertised service UUIDs (16, 32 and 128 bit), null when none are advertised. */
	public List<UUID> getServiceUuids() {
		return serviceUuids;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** One line per AD structure: its type and data in hex, and the parsed name or UUIDs. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte[] ad : structures) {
			sb.append(String.format(Locale.ROOT, "type 0x%02X, length %d: ", ad[0], ad.length));
			for (int k = 1; k < ad.length; k++) {
				sb.append(String.format(Locale.ROOT, "%02X", ad[k]));
			}
			sb.append('\n');
		}
		if (localName != null) {
			sb.append("Local name: ").append(localName).append('\n');
		}
		if (serviceUuids != null) {
			sb.append("Service UUIDs: ").append(serviceUuids).append('\n');
		}
		// trim drops the last newline; a record without structures gives an empty string.
		return sb.toString().trim();
	}
}
