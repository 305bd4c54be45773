/*
 * Routes Bluetooth LE requests from the app to one BleService and fans its GATT events back out to
 * registered listeners, all through one shared instance from getInstance. setService must run
 * first with the binder of the bound service, because every request goes through the nullable
 * service reference it fills in. Before that, connect returns false, isConnected returns false and
 * the direct service calls do nothing. Requests name a device by address and a characteristic by
 * UUID strings, with BleUUIDS defaults used when a string is left empty. Events come back through
 * the single private callback, which forwards each one to every listener added with addCallback.
 */
package com.norvevik.leui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.IBinder
import com.ixreno.ble.BleCallBack
import com.ixreno.ble.BleService
import com.ixreno.ble.constants.BleUUIDS
import com.ixreno.ble.util.GattUtil
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Lint's Bluetooth permission check is turned off for the whole class, so nothing here checks
 * permissions before calling the service.
 */
@SuppressLint("MissingPermission")
class LeProxy private constructor() {

    val service: BleService? get() = mBleService
    private var mBleService: BleService? = null
    private val mCallbacks = CopyOnWriteArrayList<BleCallBack>()

    fun setService(service: IBinder) {
        // Throws ClassCastException if the binder is not a BleService.LocalBinder. Calling this
        // again replaces the service reference. mBleCallBack is already set here, since property
        // initialisers run in the constructor before any method can be called.
        mBleService = (service as BleService.LocalBinder).getService(mBleCallBack)
        mBleService?.setDecode(false)  // 关闭解析库
        mBleService?.initialize()
    }

    fun connect(address: String): Boolean {
        // With no service bound yet, the elvis operator makes this return false.
        return mBleService?.connect(address, false) ?: false
    }

    fun disconnect(address: String) {
        mBleService?.disconnect(address)
    }

    /** 当前是否已连接 */
    fun isConnected(address: String): Boolean{
        // With no service, the left side is null, which never equals STATE_CONNECTED, so the
        // result is false.
        return mBleService?.getConnectionState(address) == BluetoothProfile.STATE_CONNECTED
    }

    /** 请求更改MTU */
    fun requestMtu(address: String, mtu: Int) {
        mBleService?.requestMtu(address, mtu)
    }

    /** 启用通知 */
    @JvmOverloads
    fun enableNotification(address: String, serviceUuid: String = "", charUuid: String = "") {
        // Custom UUIDs are used only when both strings are non-empty. For example, ("x", "") still
        // falls back to the defaults. A malformed non-empty string makes UUID.fromString throw
        // IllegalArgumentException.
        val (servUUID,charUUID) = if (serviceUuid == "" || charUuid == "") {
            Pair(BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1])
        } else {
            Pair(UUID.fromString(serviceUuid), UUID.fromString(charUuid))
        }
        // The gatt value is null when no service is bound, and it is still passed on to GattUtil.
        val gatt = mBleService?.getBluetoothGatt(address)
        val characteristic = GattUtil.getGattCharacteristic(gatt, servUUID, charUUID)
        mBleService?.setCharacteristicNotification(gatt, characteristic, true)
    }

    /** 蓝牙发送数据 */
    @JvmOverloads
    fun send(address: String, value: ByteArray, serviceUuid: String="", charUuid: String="") {
        // If either UUID string is empty, the address-only send overload is used and the UUID
        // strings are ignored.
        if (serviceUuid=="" || charUuid=="") {
            mBleService?.send(address, value, false)
        } else {
            val gatt = mBleService?.getBluetoothGatt(address)
            val characteristic = GattUtil.getGattCharacteristic(
                gatt, UUID.fromString(serviceUuid), UUID.fromString(charUuid))
            mBleService?.send(gatt, characteristic, value, false)
        }
    }

    /** 蓝牙读取数据 */
    fun read(address: String, serviceUuid: String, charUuid: String) {
        // Both UUID strings are parsed here with no default, so each one must be a valid UUID.
        val gatt = mBleService?.getBluetoothGatt(address)
        val characteristic = GattUtil.getGattCharacteristic(
            gatt, UUID.fromString(serviceUuid), UUID.fromString(charUuid))
        mBleService?.read(gatt, characteristic)
    }

    /** 添加回调 */
    fun addCallback(callback: BleCallBack) {
        // Registering the same listener twice is ignored, so it receives each event only once.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback)
        }
    }

    /** 删除回调 */
    fun removeCallback(callback: BleCallBack) {
        // Removing a listener that was never added leaves the list unchanged.
        mCallbacks.remove(callback)
    }

    /**
     * This is the only callback handed to BleService, so every GATT event reaches listeners
     * through here, in registration order. Listeners may be added or removed while an event is
     * being delivered; the list is copied on change, so that event still reaches the others.
     */
    private val mBleCallBack = object : BleCallBack {
        override fun onConnected(address: String) {
            for (cb in mCallbacks) cb.onConnected(address)
        }

        override fun onConnectTimeout(address: String) {
            for (cb in mCallbacks) cb.onConnectTimeout(address)
        }

        override fun onConnectionError(address: String, error: Int, newState: Int) {
            for (cb in mCallbacks) cb.onConnectionError(address, error, newState)
        }

        override fun onDisconnected(address: String) {
            for (cb in mCallbacks) cb.onDisconnected(address)
        }

        override fun onServicesDiscovered(address: String) {
            for (cb in mCallbacks) cb.onServicesDiscovered(address)
        }

        override fun onCharacteristicChanged(
            address: String,
            c: BluetoothGattCharacteristic
        ) {
            // The characteristic's value is read at dispatch time and given to every listener as
            // its own argument.
            for (cb in mCallbacks) cb.onCharacteristicChanged(address, c, c.value)
        }

        override fun onCharacteristicRead(
            address: String,
            c: BluetoothGattCharacteristic,
            status: Int
        ) {
            for (cb in mCallbacks) cb.onCharacteristicRead(address, c, c.value, status)
        }

        override fun onCharacteristicWrite(
            address: String,
            c: BluetoothGattCharacteristic,
            status: Int
        ) {
            for (cb in mCallbacks) cb.onCharacteristicWrite(address, c, status)
        }

        override fun onDescriptorWrite(address: String, d: BluetoothGattDescriptor, status: Int) {
            for (cb in mCallbacks) cb.onDescriptorWrite(address, d, status)
        }

        override fun onMtuChanged(address: String, mtu: Int, status: Int) {
            for (cb in mCallbacks) cb.onMtuChanged(address, mtu, status)
        }

        override fun onConnectionUpdated(
            address: String, interval: Int, latency: Int, timeout: Int, status: Int
        ) {
            for (cb in mCallbacks) cb.onConnectionUpdated(address, interval, latency, timeout, status)
        }

        override fun onReadRemoteRssi(mac: String, rssi: Int, status: Int) {
            for (cb in mCallbacks) cb.onReadRemoteRssi(mac, rssi, status)
        }

        override fun onPhyRead(mac: String, txPhy: Int, rxPhy: Int, status: Int) {
            for (cb in mCallbacks) cb.onPhyRead(mac, txPhy, rxPhy, status)
        }

        override fun onPhyUpdate(mac: String, txPhy: Int, rxPhy: Int, status: Int) {
            for (cb in mCallbacks) cb.onPhyUpdate(mac, txPhy, rxPhy, status)
        }
    }

    companion object {
        private const val TAG = "LeProxy"
        /**
         * Created eagerly with the companion object, and the private constructor keeps this the
         * only instance.
         */
        private val instance = LeProxy()
        fun getInstance(): LeProxy { return instance }
    }
}
