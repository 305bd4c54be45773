/*
 * Runs BleService under Robolectric against simulated devices. Host sets up the phone and starts
 * the service, and each Peripheral plays a device whose GATT the PeripheralGatt shadow serves.
 * Recorder, added as a BleCallBack, logs events as short strings such as "write:0102", and tests
 * compare these as lists. Every test starts from an initialized service with a 100 ms connect
 * timeout. The queue, RSSI reading and auto-connect run on other threads, so tests wait with
 * Host.await or fixed sleeps, and those times matter.
 */
package com.ixreno.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.BluetoothProfile.STATE_CONNECTING
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.content.Intent
import android.content.pm.PackageManager
import com.ixreno.api.DataUtil
import com.ixreno.api.EncodeUtil
import com.ixreno.ble.constants.BleRegConstants
import com.ixreno.ble.constants.BleUUIDS
import com.ixreno.ble.constants.DeviceInfo
import com.ixreno.ble.oad.OADProxy
import com.norvevik.leui.Host
import com.norvevik.leui.Peripheral
import com.norvevik.leui.PeripheralGatt
import com.norvevik.leui.Recorder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeripheralGatt::class])
class BleServiceTest {
    private lateinit var service: BleService
    private val events = Recorder()
    private val p = Peripheral(oad = true)
    private val address get() = p.address
    /**
     * Strips the spaces from DataUtil's hex so it matches the logged form; for example, "01 02"
     * becomes "0102".
     */
    private fun hex(v: ByteArray) = DataUtil.byteArrayToHex(v).replace(" ", "")

    @Before
    fun setUp() {
        Host.phone()
        service = Host.service()
        assertEquals(BleService.INIT_SUCCESS, service.initialize())
        service.addBleCallBack(events)
        // Written directly: setConnectTimeout refuses 2000 in the auto-connect test, and a short
        // timeout keeps failed connects quick.
        service.mConnectTimeout = 100
    }

    @After fun tearDown() = Host.stopServices()

    /**
     * Connects p, lets Host complete the link, then clears the events of connecting so a test sees
     * only its own.
     */
    private fun linked() {
        service.connect(address, false)
        Host.link(service, p)
        events.events.clear()
    }

    @Test
    fun initializeReturnsEachCode() {
        // Each step takes one more capability away, yet only the newest failure is reported. So
        // initialize checks the LE feature first, then adapter support, then whether the adapter
        // is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals(BleService.INIT_BLUETOOTH_DISABLED, service.initialize())
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(BleService.INIT_BLUETOOTH_NOT_SUPPORTED, service.initialize())
        shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        assertEquals(BleService.INIT_BLE_NOT_SUPPORTED, service.initialize())
    }

    @Test
    fun theQueueRunsTasksInOrderOneAtATimeOnceTheGattIsFree() {
        linked()
        service.mBusy = true // a request is still out
        assertTrue(service.queueSend(address, "0102", false))
        // true asks for encoding, so the logged write is EncodeUtil's encoding of 03.
        assertTrue(service.queueSend(address, byteArrayOf(3), true))
        val gatt = service.getBluetoothGatt(address)
        service.queueSend(gatt, gatt.getService(BleUUIDS.PRIMARY_SERVICE).getCharacteristic(BleUUIDS.CHARACTERS[2]), "0A", false)
        // not readable: the read fails to start, frees the GATT, and the queue goes on
        assertTrue(service.read(gatt, gatt.getService(OADProxy.OAD_SERVICE).getCharacteristic(OADProxy.IMAGE_IDENTIFY)))
        DeviceInfo.values().forEach { assertTrue(service.readDeviceInfo(address, it)) }
        // Nothing may run while mBusy stays true; the handler thread only polls, which the empty
        // log then checks.
        Thread.sleep(50)
        assertTrue(events.events.isEmpty())

        service.mBusy = false
        // 3 writes plus 7 device-info reads make 10 events; the identify read never started, so it
        // adds none.
        Host.await { events.events.size == 10 }
        assertEquals(listOf("write:0102", "write:" + hex(EncodeUtil().encodeMessage(byteArrayOf(3))), "write:0A",
            "read2:PROBE-1", "read2:SN0001", "read2:1.2", "read2:A", "read2:3.4", "read2:Probe Works", "read2:LE-Probe"),
            events.events)
        assertFalse(service.isBusy)
    }

