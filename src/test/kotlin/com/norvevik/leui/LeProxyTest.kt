/*
 * Checks that LeProxy, bound to a BleService, carries connect, notification set-up, writes, reads,
 * MTU, PHY and RSSI calls to the peripheral. It also checks that each resulting callback reaches
 * each listener exactly once. Recorders a and b log the callbacks as strings. The listener that
 * removes itself on connect shows that such a removal costs the others nothing.
 */
package com.norvevik.leui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import com.ixreno.ble.BleCallBack
import com.ixreno.ble.constants.BleUUIDS
import com.ixreno.ble.oad.OADProxy
import com.ixreno.gatt.GattAttributes
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralGatt::class])
class LeProxyTest {
    @After fun tearDown() = Host.stopServices()

    @Test
    fun proxyReachesThePeripheralAndItsEventsReachEachListenerOnce() {
        Host.phone()
        val service = Host.proxy()
        val peripheral = Peripheral(oad = true)
        val proxy = LeProxy.getInstance()
        val a = Recorder()
        val b = Recorder()
        proxy.addCallback(object : BleCallBack { // a screen that leaves once connected
            override fun onConnected(address: String) = proxy.removeCallback(this)
        })
        proxy.addCallback(a)
        proxy.addCallback(b)
        // Adding a a second time must not make it hear events twice, as the equal expected lists
        // for a and b show.
        proxy.addCallback(a)
        assertFalse(proxy.isConnected(peripheral.address))
        assertTrue(proxy.connect(peripheral.address))
        Host.link(service, peripheral)
        assertTrue(proxy.isConnected(peripheral.address))

        fun cccd(s: java.util.UUID, c: java.util.UUID) =
            peripheral.characteristic(s, c).getDescriptor(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG).value
        // With no UUIDs given, notification is enabled on CHARACTERS[1] of PRIMARY_SERVICE.
        proxy.enableNotification(peripheral.address)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1]))
        proxy.enableNotification(peripheral.address, OADProxy.OAD_SERVICE.toString(), OADProxy.IMAGE_BLOCK.toString())
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(OADProxy.OAD_SERVICE, OADProxy.IMAGE_BLOCK))

        // With no UUIDs given, send writes to CHARACTERS[0].
        proxy.send(peripheral.address, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), peripheral.written(BleUUIDS.CHARACTERS[0]).single())
        proxy.send(peripheral.address, byteArrayOf(4), BleUUIDS.PRIMARY_SERVICE.toString(), BleUUIDS.CHARACTERS[2].toString())
        assertArrayEquals(byteArrayOf(4), peripheral.written(BleUUIDS.CHARACTERS[2]).single())
        proxy.read(peripheral.address, GattAttributes.Device_Information.toString(), GattAttributes.Model_Number.toString())
        // The read result arrives later, so the test waits for the model number before going on.
        Host.await { "read:PROBE-1" in a.events }
        proxy.requestMtu(peripheral.address, 247)
        peripheral.notify(BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1], byteArrayOf(0x0A, 0x0B))
        service.readPhy(peripheral.address)
        service.setPreferredPhy(peripheral.address, BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_2M, 0)
        // Starts repeated RSSI reads until they are stopped; RSSI entries are filtered out below,
        // since their count depends on timing.
        service.startReadRssi(peripheral.address, 20)
        Host.await { "rssi:-55" in a.events && "rssi:-55" in b.events }
        service.stopReadRssi(peripheral.address)

        // There are two cccd entries, one for each enableNotification, and every callback appears
        // in call order.
        val expected = listOf("connected", "discovered", "cccd:0100", "cccd:0100", "write:010203", "write:04", "read:PROBE-1",
            "mtu:247", "changed:0A0B", "phyRead:1:1", "phyUpdate:2:2")
        assertEquals(expected, a.events.filterNot { it.startsWith("rssi") })
        assertEquals(expected, b.events.filterNot { it.startsWith("rssi") })

        proxy.removeCallback(a)
        peripheral.notify(BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1], byteArrayOf(0x0C))
        // After its removal a hears nothing more, while b still gets the notification.
        assertFalse("changed:0C" in a.events)
        assertEquals("changed:0C", b.events.last())
        proxy.removeCallback(b)
    }
}
