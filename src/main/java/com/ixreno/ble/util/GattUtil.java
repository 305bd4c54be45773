/*
 * Looks up a characteristic by service UUID and characteristic UUID, folding any missing step into
 * null so callers test one value, as OADProxy.prepare does.
 */
package com.ixreno.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public final class GattUtil {
	private GattUtil() {}

	/** @return the characteristic, or null when the gatt, the service or the characteristic is missing */
	public static BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid) {
		if (gatt == null || serviceUuid == null || charUuid == null) {
			return null;
		}
		// getService gives null when the discovered services lack that UUID.
		BluetoothGattService service = gatt.getService(serviceUuid);
		return service == null ? null : service.getCharacteristic(charUuid);
	}
}
