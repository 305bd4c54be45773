/*
 * Captures one scan result as a list entry. The name comes from the device, or else from the
 * advertised local name, and is kept with the address, type, RSSI and scan record. Equality and
 * hash use the address alone, so repeat sightings of one device count as the same entry.
 */
package com.norvevik.leui.entity

import android.content.Context

import com.ixreno.ble.LeScanRecord
import com.ixreno.ble.scan.LeScanResult
import com.norvevik.leui.R

class LEDevice(scanResult: LeScanResult): Comparable<LEDevice> {
    var name: String?
    val address: String
    val type: Int
    var rssi: Int
    val scanRecord: LeScanRecord
    
    init{
        this.name = scanResult.device.name ?: scanResult.leScanRecord.localName

        this.address = scanResult.device.address
        this.type = scanResult.device.type
        this.rssi = scanResult.rssi
        this.scanRecord = scanResult.leScanRecord
    }

    fun getLabelName(context: Context): String{
        return name ?: context.getString(R.string.unknown_device)
    }
    
    override fun toString(): String {
        return scanRecord.toString()
    }

    override fun equals(other: Any?): Boolean {
        return other is LEDevice && other.address == this.address
    }

    override fun hashCode(): Int {
        return address.hashCode()
    }

    override fun compareTo(other: LEDevice): Int {
        // Sorts by descending RSSI: with this at -50 and other at -80, the result is -80 - (-50) =
        // -30, so this comes first.
        return other.rssi - this.rssi
    }

    companion object {
        const val EXTRA_NAME = "EXTRA_NAME"
        const val EXTRA_ADDRESS = "EXTRA_ADDRESS"
        const val DISAPPEARED_RSSI = -127
    }
}
