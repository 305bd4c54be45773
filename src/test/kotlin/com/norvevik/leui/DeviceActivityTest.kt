/*
 * Drives DeviceActivity through the life of a connection and checks the AnimTips banner and the
 * Connect and Disconnect menu items. setUp opens the screen for one peripheral with LeProxy bound.
 * Opening the screen starts a connect, so each test begins with the banner showing "connecting".
 * Time moves with Host.idle on the main looper; the banner's first child is its text and the
 * second its spinner.
 */
package com.norvevik.leui

import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import com.ixreno.ble.BleService
import com.norvevik.leui.widget.AnimTips
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralGatt::class])
class DeviceActivityTest {
    private lateinit var service: BleService
    private lateinit var peripheral: Peripheral
    private lateinit var controller: ActivityController<DeviceActivity>
    /**
     * These getters look the views up again on each read, so they reflect the screen after every
     * idle.
     */
    private val activity get() = controller.get()
    private val tips get() = activity.findViewById<AnimTips>(R.id.animTipsView)!!
    private val tipsText get() = (tips.getChildAt(0) as TextView).text.toString()
    private val spinner get() = tips.getChildAt(1).visibility == View.VISIBLE

    @Before
    fun setUp() {
        Host.phone()
        service = Host.proxy()
        peripheral = Peripheral()
        controller = Robolectric.buildActivity(DeviceActivity::class.java, Intent(Host.app, DeviceActivity::class.java)
            .putExtra("EXTRA_NAME", peripheral.name).putExtra("EXTRA_ADDRESS", peripheral.address)).setup()
        // Lets what entering the screen posted run before any test starts.
        Host.idle(500)
    }

    @After fun tearDown() = Host.stopServices()

    /** Connect and Disconnect as the menu shows them now. */
    private fun menu(): Pair<Boolean, Boolean> {
        // A new menu is built on each call, so the visibility reflects the activity's state now,
        // not a menu made earlier.
        val menu = MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        return menu.findItem(R.id.menu_connect).isVisible to menu.findItem(R.id.menu_disconnect).isVisible
    }

    @Test
    fun enteringConnectsShowsConnectingThenHidesTheBannerOnDiscovery() {
        assertEquals(peripheral.name, activity.supportActionBar!!.title)
        assertEquals(peripheral.address, activity.supportActionBar!!.subtitle)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frameContent) as DeviceFragment
        assertEquals(peripheral.address, fragment.requireArguments().getString("EXTRA_ADDRESS"))
        assertEquals(peripheral.address, fragment.mAddress)
        assertEquals("connecting", tipsText)
        assertTrue(spinner)
        assertEquals(View.VISIBLE, tips.visibility)
        // Before a link, Connect shows and Disconnect is hidden.
        assertEquals(true to false, menu())

        peripheral.accept(service)
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.getConnectionState(peripheral.address))
        // Discovery comes 600 ms after accept: at 599 ms there are no services and at 600 there
        // are; 500 ms later the banner is gone and the menu has flipped.
        Host.idle(599)
        assertTrue(peripheral.gatt.services.isEmpty())
        Host.idle(1)
        assertTrue(peripheral.gatt.services.isNotEmpty())
        Host.idle(500)
        assertEquals(View.GONE, tips.visibility)
        assertEquals(false to true, menu())
    }

    @Test
    fun disconnectShowsDisconnectedAndTappingTheBannerConnectsAgain() {
        Host.link(service, peripheral)
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect)
        Host.idle(500)
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getConnectionState(peripheral.address))
        assertEquals("disconnected", tipsText)
        assertEquals(View.VISIBLE, tips.visibility)
        assertEquals(true to false, menu())

        tips.performClick()
        Host.await { service.getConnectionState(peripheral.address) == BluetoothProfile.STATE_CONNECTING }
        assertEquals("connecting", tipsText)
        // The retry opens a second BluetoothGatt on the device rather than reusing the first.
        assertEquals(2, shadowOf(peripheral.device).bluetoothGatts.size)
    }

    @Test
    fun theBannerSlidesShutAndADropWhileItDoesOpensItAgain() {
        val full = tips.height
        // With the choreographer paused, animation frames advance only as the clock is stepped, 16
        // ms per frame.
        ShadowChoreographer.setPaused(true)
        fun frames(ms: Int) = repeat(ms / 16) { Host.idle(16) } // a screen's frames as the clock goes
        Host.link(service, peripheral) // discovered: the banner slides shut
        frames(200)
        // After 12 frames, 192 ms, the banner is partly shut: its height is above 0 and below
        // full.
        assertTrue(tips.height in 1 until full)
        peripheral.drop()
        // The drop reverses the slide: 31 frames later the banner shows "disconnected" at full
        // height.
        frames(500)
        assertEquals("disconnected", tipsText)
        assertEquals(View.VISIBLE, tips.visibility)
        assertEquals(full, tips.height)
    }

    @Test
    fun aConnectTimeoutShowsItAndTappingTheBannerRetries() {
        service.setConnectTimeout(2500)
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect) // drops the attempt made on entering
        shadowOf(activity).clickMenuItem(R.id.menu_connect)
        Host.await { service.getConnectionState(peripheral.address) == BluetoothProfile.STATE_CONNECTING }
        // Waits in real time, 100 ms past the 2500 ms timeout, then idles the main looper so the
        // banner's update runs.
        Thread.sleep(2600)
        Host.idle()
        assertEquals("connect timeout", tipsText)
        // The timeout shows no spinner, unlike "connecting".
        assertTrue(!spinner)

        tips.performClick()
        Host.await { service.getConnectionState(peripheral.address) == BluetoothProfile.STATE_CONNECTING }
        assertEquals("connecting", tipsText)
    }

    @Test
    fun leavingTheScreenDisconnects() {
        Host.link(service, peripheral)
        // Pausing, stopping and destroying the screen must disconnect and close the GATT, with no
        // idle in between.
        controller.pause().stop().destroy()
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getConnectionState(peripheral.address))
        assertTrue(peripheral.shadowGatt.isClosed)
    }
}
