/*
 * Each call builds a new OADProxy, which registers on the service at once, so release each one
 * after use.
 */
package com.ixreno.ble.oad;

import com.ixreno.ble.BleService;

public final class OADManager {
	private OADManager() {}

	/** @param service the bound service; with null, every prepare reports NOT_CONNECTED */
	public static OADProxy getOADProxy(BleService service, OADListener listener, OADType type) {
		return new OADProxy(service, listener);
	}
}
