package com.ixreno.gatt;

import java.util.UUID;

/** Stand-in for the maker's com.ixreno.gatt.GattAttributes: the standard UUIDs this app names. */
public final class GattAttributes {
	private GattAttributes() {}

	private static UUID sig(int uuid16) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
	}

	public static final UUID Client_Characteristic_Configuration = sig(0x2902);

	public static final UUID Generic_Access = sig(0x1800);
	public static final UUID Device_Name = sig(0x2A00);

	public static final UUID Device_Information = sig(0x180A);
	public static final UUID Model_Number = sig(0x2A24);
	public static final UUID Serial_Number = sig(0x2A25);
	public static final UUID Firmware_Revision = sig(0x2A26);
	public static final UUID Hardware_Revision = sig(0x2A27);
	public static final UUID Software_Revision = sig(0x2A28);
	public static final UUID Manufacturer_Name = sig(0x2A29);

	/** TI's reset service and its characteristic. */
	public static final UUID TI_Reset_Service = UUID.fromString("f000ffd0-0451-4000-b000-000000000000");
	public static final UUID TI_Reset = UUID.fromString("f000ffd1-0451-4000-b000-000000000000");
}
