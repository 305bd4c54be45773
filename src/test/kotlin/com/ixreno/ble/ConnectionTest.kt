/*
 * Checks BleService's connection handling with peripherals served through the PeripheralGatt
 * shadow. It covers retrying or reporting a failed connect, the order in which connect refuses,
 * connect timeouts, listeners that remove themselves during a dispatch, and disconnecting before a
 * link is up. Each test gets a new service from Host with the Recorder registered, so events holds
 * every callback the service made, in order. Connection state is polled with Host.await rather
 * than read straight after connect, because the tests expect it to change off the test thread.
 */
package com.ixreno.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.BluetoothProfile.STATE_CONNECTING
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import com.norvevik.leui.Host
import com.norvevik.leui.Peripheral
import com.norvevik.leui.PeripheralGatt
import com.norvevik.leui.Recorder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralGatt::class])
class ConnectionTest {
    private lateinit var service: BleService
    private val events = Recorder()
    private val a = Peripheral(address = "0A:00:00:00:00:0A")
    private val b = Peripheral(address = "0B:00:00:00:00:0B")

    @Before
    fun setUp() {
        Host.phone()
        service = Host.service()
        service.initialize()
        service.addBleCallBack(events)
    }

    @After fun tearDown() = Host.stopServices()

    /**
     * Blocks until the address reports STATE_CONNECTING, and fails the test after Host.await's
     * five-second limit.
     */
    private fun connecting(p: Peripheral) = Host.await { service.getConnectionState(p.address) == STATE_CONNECTING }

    @Test
    fun status133RetriesAtOnceAndOtherStatusesReportAnErrorAndTheDisconnect() {
        assertTrue(service.connect(a.address, false))
        connecting(a)
        // Status 133 must not reach listeners: the service opens a second BluetoothGatt at once,
        // so the device now has two and events stays empty.
        a.fail(133)
        connecting(a)
        assertEquals(2, shadowOf(a.device).bluetoothGatts.size)
        assertTrue(events.events.isEmpty())

        // a is still connecting, and in queue mode a second connect would be refused, so queueing
        // is turned off before b is tried.
        service.setConnectInQueue(false)
        assertTrue(service.connect(b.address, false))
        connecting(b)
        // Any other status, here 8, is reported as a disconnect followed by "error:8:0", and b
        // ends up disconnected.
        b.fail(8)
        assertEquals(listOf("disconnected", "error:8:0"), events.events)
        assertEquals(STATE_DISCONNECTED, service.getConnectionState(b.address))
    }

    @Test
    fun connectRefusesInOrderInvalidAddressBluetoothOffCapQueueAndKnownState() {
        // Each refusal below is reached only after the earlier checks pass: address format,
        // adapter enabled, the queue, the known state of that address, then the connected cap.
        assertFalse(service.connect("not an address", false))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertFalse(service.connect(a.address, false))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

        assertTrue(service.connect(a.address, false))
        assertFalse(service.connect(b.address, false)) // queue mode: one connection at a time
        connecting(a)
        // With queue mode off, the next refusal can only come from a already being in
        // STATE_CONNECTING.
        service.setConnectInQueue(false)
        assertFalse(service.connect(a.address, false)) // already connecting
        a.accept(service)
        assertEquals(listOf("connected"), events.events)
        assertFalse(service.connect(a.address, false)) // already connected
        // With a connected, a cap of 1 is already reached; raising it to 2 lets b through.
        service.setMaxConnectedNumber(1)
        assertFalse(service.connect(b.address, false)) // cap reached
        service.setMaxConnectedNumber(2)
        assertTrue(service.connect(b.address, false))
    }

    @Test
    fun aTimeoutIsReportedUnlessAutoConnectRetries() {
        // With a 100 ms timeout and autoConnect false, the expiry reports "timeout", leaves a
        // disconnected and closes its GATT.
        service.mConnectTimeout = 100
        service.connect(a.address, false)
        Host.await { "timeout" in events.events }
        assertEquals(STATE_DISCONNECTED, service.getConnectionState(a.address))
        assertTrue(a.shadowGatt.isClosed)

        // With autoConnect true, the expiry opens a new GATT instead of reporting, so events still
        // holds only a's timeout; disconnectAll ends the retries before teardown.
        service.connect(b.address, true)
        Host.await { shadowOf(b.device).bluetoothGatts.size >= 2 }
        assertEquals(listOf("timeout"), events.events)
        service.disconnectAll()
    }

    @Test
    fun aConnectMadeWhileTheTimeoutIsReportedGetsATimeoutOfItsOwn() {
        service.mConnectTimeout = 100
        service.addBleCallBack(object : BleCallBack {
            override fun onConnectTimeout(address: String) {
                // events holds one entry at the first report and two at the retry's own, so only
                // the first report starts a retry; the count relies on the Recorder from setUp
                // being called before this listener.
                if (events.events.size > 1) return
                service.connect(address, false) // a retry made on the report
                connecting(a)
            }
        })
        service.connect(a.address, false)
        Host.await { events.events.size == 2 }
        assertEquals(listOf("timeout", "timeout"), events.events)
    }

    @Test
    fun aListenerThatLeavesOnAnEventCostsTheNextOneNothing() {
        val next = Recorder()
        service.addBleCallBack(object : BleCallBack {
            // Removes itself during the onConnected dispatch; next must still get "connected", so
            // a removal mid-dispatch must not make the following listener be skipped.
            override fun onConnected(address: String) = service.removeBleCallBack(this)
        })
        service.addBleCallBack(next)
        service.connect(a.address, false)
        a.accept(service)
        assertEquals(listOf("connected"), next.events)
    }

    @Test
    fun disconnectWhileNotConnectedReleasesTheGattAndTheQueue() {
        service.connect(a.address, false)
        connecting(a)
        // Called while a is only connecting: the GATT must still be closed and the state reset,
        // although no link was made.
        service.disconnect(a.address)
        assertTrue(a.shadowGatt.isClosed)
        assertEquals(STATE_DISCONNECTED, service.getConnectionState(a.address))
        // Queue mode is still on, so this succeeding shows that the disconnect released a's place
        // in the queue.
        assertTrue(service.connect(b.address, false))
        connecting(b)
        b.accept(service)
        assertEquals(STATE_CONNECTED, service.getConnectionState(b.address))
    }
}
