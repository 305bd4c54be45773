/*
 * An end-to-end check of the launcher. With the phone and service prepared and one peripheral
 * already advertising, MainActivity shows a single row with its name and address. Tapping the row
 * starts DeviceActivity with the name and address in EXTRA_NAME and EXTRA_ADDRESS.
 */
package com.norvevik.leui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralGatt::class])
class StartTest {
    @After fun tearDown() = Host.stopServices()

    @Test
    fun launcherListsTheAdvertisingPeripheralAndOpensTheTappedRow() {
        Host.phone()
        Host.service()
        val peripheral = Peripheral()
        // Advertised before the activity exists. The scanner keeps the result, so the scan the
        // screen starts during setup still hears it.
        peripheral.advertise()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()

        val rows = Host.rows(activity.findViewById<RecyclerView>(R.id.deviceListView))
        assertEquals(1, rows.size)
        assertEquals("LE-Probe", rows[0].findViewById<TextView>(R.id.device_name).text)
        assertEquals(peripheral.address, rows[0].findViewById<TextView>(R.id.device_address).text)

        rows[0].performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DeviceActivity::class.java.name, started.component!!.className)
        assertEquals("LE-Probe", started.getStringExtra("EXTRA_NAME"))
        assertEquals(peripheral.address, started.getStringExtra("EXTRA_ADDRESS"))
    }
}
