/*
 * Fills the register select table once, at class load; the test checks that selecting register 16
 * writes REG[16], hex 10.
 */
package com.ixreno.ble.constants;

/** The bytes written to the register select characteristic (BleUUIDS.CHARACTERS[4]) for each regFlag. */
public final class BleRegConstants {
	private BleRegConstants() {}

	/** Registers 0..41; register n is selected by the single byte n. */
	public static final byte[][] REG = new byte[42][];

	static {
		for (int n = 0; n < REG.length; n++) {
			REG[n] = new byte[] {(byte) n};
		}
	}
}
