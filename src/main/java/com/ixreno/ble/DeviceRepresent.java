/*
 * Tracks one remote BLE device by address, holding its GATT handle, its connection state and two
 * timers. connect opens a GATT link with the call that suits the OS level, marks the device as
 * connecting and arms a timeout. Nothing here sets the connected state; it arrives through
 * setConnectionState, which schedules service discovery 600 ms later and cancels it on disconnect.
 * If the link is still not connected when the timeout fires, the GATT is closed and either the
 * service's auto-connect timer is restarted or every registered callback is told of the timeout.
 * close stops both timers and the GATT, while disconnect either asks a connected GATT to
 * disconnect or closes at once.
 */
package com.ixreno.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("MissingPermission")
class DeviceRepresent {
    private static final String TAG = "DeviceRepresent";

    /**
     * Bound to the main looper, so the discovery runnable runs on the main thread whichever thread
     * reports the state.
     */
    private Handler mHandler;
    private BleService bleService;

    final String address;
    /**
     * Holds a STATE_ constant and is read from the Timer thread by the connect timeout as well as
     * from callers.
     */
    int connectionState = BluetoothGatt.STATE_DISCONNECTED;
    BluetoothGatt bluetoothGatt;
    /**
     * Decides at timeout whether the service retries or the callbacks hear of it; disconnect
     * clears it.
     */
    boolean autoConnect = false;

    private Timer connectTimeoutTimer;
    private Timer rssiReadTimer;

