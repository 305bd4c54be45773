/*
 * Sets up the Android side that the tests need and drives its clock. phone must come before
 * service or proxy, so the feature, the adapter and the permissions exist when a service starts.
 * Every created service is kept until stopServices, which each test's teardown calls. idle moves
 * the main looper's virtual clock, while await waits in real time for work done off the main
 * thread.
 */
package com.norvevik.leui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixreno.ble.BleService
import com.ixreno.ble.scan.LeScanner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** What Android does for the app here: the phone's Bluetooth, BleService's start and binding, the main looper. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds every controller made by service(), so stopServices can destroy them all.
     */
    private val services = ArrayList<ServiceController<BleService>>()

    /** A phone with BLE, Bluetooth on and (when granted) the scan permissions; no scan left from a test before. */
    fun phone(granted: Boolean = true) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Sets LeScanner's static mLeScanner to null by reflection, so a scanner made in an
        // earlier test is not reused.
        LeScanner::class.java.getDeclaredField("mLeScanner").apply { isAccessible = true }.set(null, null)
    }

    /** Creates BleService as Android would, and hands its binder to whoever binds it. */
    fun service(): BleService {
        val intent = Intent(app, BleService::class.java)
        val controller = Robolectric.buildService(BleService::class.java, intent).create()
        services += controller
        // Any bindService for BleService's component now receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BleService::class.java), controller.get().onBind(intent))
        return controller.get()
    }

    fun stopServices() {
        services.forEach { it.destroy() }
        services.clear()
    }

    /** LeProxy bound to a new BleService, as ScanActivity binds it. */
    fun proxy(): BleService {
        val service = service()
        // LeProxy is handed the binder directly, not through bindService.
        LeProxy.getInstance().setService(service.onBind(null))
        return service
    }

    /** The peripheral accepts the connection being made, and its services are discovered 600 ms later. */
    fun link(service: BleService, peripheral: Peripheral) {
        peripheral.accept(service)
        idle(600)
    }

    /**
     * Runs every main-looper task due within ms of virtual time; with 0, only the tasks already
     * due run.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits (on this thread) until the condition holds, e.g. for the GATT task thread. */
    fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            // Polls every 2 ms and fails with IllegalStateException "timed out" if the condition
            // stays false for five seconds.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(2)
        }
    }

    /** The rows that the list shows, laid out as on a screen. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its rows; only
        // the rows that fit are returned.
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
