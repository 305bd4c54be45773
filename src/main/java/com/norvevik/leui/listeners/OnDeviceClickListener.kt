/*
 * Single-method callback interface that passes an LEDevice to its implementer.
 */
package com.norvevik.leui.listeners

import com.norvevik.leui.entity.LEDevice

interface OnDeviceClickListener {

    fun onDeviceClick(device: LEDevice)
}
