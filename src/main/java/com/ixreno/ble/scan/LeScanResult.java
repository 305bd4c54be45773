/*
 * Bundles one scan hit: the device and RSSI as given, and the advertisement bytes parsed into a
 * LeScanRecord once, in the constructor, so every getter returns a stored value. Null bytes give a
 * record with no name or UUIDs.
 */
package com.ixreno.ble.scan;

import android.bluetooth.BluetoothDevice;

import com.ixreno.ble.LeScanRecord;

/** One advertisement seen by {@link LeScanner}. */
public class LeScanResult {
    private final BluetoothDevice device;
    private final int rssi;
    private final LeScanRecord leScanRecord;

    public LeScanResult(BluetoothDevice device, int rssi, byte[] scanRecordBytes) {
        this.device = device;
        this.rssi = rssi;
        this.leScanRecord = new LeScanRecord(scanRecordBytes);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public LeScanRecord getLeScanRecord() {
        return leScanRecord;
    }
}
