/*
 * Turns each BleCallBack event into a short string and appends it to events, so a test can compare
 * what the app's BLE layer reported with an expected list. Byte values appear as unbroken hex, and
 * read values as text.
 */
package com.norvevik.leui

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.ixreno.api.DataUtil
import com.ixreno.ble.BleCallBack
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** A listener of the app's BLE events that writes each one down as text. */
class Recorder : BleCallBack {
    /**
     * Holds the events in arrival order in a thread-safe list, so the test thread can read it
     * while callbacks add to it.
     */
    val events = CopyOnWriteArrayList<String>()
    /**
     * Removes the spaces from DataUtil.byteArrayToHex's output, so a value compares as one
     * unbroken hex string.
     */
    private fun hex(v: ByteArray?) = DataUtil.byteArrayToHex(v).replace(" ", "")

    override fun onConnected(address: String) { events += "connected" }
    override fun onConnectTimeout(address: String) { events += "timeout" }
    override fun onConnectionError(address: String, error: Int, newState: Int) { events += "error:$error:$newState" }
    override fun onDisconnected(address: String) { events += "disconnected" }
    override fun onServicesDiscovered(address: String) { events += "discovered" }
    /**
     * The three onCharacteristicChanged overloads get different prefixes (data, changed2,
     * changed), so a test can tell which form the app called.
     */
    override fun onCharacteristicChanged(address: String, value: ByteArray) { events += "data:${hex(value)}" }
    override fun onCharacteristicChanged(address: String, c: BluetoothGattCharacteristic) { events += "changed2:${hex(c.value)}" }
    override fun onCharacteristicChanged(address: String, c: BluetoothGattCharacteristic, value: ByteArray?) { events += "changed:${hex(value)}" }
    /**
     * Reads are decoded as UTF-8 text, so expected values are plain strings such as a model
     * number, not hex.
     */
    override fun onCharacteristicRead(address: String, c: BluetoothGattCharacteristic, value: ByteArray?, status: Int) {
        events += "read:${String(value!!)}"
    }
    override fun onCharacteristicRead(address: String, c: BluetoothGattCharacteristic, status: Int) { events += "read2:${String(c.value)}" }
    override fun onCharacteristicWrite(address: String, c: BluetoothGattCharacteristic, status: Int) { events += "write:${hex(c.value)}" }
    /**
     * Register reads carry their regFlag in the prefix, e.g. reg1:<value>.
     */
    override fun onRegRead(address: String, value: String, regFlag: Int, status: Int) { events += "reg$regFlag:$value" }
    override fun onReadRemoteRssi(address: String, rssi: Int, status: Int) { events += "rssi:$rssi" }
    /**
     * Logs the descriptor's value after the write, which for a CCCD is the enable or disable
     * bytes.
     */
    override fun onDescriptorWrite(address: String, d: BluetoothGattDescriptor, status: Int) { events += "cccd:${hex(d.value)}" }
    override fun onNotifyStateRead(serviceUuid: UUID, characteristicUuid: UUID, enabled: Boolean) { events += "notify:$enabled" }
    override fun onMtuChanged(address: String, mtu: Int, status: Int) { events += "mtu:$mtu" }
    override fun onPhyRead(address: String, txPhy: Int, rxPhy: Int, status: Int) { events += "phyRead:$txPhy:$rxPhy" }
    override fun onPhyUpdate(address: String, txPhy: Int, rxPhy: Int, status: Int) { events += "phyUpdate:$txPhy:$rxPhy" }
}