    DeviceRepresent(BleService bleService, String address) {
        this.bleService = bleService;
        this.address = address;

        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the connected and disconnected states have side effects; connecting and disconnecting
     * just store the value. Removing the pending runnable on disconnect means a link that drops
     * within the 600 ms never starts discovery.
     */
    void setConnectionState(int state) {
        this.connectionState = state;
        if (state == BluetoothGatt.STATE_CONNECTED) {
            mHandler.postDelayed(mDiscoverServices, 600);
        }
        if (state == BluetoothGatt.STATE_DISCONNECTED) {
            mHandler.removeCallbacks(mDiscoverServices);
        }
    }

    private final Runnable mDiscoverServices = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time because the state or the GATT may have changed during the
            // delay; discoverServices' result is only logged.
            if (isConnected() && bluetoothGatt != null) {
                Log.d(TAG, address + " discoverServices: " + bluetoothGatt.discoverServices());
            }
        }
    };

    boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    private boolean isServiceActive() {
        return bleService != null;
    }

    /**
     * Returns true only when a new GATT object was obtained and the timeout armed. It returns
     * false when the service is gone, Bluetooth is off, the device is connected or connecting, the
     * address is malformed, the connect call yields no GATT, or the state is disconnecting. Shares
     * its lock with cancelConnectTimeoutTimer.
     */
    synchronized boolean connect(BluetoothGattCallback callback, boolean autoConnect) {
        if (!isServiceActive()) return false;
        // Stored before any check, so even a call that returns false changes the retry choice.
        this.autoConnect = autoConnect;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Log.w(TAG, "connect() - Bluetooth not turn on.");
            return false;
        }
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            Log.w(TAG, "connect() - " + address + " has connected");
            return false;
        }
        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            Log.w(TAG, "connect() - " + address + " is connecting");
            return false;
        }
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                Log.w(TAG, "connect() - Invalid device address: " + address);
                return false;
            }
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
            // Below API 21 the three-argument connectGatt is used; on 21 and 22 the four-argument
            // one is reached by reflection to ask for TRANSPORT_LE; from 23 it is called directly.
            // Every branch passes false for the platform's own autoConnect, so retries come from
            // the timeout instead. A reflection failure is printed and leaves bluetoothGatt as it
            // was for the check below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothGatt = bluetoothDevice.connectGatt(bleService, false, callback);
                Log.d(TAG, "Connect with level 18 API");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    Method connectGatt = bluetoothDevice.getClass().getDeclaredMethod("connectGatt",
                            Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                    bluetoothGatt = (BluetoothGatt)connectGatt.invoke(bluetoothDevice, bleService, false, callback, BluetoothDevice.TRANSPORT_LE);
                    Log.d(TAG, "Connect with reflect method");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                bluetoothGatt = bluetoothDevice.connectGatt(bleService, false, callback, BluetoothDevice.TRANSPORT_LE);
                Log.d(TAG, "Connect with level 23 API");
            }
            if (bluetoothGatt != null) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                startConnectTimeoutTimer();
                return true;
            }
        }
        return false;
    }

    /**
     * autoConnect is cleared first so a pending timeout will not start a retry. A connected device
     * gets a GATT disconnect request; any other state is torn down at once through close.
     */
    void disconnect() {
        autoConnect = false;
        if (isConnected()) {
            if(bluetoothGatt != null) bluetoothGatt.disconnect();
        } else {
            close();
        }
    }

    /**
     * The connecting flag on the service is cleared before setConnectionState overwrites the
     * state, since afterwards the device no longer reads as connecting.
     */
    void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        if(connectionState == BluetoothProfile.STATE_CONNECTING && isServiceActive()){
            bleService.isHasDeviceConnecting = false;
        }
        setConnectionState(BluetoothGatt.STATE_DISCONNECTED);
    }

    /**
     * 启动连接定时器方法 and 定时器回调方法
     * */
    private void startConnectTimeoutTimer() {
        // Only one timeout is armed at a time; a call while one is pending keeps the original
        // deadline.
        if (connectTimeoutTimer == null) {
            connectTimeoutTimer = new Timer();
            connectTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread after bleService.mConnectTimeout ms. The timer
                    // discards itself first, so a connect made from the callbacks below can arm a
                    // fresh one.
                    cancelConnectTimeoutTimer();
                    if (!isConnected()) {
                        Log.w(TAG, "Connect timeout: " + address);
                        // closeGatt also sets the state to disconnected and removes any pending
                        // discovery.
                        closeGatt();
                        if(isServiceActive()){
                            bleService.isHasDeviceConnecting = false;
                            if (autoConnect){
                                bleService.startAutoConnectTimer(100);
                            }else {
                                for (BleCallBack callBack : bleService.mBleCallBacks) {
                                    callBack.onConnectTimeout(address);
                                }
                            }
                        }
                    }
                }
            }, bleService.mConnectTimeout);
        }
    }

    /**
     * Shares the object lock with connect, so cancelling and a connect arming a new timer do not
     * interleave.
     */
    synchronized void cancelConnectTimeoutTimer() {
        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
            connectTimeoutTimer = null;
        }
    }

    void startRssiReadTimer(int period) {
        // The period is in milliseconds, and Timer.schedule throws for a period below 1, so such
        // values are ignored. The first read runs at once; a timer already running keeps its
        // period.
        if(period<1) return;
        if (rssiReadTimer == null) {
            rssiReadTimer = new Timer();
            rssiReadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Read once, as close() may clear the field on another thread meanwhile.
                    BluetoothGatt gatt = bluetoothGatt;
                    if (gatt != null) gatt.readRemoteRssi();
                }
            }, 0, period);
        }
    }

    void cancelRssiReadTimer() {
        if (rssiReadTimer != null) {
            rssiReadTimer.cancel();
            rssiReadTimer = null;
        }
    }

    /**
     * Timers are cancelled before the GATT is closed, so no later timeout or RSSI task starts
     * against it.
     */
    void close() {
        cancelConnectTimeoutTimer();
        cancelRssiReadTimer();
        closeGatt();
    }

    /**
     * Two instances are equal when their addresses match; any other object falls back to identity
     * comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DeviceRepresent) {
            return ((DeviceRepresent) o).address.equals(address);
        }
        return super.equals(o);
    }

}
