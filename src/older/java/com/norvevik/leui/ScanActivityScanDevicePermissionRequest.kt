/*
 * Holds ScanActivity weakly while a location rationale is shown; proceeding repeats the system
 * request, cancelling reports denial, and both do nothing once the activity is gone.
 */
package com.norvevik.leui

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class ScanActivityScanDevicePermissionRequest(target: ScanActivity) : PermissionRequest {
  private val weakTarget: WeakReference<ScanActivity> = WeakReference(target)

  override fun proceed() {
    val target = weakTarget.get() ?: return
    ActivityCompat.requestPermissions(target, PERMISSION_SCANDEVICE, REQUEST_SCANDEVICE)
  }

  override fun cancel() {
    val target = weakTarget.get() ?: return
    target.onLocationDenied()
  }
}
