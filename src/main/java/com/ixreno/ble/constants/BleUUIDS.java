/*
 * Holds the UUIDs through which BleService and the test address the module; the index into
 * CHARACTERS picks a role, so the order must not change.
 */
package com.ixreno.ble.constants;

import java.util.UUID;

/** The module's primary service and its characteristics. */
public final class BleUUIDS {
	private BleUUIDS() {}

	public static final UUID PRIMARY_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	/**
	 * 0: data out (written), 1: data in (notified), 2: register value (written),
	 * 3: register read-back (read), 4: register select (written).
	 */
	public static final UUID[] CHARACTERS = {
			UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
			UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
			UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"),
			UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"),
			UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb"),
	};

	/**
	 * The standard client configuration descriptor; the test reads 0100, 0000 and 0200 from it for
	 * notify on, notify off and indicate.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
