/*
 * Simulates a BLE peripheral for Robolectric tests on top of the Bluetooth shadows. Peripheral
 * configures its device's shadow at construction and pushes its advertisement into the shadow LE
 * scanner. When the app opens a GATT connection, the interceptor fills that GATT with services.
 * PeripheralGatt must be the BluetoothGatt shadow named in each test's @Config; it routes every
 * incoming characteristic write to the Peripheral that offerServices set on it, which records the
 * write and keeps register values. gatt, shadowGatt, notify and characteristic work only after the
 * app has connected, because they read the device's most recent GATT.
 */
package com.norvevik.leui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import com.ixreno.ble.BleService
import com.ixreno.ble.constants.BleUUIDS
import com.ixreno.ble.oad.OADProxy
import com.ixreno.gatt.GattAttributes
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for a BLE peripheral (the app's module; a device is not rebuilt here), on Robolectric's
 * Bluetooth shadows. It advertises its name and the primary service, accepts a connection, offers
 * the services the app looks up (primary service with its register characteristics, Device
 * Information, Generic Access, and on request TI's OAD and reset services), answers reads, keeps
 * register values (select on CHARACTERS[4], value on CHARACTERS[2], read-back on CHARACTERS[3]),
 * sends notifications and records every write.
 */
class Peripheral(
    val address: String = "C0:FF:EE:00:00:01",
    val name: String = "LE-Probe",
    private val oad: Boolean = false,
    private val reset: Boolean = false,
) {
    /**
     * Its shadow gets the name, LE type and connection interceptor in init.
     */
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    /**
     * Maps a register number to the last value written to CHARACTERS[2] while that number was
     * selected. onWrite is the only method that fills it, and it is read back through
     * CHARACTERS[3] when the number is selected again.
     */
    val registers = HashMap<Int, ByteArray>()
    /**
     * Holds every incoming write in arrival order as (characteristic UUID, copy of the value). It
     * is a thread-safe list, so tests can read it while writes are being added.
     */
    val writes = CopyOnWriteArrayList<Pair<UUID, ByteArray>>()
    /**
     * Holds the register number chosen by the last write to CHARACTERS[4]; it starts at 0, so
     * CHARACTERS[2] writes made before any selection land on register 0.
     */
    private var selected = 0

    /** Flags, complete local name (when it has one), 16-bit service UUID 0xFFF0. */
    val advertisement: ByteArray = byteArrayOf(2, 1, 6) +
        (if (name.isEmpty()) byteArrayOf() else byteArrayOf((name.length + 1).toByte(), 9) + name.toByteArray()) +
        byteArrayOf(3, 3, 0xF0.toByte(), 0xFF.toByte())

    /**
     * Runs at construction, so the name, LE type and interceptor are in place before any scan
     * result or connection uses the device. The interceptor calls offerServices with each GATT the
     * app opens on this device.
     */
    init {
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setGattConnectionInterceptor { gatt -> offerServices(gatt) }
    }

    /**
     * Returns the GATT of the latest connection. last() throws on an empty list, so this only
     * works once the app has connected.
     */
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()
    val shadowGatt: PeripheralGatt get() = Shadow.extract(gatt)

    /** Sends the advertisement to the scans running now and, unless once, to each scan started later. */
    fun advertise(rssi: Int = -48, once: Boolean = false) {
        // Delivers with CALLBACK_TYPE_ALL_MATCHES and the current elapsed-realtime timestamp. The
        // callbacks are iterated from a copy, so a callback that starts or stops a scan does not
        // alter the loop. With once set, only scans registered now hear the result;
        // pullToRefreshEmptiesTheListAndScansAgain relies on this.
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos())
        if (!once) scanner.addScanResult(result)
        scanner.scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Accepts the connection the service is making, once its connect thread is done. */
    fun accept(service: BleService) {
        // shadowGatt reads the device's last GATT, which exists only after the service's connect
        // thread has opened it. The wait therefore needs both the CONNECTING state and no live
        // thread whose class name ends in $ConnectThread.
        Host.await {
            service.getConnectionState(address) == BluetoothProfile.STATE_CONNECTING &&
                Thread.getAllStackTraces().keys.none { it.javaClass.name.endsWith("\$ConnectThread") }
        }
        shadowGatt.notifyConnection(address)
    }

    /** The link fails with a GATT status, as the radio reports it. */
    fun fail(status: Int) = shadowGatt.gattCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)

    /** The peripheral drops the link. */
    fun drop() = shadowGatt.notifyDisconnection(address)

    /**
     * Looks the characteristic up on the connected GATT, so this is the same instance the app
     * holds and receives in callbacks. A missing service or characteristic ends in an exception
     * rather than null.
     */
    fun characteristic(service: UUID, characteristic: UUID): BluetoothGattCharacteristic =
        gatt.getService(service).getCharacteristic(characteristic)

    /**
     * The value is set on the shared characteristic before the two-argument
     * onCharacteristicChanged fires, because that callback form passes no value and listeners read
     * it from the characteristic.
     */
    fun notify(service: UUID, characteristic: UUID, value: ByteArray) {
        val c = characteristic(service, characteristic)
        c.value = value
        @Suppress("DEPRECATION")
        shadowGatt.gattCallback.onCharacteristicChanged(gatt, c)
    }

    /**
     * Runs for every new GATT. It links that GATT's shadow to this peripheral so writes reach
     * onWrite, and it builds new service objects each time. A reconnection therefore starts with
     * fresh characteristic values and CCCDs, while registers and writes carry over.
     */
    private fun offerServices(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<PeripheralGatt>(gatt)
        shadow.peripheral = this
        shadow.setRssi(-55)
        // CHARACTERS[2], [3] and [4] are the value, read-back and selector that onWrite handles.
        // [1] is the only notifying one in this service, so it alone gets a CCCD.
        val primary = service(BleUUIDS.PRIMARY_SERVICE)
        primary.addCharacteristic(characteristic(BleUUIDS.CHARACTERS[0], PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE))
        primary.addCharacteristic(characteristic(BleUUIDS.CHARACTERS[1], PROPERTY_NOTIFY))
        primary.addCharacteristic(characteristic(BleUUIDS.CHARACTERS[2], PROPERTY_WRITE))
        primary.addCharacteristic(characteristic(BleUUIDS.CHARACTERS[3], PROPERTY_READ))
        primary.addCharacteristic(characteristic(BleUUIDS.CHARACTERS[4], PROPERTY_WRITE))
        val info = service(GattAttributes.Device_Information)
        listOf(GattAttributes.Model_Number to "PROBE-1", GattAttributes.Serial_Number to "SN0001",
            GattAttributes.Firmware_Revision to "1.2", GattAttributes.Hardware_Revision to "A",
            GattAttributes.Software_Revision to "3.4", GattAttributes.Manufacturer_Name to "Probe Works")
            .forEach { (uuid, text) -> info.addCharacteristic(characteristic(uuid, PROPERTY_READ).apply { value = text.toByteArray() }) }
        val access = service(GattAttributes.Generic_Access)
        access.addCharacteristic(characteristic(GattAttributes.Device_Name, PROPERTY_READ).apply { value = name.toByteArray() })
        // OAD and reset services are added only when the constructor flags ask. TTCOADActivityTest
        // uses this to check how the screen behaves with and without them.
        val services = mutableListOf(primary, info, access)
        if (oad) {
            services += service(OADProxy.OAD_SERVICE).apply {
                addCharacteristic(characteristic(OADProxy.IMAGE_IDENTIFY, PROPERTY_WRITE or PROPERTY_NOTIFY))
                addCharacteristic(characteristic(OADProxy.IMAGE_BLOCK, PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY))
            }
        }
        if (reset) {
            services += service(GattAttributes.TI_Reset_Service).apply {
                addCharacteristic(characteristic(GattAttributes.TI_Reset, PROPERTY_WRITE_NO_RESPONSE))
            }
        }
        // Each characteristic with PROPERTY_NOTIFY is allowed to notify, in line with the CCCD
        // that characteristic() gives it.
        for (s in services) {
            shadow.addDiscoverableService(s)
            s.characteristics.filter { it.properties and PROPERTY_NOTIFY != 0 }.forEach { shadow.allowCharacteristicNotification(it) }
        }
    }

    private fun service(uuid: UUID) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)

    /**
     * Every characteristic gets read and write permission. One with PROPERTY_NOTIFY also gets a
     * client configuration descriptor whose value starts at DISABLE_NOTIFICATION_VALUE.
     */
    private fun characteristic(uuid: UUID, properties: Int): BluetoothGattCharacteristic {
        val c = BluetoothGattCharacteristic(uuid, properties, PERMISSION_READ or PERMISSION_WRITE)
        if (properties and PROPERTY_NOTIFY != 0) {
            c.addDescriptor(BluetoothGattDescriptor(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG, PERMISSION_READ or PERMISSION_WRITE)
                .apply { value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE })
        }
        return c
    }

    /**
     * The value is copied first because the characteristic object is reused and a later write
     * replaces its value. A CHARACTERS[4] write takes its first byte as the register number, so it
     * needs at least one byte. It then puts that register's value, or a single 0 byte if none is
     * stored, on CHARACTERS[3] in the same service. For example, writing 05 to [4], AB to [2],
     * then 05 to [4] again leaves AB on [3].
     */
    internal fun onWrite(c: BluetoothGattCharacteristic) {
        val value = c.value.copyOf()
        writes += c.uuid to value
        when (c.uuid) {
            BleUUIDS.CHARACTERS[4] -> {
                selected = value[0].toInt()
                c.service.getCharacteristic(BleUUIDS.CHARACTERS[3]).value = registers[selected] ?: byteArrayOf(0)
            }
            BleUUIDS.CHARACTERS[2] -> registers[selected] = value
        }
    }

    /**
     * Returns the values written to one UUID, in arrival order; the list is empty if there were
     * none.
     */
    fun written(uuid: UUID): List<ByteArray> = writes.filter { it.first == uuid }.map { it.second }
}

/** The GATT of the [Peripheral] stand-in: Robolectric's, with every write handed to the peripheral. */
@Implements(BluetoothGatt::class)
class PeripheralGatt : ShadowBluetoothGatt() {
    /**
     * Set by offerServices. For a GATT not opened on a Peripheral it stays null, and writes then
     * get only the superclass handling.
     */
    var peripheral: Peripheral? = null

    /**
     * The peripheral sees the write before the superclass handles it. Only characteristics
     * attached to a service are passed on, since onWrite reaches CHARACTERS[3] through c.service.
     */
    override fun writeIncomingCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        if (characteristic.service != null) peripheral?.onWrite(characteristic)
        return super.writeIncomingCharacteristic(characteristic)
    }
}
