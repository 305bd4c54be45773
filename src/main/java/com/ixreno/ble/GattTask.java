/*
 * Holds one queued request as fields fixed at construction: the GATT to call, the characteristic,
 * and whether to read it or write value to it. GattTaskHandler copies value into the
 * characteristic only when the task runs.
 */
package com.ixreno.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** One GATT request waiting in the {@link GattTaskHandler} queue. */
class GattTask {

	enum Type { read, write }

	final BluetoothGatt gatt;
	final BluetoothGattCharacteristic characteristic;
	final Type type;
	/** The bytes a write sends; null for a read. */
	final byte[] value;

	GattTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Type type) {
		this(gatt, characteristic, type, null);
	}

	GattTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Type type, byte[] value) {
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.type = type;
		this.value = value;
	}
}
