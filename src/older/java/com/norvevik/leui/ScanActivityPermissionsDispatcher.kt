/*
 * Runs ScanActivity's device scan only once both location permissions are granted, and asks for
 * them first when they are missing; the system's answer comes back through
 * onRequestPermissionsResult, matched by request code.
 */
@file:JvmName("ScanActivityPermissionsDispatcher")

package com.norvevik.leui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

internal val PERMISSION_SCANDEVICE: Array<String> = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

internal const val REQUEST_SCANDEVICE: Int = 0

fun ScanActivity.scanDeviceWithPermissionCheck() {
  if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SCANDEVICE)) {
    scanDevice()
  } else {
    // When a rationale is due, the request object lets the rationale UI either proceed with the
    // request or cancel it.
    if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SCANDEVICE)) {
      showRationaleForLocation(ScanActivityScanDevicePermissionRequest(this))
    } else {
      ActivityCompat.requestPermissions(this, PERMISSION_SCANDEVICE, REQUEST_SCANDEVICE)
    }
  }
}

fun ScanActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
  when (requestCode) {
    REQUEST_SCANDEVICE -> {
      if (PermissionUtils.verifyPermissions(*grantResults)) {
        scanDevice()
      } else {
        // After a denial, no rationale means further requests will not be shown, so the
        // never-ask-again handler runs.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SCANDEVICE)) {
          onLocationNeverAskAgain()
        } else {
          onLocationDenied()
        }
      }
    }
    else -> {
    }
  }
}
