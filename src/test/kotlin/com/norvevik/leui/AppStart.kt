/*
 * Runs the app once under Robolectric and prints MainActivity's scan list to standard output. Host
 * supplies the phone and the bound service before the activity is built, so the activity's binding
 * and scan find them.
 */
package com.norvevik.leui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start here, not a test (surefire runs it only when named: see README). Robolectric is
 * the Android host: BleService is created and bound as Android would, Bluetooth is on, the
 * permissions are granted and one stand-in peripheral advertises; MainActivity comes up, scans,
 * and what its list shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralGatt::class])
class AppStart {
    @Test
    fun start() {
        Host.phone()
        Host.service()
        // The address and name can be set as system properties; otherwise the defaults apply.
        Peripheral(address = System.getProperty("peripheral.address", "C0:FF:EE:00:00:01"),
            name = System.getProperty("peripheral.name", "LE-Probe")).advertise()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper lets the scan's results reach the list.
        Host.idle()
        println("${activity.javaClass.simpleName} scan list:")
        for (row in Host.rows(activity.findViewById<RecyclerView>(R.id.deviceListView))) {
            val text = listOf(R.id.device_name, R.id.device_address, R.id.device_rssi_txt, R.id.service_count)
                .joinToString(" | ") { row.findViewById<TextView>(it).text }
            println("  $text")
        }
        // Destroys the service, so nothing from this run outlives it.
        Host.stopServices()
    }
}
