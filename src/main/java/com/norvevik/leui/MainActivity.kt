/*
 * Reuses ScanActivity's scan list and opens DeviceActivity for whichever device is tapped.
 */
package com.norvevik.leui

import com.norvevik.leui.entity.LEDevice

/** The launcher: the scan list, opening the tapped device. */
class MainActivity : ScanActivity() {

    override fun onDeviceClick(device: LEDevice) {
        startDeviceActivity(device, DeviceActivity::class.java)
    }
}