    @Test
    fun theQueueThreadsEndIsBroadcastAndTheServiceDropsIt() {
        // Reads the service's handler field by reflection, so the field itself can be checked
        // after the thread ends.
        val field = BleService::class.java.getDeclaredField("mGattTaskHandler").apply { isAccessible = true }
        val handler = field.get(service) as GattTaskHandler
        handler.cancel()
        // The cancelled flag is tested first, so a task with a null gatt and characteristic is
        // refused untouched.
        assertFalse(handler.queueTask(GattTask(null, null, GattTask.Type.read)))
        // join waits for the thread to send ACTION_CANCELED; idle then runs the main looper, so
        // the service receives the local broadcast and drops its handler.
        handler.join(2000)
        Host.idle()
        assertNull(field.get(service))
    }

    @Test
    fun registersAreSelectedWrittenAndReadBackAsTheirKindSays() {
        linked()
        // Value width follows the register: 300 (0x012C) goes to register 16 as 2C01 and to
        // register 2 as the single byte 2C, while 0x12345678 goes to 38 as 78563412.
        service.setReg(address, 16, 300)
        service.setReg(address, 2, 300)
        service.setReg(address, 38, 0x12345678)
        // Three registers, each a select write followed by a value write, make 6 writes.
        Host.await { p.writes.size == 6 }
        assertEquals(listOf("10", "2C01", "02", "2C", "26", "78563412"), p.writes.map { hex(it.second) })
        assertArrayEquals(BleRegConstants.REG[16], p.written(BleUUIDS.CHARACTERS[4])[0])

        // Register 3 holds the name and register 41 the manufacturer string; only the last writes,
        // Probe-2 and MFR, are expected back.
        service.setSlaverName(address, "")
        service.setSlaverName(address, "x".repeat(21))
        service.setAdvMfr(address, "y".repeat(21))
        service.setSlaverName(address, "Probe-2")
        service.setAdvMfr(address, "MFR")
        // These are preset values for registers the test never writes: register 5 reads back as
        // its bytes reversed and joined by colons, and register 34's bytes 20 01 read back as 1.2.
        p.registers[5] = byteArrayOf(0x66, 0x55, 0x44, 0x33, 0x22, 0x11)
        p.registers[19] = byteArrayOf(56, 34, 12, 0, 14, 0xEA.toByte(), 0x07) // 12:34:56, Jan 15, 2026
        p.registers[34] = byteArrayOf(0x20, 0x01)
        // Reads go one at a time and each waits for its event, so every result lands under the
        // register just selected.
        for (reg in listOf(16, 2, 38, 3, 41, 5, 19, 34)) {
            service.readReg(address, reg)
            Host.await { events.events.any { it.startsWith("reg$reg:") } }
        }
        val regs = events.events.filter { it.startsWith("reg") }
        // Register 19 comes back as the epoch milliseconds of a local time, so the expected value
        // is parsed in the default time zone and the test holds in any zone.
        val time = java.text.SimpleDateFormat("yyyyMMddHHmmss").apply { timeZone = TimeZone.getDefault() }.parse("20260115123456")!!.time
        assertEquals(listOf("reg16:300", "reg2:44", "reg38:12345678", "reg3:Probe-2", "reg41:MFR", "reg5:11:22:33:44:55:66",
            "reg19:$time", "reg34:1.2"), regs)
    }

