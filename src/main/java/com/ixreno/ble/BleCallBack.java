/*
 * Event interface of BleService: a caller hands an implementation to addBleCallBack and takes it
 * back with removeBleCallBack, as OADProxy does. Each method carries the address of the device
 * concerned, so one listener can follow several links at once. Only onNotifyStateRead has no
 * address; it names the service and characteristic instead.
 */
package com.ixreno.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Receives the events of {@link BleService}. Every method does nothing by default, so a caller
 * overrides only the events it needs.
 */
public interface BleCallBack {

	default void onConnected(String address) {}

	default void onConnectTimeout(String address) {}

	default void onConnectionError(String address, int error, int newState) {}

	default void onDisconnected(String address) {}

	default void onServicesDiscovered(String address) {}

	default void onServicesUndiscovered(String address, int status) {}

	/** Data notified on BleUUIDS.CHARACTERS[1], decoded when decoding is on. */
	default void onCharacteristicChanged(String address, byte[] value) {}

	/**
	 * OADProxy overrides this form and takes the value from characteristic.getValue, needing the
	 * first two bytes of an image block notification.
	 */
	default void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {}

	default void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic, byte[] value) {}

	default void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) {}

	default void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, byte[] value, int status) {}

	default void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {}

	/** The decoded value of the register selected by the last readReg. */
	default void onRegRead(String address, String value, int regFlag, int status) {}

	/**
	 * Reported once per poll while BleService's RSSI reading runs for that device.
	 */
	default void onReadRemoteRssi(String address, int rssi, int status) {}

	default void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {}

	default void onDescriptorRead(String address, BluetoothGattDescriptor descriptor, int status) {}

	/**
	 * enabled is true only for the notification value in the client configuration descriptor; the
	 * test reads false once indications are turned on.
	 */
	default void onNotifyStateRead(UUID serviceUuid, UUID characteristicUuid, boolean enabled) {}

	default void onMtuChanged(String address, int mtu, int status) {}

	default void onPhyUpdate(String address, int txPhy, int rxPhy, int status) {}

	default void onPhyRead(String address, int txPhy, int rxPhy, int status) {}

	default void onConnectionUpdated(String address, int interval, int latency, int timeout, int status) {}
}