    @Test
    fun sendEncodesWhenAskedAndNotificationsAreDecodedUnlessTurnedOff() {
        linked()
        assertTrue(service.send(address, "A1B2", true))
        assertArrayEquals(EncodeUtil().encodeMessage(byteArrayOf(0xA1.toByte(), 0xB2.toByte())), p.written(BleUUIDS.CHARACTERS[0]).last())
        // An empty payload is refused, so only the encoded A1B2 write is logged.
        assertFalse(service.send(address, ByteArray(0), false))

        // Decoding is on at first, so the encoded 01 02 is logged as data:0102; after
        // setDecode(false), the raw 05 passes through unchanged.
        p.notify(BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1], EncodeUtil().encodeMessage(byteArrayOf(1, 2)))
        service.setDecode(false)
        p.notify(BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1], byteArrayOf(5))
        // The image block notification gives only a characteristic event, since data events come
        // from CHARACTERS[1] alone.
        p.notify(OADProxy.OAD_SERVICE, OADProxy.IMAGE_BLOCK, byteArrayOf(7))
        assertEquals(listOf("write:" + hex(EncodeUtil().encodeMessage(byteArrayOf(0xA1.toByte(), 0xB2.toByte()))),
            "data:0102", "changed2:0102", "data:05", "changed2:05", "changed2:07"), events.events)
    }

    @Test
    fun notifyStateIsWrittenToTheCccdAndReadBack() {
        linked()
        val gatt = service.getBluetoothGatt(address)
        val data = gatt.getService(BleUUIDS.PRIMARY_SERVICE).getCharacteristic(BleUUIDS.CHARACTERS[1])
        val block = gatt.getService(OADProxy.OAD_SERVICE).getCharacteristic(OADProxy.IMAGE_BLOCK)
        // The state starts false; the log then shows the descriptor values written, 0100, 0000 and
        // 0200, with the notify state read after each of the first two.
        assertTrue(service.readNotifyState(address, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1]))
        assertTrue(service.enableNotification(address))
        assertTrue(service.readNotifyState(gatt, data))
        assertTrue(service.setCharacteristicNotification(gatt, data, false))
        assertTrue(service.readNotifyState(gatt, data))
        assertTrue(service.enableCharacteristicIndication(gatt, block))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, block.getDescriptor(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG).value)
        assertTrue(service.readNotifyState(gatt, block)) // an indication is no notify state
        assertEquals(listOf("notify:false", "cccd:0100", "notify:true", "cccd:0000", "notify:false", "cccd:0200"), events.events)
        assertFalse(service.readNotifyState(address, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[0]))
    }

    @Test
    fun linkRequestsAndTheConnectedDevices() {
        val b = Peripheral(address = "0B:00:00:00:00:0B")
        linked()
        assertTrue(service.requestMtu(address, 185))
        assertTrue(service.requestConnectionPriority(address, BluetoothGatt.CONNECTION_PRIORITY_HIGH))
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, p.shadowGatt.connectionPriority)
        // readPhy reports 1:1, and setPreferredPhy reports the PHYs requested, 2M and coded, as
        // 2:3.
        service.readPhy(address)
        service.setPreferredPhy(address, BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_CODED, 0)
        // b is not connected yet, so its MTU request fails.
        assertFalse(service.requestMtu(b.address, 185))
        assertEquals(listOf("mtu:185", "phyRead:1:1", "phyUpdate:2:3"), events.events)

        service.connect(b.address, false)
        b.accept(service)
        // Both sides are sorted, so the order in which the service lists its devices does not
        // matter.
        assertEquals(listOf(address, b.address).sorted(), service.connectedDevices.map { it.address }.sorted())
        assertEquals(2, service.connectedNumber)
        assertEquals(STATE_CONNECTED, service.getConnectionState(b.address))
        assertEquals(STATE_DISCONNECTED, service.getConnectionState("0C:00:00:00:00:0C"))
        assertFalse(service.refresh("0C:00:00:00:00:0C"))

        // startReadRssi(20) polls every linked device; waiting for four reports shows that the
        // polling repeats.
        service.startReadRssi(20)
        Host.await { events.events.count { it == "rssi:-55" } >= 4 }
        // Stopping one address leaves b reading, so only b's reports follow.
        service.stopReadRssi(address)
        events.events.clear()
        Thread.sleep(80)
        assertTrue(events.events.isNotEmpty() && events.events.all { it == "rssi:-55" }) // b still reads
        service.stopReadRssi()
        // The pause lets a read already under way land before the log is cleared.
        Thread.sleep(30)
        events.events.clear()
        Thread.sleep(80)
        assertTrue(events.events.isEmpty())
    }

    @Test
    fun autoConnectConnectsOnePerTickReconnectsADropAndStops() {
        val b = Peripheral(address = "0B:00:00:00:00:0B")
        val c = Peripheral(address = "0C:00:00:00:00:0C")
        service.setMaxConnectedNumber(2)
        service.connect(listOf(address, b.address, c.address)) // the cap marks two
        // Which of p and b starts first is not fixed, so the test picks the first one by its
        // state.
        Host.await { service.getConnectionState(address) == STATE_CONNECTING || service.getConnectionState(b.address) == STATE_CONNECTING }
        val first = if (service.getConnectionState(address) == STATE_CONNECTING) p else b
        val second = if (first === p) b else p
        assertEquals(STATE_DISCONNECTED, service.getConnectionState(second.address)) // one per tick in queue mode
        first.accept(service)
        second.accept(service)
        assertEquals(STATE_DISCONNECTED, service.getConnectionState(c.address))

        first.drop()
        first.accept(service)
        assertEquals(STATE_CONNECTED, service.getConnectionState(first.address))

        // With auto-connect off, a dropped link stays down; 300 ms gives a timer tick time to run.
        service.setAutoConnect(first.address, false)
        first.drop()
        Thread.sleep(300)
        assertEquals(STATE_DISCONNECTED, service.getConnectionState(first.address))
        service.disconnectAll()
        Thread.sleep(300)
        assertEquals(0, service.connectedNumber)
        assertTrue(listOf(p, b).all { service.getConnectionState(it.address) == STATE_DISCONNECTED })

        service.setConnectTimeout(2000)
        assertEquals(100, service.connectTimeout)
        service.setConnectTimeout(2500)
        assertEquals(2500, service.connectTimeout)
    }

    @Test
    fun severalConnectsAtOnceOutsideQueueMode() {
        val b = Peripheral(address = "0B:00:00:00:00:0B")
        // Outside queue mode, both connects start at once and both links complete.
        service.setConnectInQueue(false)
        assertTrue(service.connect(address, false))
        assertTrue(service.connect(b.address, false))
        p.accept(service)
        b.accept(service)
        assertEquals(2, service.connectedNumber)
    }

    @Test
    fun bluetoothOffDisconnectsEveryDeviceAndOnRestartsAutoConnectAfterFourSeconds() {
        val b = Peripheral(address = "0B:00:00:00:00:0B")
        // p connects through the list, so auto-connect covers it. b gets a plain connect with a
        // 1000 ms timeout, so it is still connecting when Bluetooth goes off.
        service.connect(listOf(address))
        p.accept(service)
        service.mConnectTimeout = 1000
        service.connect(b.address, false)
        Host.await { service.getConnectionState(b.address) == STATE_CONNECTING }
        events.events.clear()

        fun state(s: Int) = Host.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, s))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // Turning off ends both links, the connecting one too, each with a disconnected event and
        // a closed GATT.
        state(BluetoothAdapter.STATE_TURNING_OFF)
        Host.idle()
        assertEquals(listOf("disconnected", "disconnected"), events.events)
        assertTrue(p.shadowGatt.isClosed && b.shadowGatt.isClosed)
        Thread.sleep(300) // a running auto-connect timer sees the adapter off and stops
        // Counts the GATT objects made for p so far; a new one marks the next connect attempt.
        val gatts = shadowOf(p.device).bluetoothGatts.size

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        state(BluetoothAdapter.STATE_ON)
        Host.idle()
        // 3.5 s is under the 4 s restart delay, so no new GATT exists yet. Auto-connect then makes
        // one, while b, never set to auto-connect, stays down.
        Thread.sleep(3500)
        assertEquals(gatts, shadowOf(p.device).bluetoothGatts.size)
        Host.await { service.getConnectionState(address) == STATE_CONNECTING }
        assertEquals(gatts + 1, shadowOf(p.device).bluetoothGatts.size)
        assertEquals(STATE_DISCONNECTED, service.getConnectionState(b.address))
    }
}
