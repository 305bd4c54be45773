/*
 * Manages several BLE GATT connections from one bound Android service, keyed by device address in
 * mDeviceMap. A client binds through LocalBinder, which registers its BleCallBack, then calls
 * initialize() and connect(), and every GATT event is routed through mGattCallback into per-device
 * state and out to all registered callbacks. Writes and reads go either straight to BluetoothGatt
 * (send) or into the GattTaskHandler queue (queueSend, read, register methods), while a Timer
 * re-connects devices flagged for auto-connect and a broadcast receiver reacts to the adapter
 * turning on or off. State is shared across binder, GATT callback, timer and connect threads;
 * mDeviceMap is guarded by synchronizing on itself, and isActive, isHasDeviceConnecting, mBusy and
 * mRegFlag are plain fields.
 */
package com.ixreno.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.api.DataUtil;
import com.ixreno.api.EncodeUtil;
import com.ixreno.ble.constants.BleRegConstants;
import com.ixreno.ble.constants.BleUUIDS;
import com.ixreno.ble.constants.DeviceInfo;
import com.ixreno.ble.util.GattUtil;
import com.ixreno.gatt.GattAttributes;
import com.ixreno.gatt.Status;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ble服务类。
 * 负责Ble设备管理；
 * 负责Ble指令队列生成；
 * 负责连接自动重试管理；
 * 负责连接超时管理；
 * 负责距离读取管理。
 */
@SuppressLint("MissingPermission")
public final class BleService extends Service {

	private final String TAG = "BleService";
	/** 初始化成功 */
	public static final int INIT_SUCCESS = 0;
	/** 设备不支持蓝牙通讯 */
	public static final int INIT_BLE_NOT_SUPPORTED = 1;
	/** 蓝牙适配器初始化失败 */
	public static final int INIT_BLUETOOTH_NOT_SUPPORTED = 2;
	/** 蓝牙处于一非开启状态。可调用startActivityForResult(intent, REQUEST_ENABLE_BT)开启蓝牙 */
	public static final int INIT_BLUETOOTH_DISABLED = 3;
	/** 最多同时连接的BLE设备数量 */
	private int mMaxConnectedNumber = 4;
	/** 绑定本服务的调用类中回调方法的集合 */
	// Copied on change, so a client may bind or unbind while events are being delivered.
	final List<BleCallBack> mBleCallBacks = new CopyOnWriteArrayList<>();

	private BluetoothManager mBluetoothManager = null;
	/**
	 * Set only by initialize(); disconnectedEvent, connectionError, the auto-connect timer and
	 * getConnectedDevices all call into this adapter, so initialize() must have got past the
	 * adapter step before any connection is started.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Milliseconds. The auto-connect timer uses this plus 100 as its period, so the default gives
	 * one retry pass every 3100 ms.
	 */
	int mConnectTimeout = 3000;

	/** 是否使用队列模式连接 */
	private boolean mConnectInQueue = true;
	/** 队列模式下是否有设备在连接（包括连接和服务发现) */
	boolean isHasDeviceConnecting = false;

	/**
	 * The register last requested by readReg(address, regFlag). The reply on CHARACTERS[3] carries
	 * no flag of its own, so getRegData parses it by this value; a caller should wait for
	 * onRegRead before asking for another register, or the first reply is parsed with the second
	 * flag.
	 */
	private int mRegFlag; // 标记当前读取的参数
	private LocalBinder mBinder = new LocalBinder();

	/**
	 * True from onCreate until onDestroy. ConnectThread and onConnectionStateChange check it, so
	 * no connection starts and no state event is handled once the service is being destroyed.
	 */
	boolean isActive = false;
	/**
	 * Read only in onCharacteristicChanged, and only for notifications from CHARACTERS[1]; all
	 * other characteristics are always passed through as received.
	 */
	private boolean isDecode = true; // 收包时是否需要解密

	// 标记是否发送了一个gatt请求尚未收到回调
	boolean mBusy;

	/**
	 * Created in onCreate and set to null by an ACTION_CANCELED broadcast or onDestroy. queueSend,
	 * read, readDeviceInfo and the register methods call it directly, so they must not be used
	 * after the handler has been cancelled.
	 */
	private GattTaskHandler mGattTaskHandler;
	/**
	 * Encodes outgoing payloads when a send is made with encode true, and decodes CHARACTERS[1]
	 * notifications while isDecode is set.
	 */
	private EncodeUtil mEncodeUtil = new EncodeUtil();
	/** 以蓝牙地址为键缓存的设备 */
	private final Map<String, DeviceRepresent> mDeviceMap = new HashMap<>();

	/**
	 * getService registers the caller's callback and returns the service in one step, so a client
	 * starts receiving events as soon as it holds the reference; addBleCallBack ignores a callback
	 * already present, so calling getService again with the same one does not double its events.
	 */
	public class LocalBinder extends Binder {
		public BleService getService(BleCallBack bleCallBack){
			addBleCallBack(bleCallBack);
			return BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The same receiver handles the system adapter-state broadcast and the local
		// ACTION_CANCELED broadcast; onDestroy unregisters it from both.
		registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
				new IntentFilter(GattTaskHandler.ACTION_CANCELED));
		// Set before the queue thread starts, so anything the thread triggers already sees the
		// service as active.
		isActive = true;
		startGattTaskThread();
	}

	/** 启动队列处理线程 */
	private void startGattTaskThread() {
		// Guards against a second handler thread. After cancelGattTaskThread clears the field a
		// new one could be made here, but only onCreate calls this method.
		if (mGattTaskHandler == null) {
			mGattTaskHandler = new GattTaskHandler(this);
			mGattTaskHandler.start();
		}
	}

	/** BLE指令队列处理者取消 */
	private void cancelGattTaskThread() {
		if (mGattTaskHandler != null) {
			// The field is cleared after cancel, so a second cancel request, from onDestroy after
			// a broadcast, does nothing.
			mGattTaskHandler.cancel();
			mGattTaskHandler = null;
		}
	}

	/**
	 * 初始化蓝牙配置
	 * @return 初始化结果
	 */
	public int initialize() {
		// 检查设备是否支持BLE
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.w(TAG, "initialize() - BLE is not supported.");
			return INIT_BLE_NOT_SUPPORTED;
		}

		// 初始化蓝牙适配器
		if (mBluetoothManager == null) {
			// The manager is cached once obtained; only the first successful call fetches it.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.w(TAG, "initialize() - Unable to initialize BluetoothManager.");
				return INIT_BLUETOOTH_NOT_SUPPORTED;
			}
		}

		// The adapter is fetched again on every call even when the manager is cached. The checks
		// run in order and the first failure decides: a phone with BLE hardware but Bluetooth
		// switched off gets past the feature, manager and adapter checks and returns
		// INIT_BLUETOOTH_DISABLED, and only when all pass is INIT_SUCCESS returned.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "initialize() - Unable to obtain a BluetoothAdapter.");
			return INIT_BLUETOOTH_NOT_SUPPORTED;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			Log.w(TAG, "initialize() - Bluetooth is disabled.");
			return INIT_BLUETOOTH_DISABLED;
		}

		return INIT_SUCCESS;
	}

	/**
	 * 连接线程。
	 */
	private class ConnectThread extends Thread{

		DeviceRepresent deviceRepresent;
		boolean autoConnect;

		/**
		 * Runs one connection attempt off the caller's thread; the device representation and
		 * autoConnect flag are handed through unchanged to its connect call along with the shared
		 * GATT callback.
		 */
		ConnectThread(DeviceRepresent deviceRepresent, boolean autoConnect){
			this.deviceRepresent = deviceRepresent;
			this.autoConnect = autoConnect;
		}

		@Override
		public void run() {
			// The service may have been destroyed between start() and run(); then no connection is
			// made and the queue flag stays as connect() left it.
			if (isActive) {
				// connect() already set the flag to true before starting this thread. If the
				// attempt cannot be started the flag drops to false, so queue mode is not blocked;
				// otherwise it stays true until connectedEvent, a disconnect while connecting,
				// connectionError or btOffEvent clears it.
				isHasDeviceConnecting = deviceRepresent.connect(mGattCallback, autoConnect);
			}
		}
	}

	/**
	 * 连接指定蓝牙地址的设备。
	 * @param mac 连接的设备地址
	 * @param autoConnect 是否自动重连
	 * @return 发起连接成功返回true,否则返回false
	 */
	public boolean connect(final String mac, final boolean autoConnect) {
		// All checks and the map update happen under the mDeviceMap lock, so two callers cannot
		// both pass the queue check or create two entries for one address. The auto-connect timer
		// calls this while already holding the lock, which Java monitors allow.
		synchronized (mDeviceMap) {
			// An address that fails the format check is rejected before any map entry is made.
			if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
				Log.w(TAG, "connect() - Invalid device address: " + mac);
				return false;
			}

			// Uses the system default adapter rather than mBluetoothAdapter, so this check works
			// even before initialize().
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Log.w(TAG, "connect() - Bluetooth not turn on.");
				return false;
			}

			// Only devices already connected count toward the cap, not ones still connecting; with
			// the default cap of 4 and four devices connected, a fifth call returns false.
			if (getConnectedNumber() >= mMaxConnectedNumber) {
				Log.w(TAG, "connect() - Have " + mMaxConnectedNumber + " device connected.");
				return false;
			}

			// In queue mode one attempt runs at a time; calls made while one is pending return
			// false, and flagged devices are retried later by the auto-connect timer.
			if (mConnectInQueue && this.isHasDeviceConnecting) {
				Log.w(TAG, "connect() - Connect in queue, has device in connecting progress.");
				return false;
			}
			// 检查设备是否缓存过
			DeviceRepresent deviceRepresent;
			// An existing entry is reused, so its autoConnect flag and state carry across
			// attempts; a new entry stays in the map even if the attempt later fails.
			if (mDeviceMap.containsKey(mac)) {
				deviceRepresent = mDeviceMap.get(mac);
			} else {
				deviceRepresent = new DeviceRepresent(this, mac);
				mDeviceMap.put(mac, deviceRepresent);
			}

			// A device already connected or connecting is refused without touching the queue flag.
			if (deviceRepresent.connectionState == BluetoothProfile.STATE_CONNECTED) {
				Log.w(TAG, "connect() - " + mac + " has connected");
				return false;
			} else if (deviceRepresent.connectionState == BluetoothProfile.STATE_CONNECTING) {
				Log.w(TAG, "connect() - " + mac + " is connecting");
				return false;
			} else {
				// The flag is set before the thread starts, so a concurrent connect() sees it at
				// once; the thread may later reset it to false.
				isHasDeviceConnecting = true;
				new ConnectThread(deviceRepresent,autoConnect).start();
				return true;
			}
		}
	}

	public void connect(List<String> macs){

		// A null or empty list is ignored.
		if (macs == null || macs.size() == 0)
			return;

		try {
			synchronized (mDeviceMap) {
				// Entries already flagged count toward the cap before any new address is added.
				int autoConnectCnt = 0;
				for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
					if (entry.getValue().autoConnect)
						autoConnectCnt++;
				}

				// The cap counts entries already flagged plus the ones flagged here. Connections
				// are made later by the auto-connect timer, not here.
				for (int i = 0; i < macs.size() && autoConnectCnt < mMaxConnectedNumber; i++) {
					// Only a newly flagged address raises the count. With a cap of 4, two entries
					// already flagged and three new addresses given, the first two are flagged,
					// the count reaches 4 and the loop stops, leaving the third untouched.
					String mac = macs.get(i);
					if (mDeviceMap.containsKey(mac)) {
						if (!mDeviceMap.get(mac).autoConnect)
							autoConnectCnt++;
						mDeviceMap.get(mac).autoConnect = true;
					} else {
						DeviceRepresent deviceRepresent = new DeviceRepresent(this, mac);
						deviceRepresent.autoConnect = true;
						mDeviceMap.put(mac, deviceRepresent);
						autoConnectCnt++;
					}
				}
				// The timer makes the connections; if it is already running this call changes
				// nothing.
				startAutoConnectTimer(100);
			}
		}catch (Exception e){
			Log.e(TAG, "connect(macs)");
			e.printStackTrace();
		}
	}


	private void connectedEvent(BluetoothGatt gatt){
		synchronized (mDeviceMap) {
			// Clearing the flag lets the next queued connect() proceed; the timeout timer is
			// cancelled before the state changes so it cannot fire for a connection that
			// succeeded.
			isHasDeviceConnecting = false;
			String mac = gatt.getDevice().getAddress();
			// Relies on the entry still being in the map. Entries are removed only by close() in
			// onDestroy, after isActive is false, and onConnectionStateChange checks isActive
			// first.
			DeviceRepresent deviceRepresent = mDeviceMap.get(mac);
			deviceRepresent.cancelConnectTimeoutTimer();
			deviceRepresent.setConnectionState(BluetoothProfile.STATE_CONNECTED);
			Log.d(TAG, "Connected: " + mac);
			// Callbacks run inside the mDeviceMap lock on the GATT callback thread; they can call
			// service methods that take the same lock on this thread, but must not wait for
			// another thread that needs it.
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onConnected(mac);
			}
        }
	}

	private void disconnectedEvent(BluetoothGatt gatt){
		synchronized (mDeviceMap) {
			String mac = gatt.getDevice().getAddress();
			DeviceRepresent deviceRepresent = mDeviceMap.get(mac);
			// Only a drop while still connecting ends the pending attempt, so only then is the
			// queue flag cleared; a connected device dropping leaves another device's attempt
			// alone.
			if (deviceRepresent.connectionState == BluetoothProfile.STATE_CONNECTING) {
				isHasDeviceConnecting = false;
			}
			deviceRepresent.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
			// Clients hear about the disconnect only while the adapter is on; when Bluetooth is
			// being switched off btOffEvent has already reported every device.
			if (mBluetoothAdapter.isEnabled()) {
				for (BleCallBack callBack : mBleCallBacks) {
					callBack.onDisconnected(mac);
				}
			}
			// The entry is closed on every disconnect, so reconnection always goes back through
			// connect(), driven by the timer when autoConnect is set.
			deviceRepresent.close();
			// A flagged device restarts the retry timer 100 ms later; an unflagged one stays
			// disconnected.
			if (mBluetoothAdapter.isEnabled() && deviceRepresent.autoConnect) {
				// 启动自动重连定时器
				startAutoConnectTimer(100);
			}
		}
	}

	private void connectionError(BluetoothGatt gatt, int status, int newState){
		synchronized (mDeviceMap) {
			String mac = gatt.getDevice().getAddress();
			// Refresh runs first so it acts on the gatt of the failed connection before the entry
			// is closed.
			refresh(mac);
			DeviceRepresent deviceRepresent = mDeviceMap.get(mac);
			deviceRepresent.close();
			// Any non-success status ends the pending attempt, whatever the new state.
			isHasDeviceConnecting = false;
			// Only a failure that leaves the device disconnected triggers recovery. Status 133
			// reconnects at once with the same autoConnect flag and sends clients nothing; any
			// other status restarts the timer for flagged devices and reports onDisconnected.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// status=133时直接重新发起连接
				if (status == 133) {
					connect(mac, deviceRepresent.autoConnect);
				} else {
					if (mBluetoothAdapter.isEnabled() && deviceRepresent.autoConnect) {
						// 启动自动重连定时器
						startAutoConnectTimer(100);
					}
					if (mBluetoothAdapter.isEnabled()) {
						for (BleCallBack callBack : mBleCallBacks) {
							callBack.onDisconnected(mac);
						}
					}
				}
			}
			// Status 133 never reaches onConnectionError, whatever newState is. A failure with
			// status 8 and newState DISCONNECTED therefore yields onDisconnected followed by
			// onConnectionError, while status 133 with newState CONNECTED only closes the entry.
			if (status != 133) {
				for (BleCallBack callBack : mBleCallBacks) {
					callBack.onConnectionError(mac, status, newState);
				}
			}
		}
	}

	/** 处理连接状态改变，服务是否发现，和读写 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			// Events still in flight after onDestroy are dropped.
			if (!isActive)
				return;

			String mac = gatt.getDevice().getAddress();
			// On success only the connected and disconnected states act; connecting and
			// disconnecting are logged and ignored. Any other status goes to connectionError.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onConnectionStateChange() - " + mac
						+ ", status=" + Status.getDescription(status)
						+ ", newState=" + newState);
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					connectedEvent(gatt);
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					disconnectedEvent(gatt);
					break;
				default:
					break;
				}
			} else {
				Log.w(TAG, "onConnectionStateChange() - " + mac
						+ ", status=" + Status.getDescription(status)
						+ ", newState=" + newState
						);
				connectionError(gatt, status, newState);
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			// Forwarded unchanged to every registered callback; like the PHY and RSSI events, this
			// leaves mBusy alone.
			String mac = gatt.getDevice().getAddress();
			Log.d(TAG, "onMtuChanged() - mtu=" + mtu
					+ ", status=" + status
					+ ", address=" + mac);
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onMtuChanged(mac, mtu, status);
			}
		}

		@Override
		public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
			String mac = gatt.getDevice().getAddress();
			Log.d(TAG, "onPhyUpdate() - txPhy=" + txPhy + ", rxPhy=" + rxPhy + ", status=" + status + ", address=" + mac);
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onPhyUpdate(mac, txPhy, rxPhy, status);
			}
		}

		@Override
		public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
			String mac = gatt.getDevice().getAddress();
			Log.d(TAG, "onPhyRead() - txPhy=" + txPhy + ", rxPhy=" + rxPhy + ", status=" + status + ", address=" + mac);
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onPhyRead(mac, txPhy, rxPhy, status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String address = gatt.getDevice().getAddress();
			Log.d(TAG, "onServicesDiscovered() " + address + " - status = " + status);
			// Success and failure go to different callback methods; the status is only passed on
			// failure.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				for (BleCallBack callBack : mBleCallBacks) {
					callBack.onServicesDiscovered(address);
				}
			}else {
				for (BleCallBack callBack : mBleCallBacks) {
					callBack.onServicesUndiscovered(address, status);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {


			// Cleared whatever the status, before callbacks run, so isBusy() is already false
			// inside onCharacteristicWrite.
			mBusy = false;
			String mac = gatt.getDevice().getAddress();
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onCharacteristicWrite(mac, characteristic, status);
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			mBusy = false;
			Log.i(TAG, "onReliableWriteCompleted() - " + gatt.getDevice().getAddress() + ", status=" + status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			String mac = gatt.getDevice().getAddress();
			byte[] data = characteristic.getValue();
			String uuid = characteristic.getUuid().toString();

			// Only CHARACTERS[1] is decoded and sent to the byte-array callback. setValue writes
			// the decoded bytes back into the characteristic, so the characteristic callback below
			// sees decoded data too.
			if(uuid.equals(BleUUIDS.CHARACTERS[1].toString())){

				if(isDecode){
					data = mEncodeUtil.decodeMessage(data);
					characteristic.setValue(data);
				}

				for (BleCallBack callBack : mBleCallBacks) {
					callBack.onCharacteristicChanged(mac, data);
				}
			}

			// Every notification reaches this overload, so a callback implementing both receives a
			// CHARACTERS[1] notification twice: once as bytes, once as the characteristic.
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onCharacteristicChanged(mac, characteristic);
			}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			String mac = gatt.getDevice().getAddress();
			// A read of CHARACTERS[3] is a register reply, parsed by getRegData according to
			// mRegFlag and reported through onRegRead before the general read callback.
			if (characteristic.getUuid().equals(BleUUIDS.CHARACTERS[3])) {
				byte[] data = characteristic.getValue();
				String strValue = getRegData(data);
				for (BleCallBack callBack : mBleCallBacks) {
					callBack.onRegRead(mac, strValue, mRegFlag, status);
				}
			}
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onCharacteristicRead(mac, characteristic, status);
			}

			// Cleared only after all callbacks return, so isBusy() still reports true while they
			// run.
			mBusy = false;
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
			final String mac = gatt.getDevice().getAddress();
			// Forwarded unchanged to every callback.
			Log.v(TAG, "onReadRemoteRssi() - " + mac + " rssi = " + rssi + ", status = " + status);
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onReadRemoteRssi(mac, rssi, status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Cleared before logging and callbacks, whatever the status.
			mBusy = false;
			Log.d(TAG, "onDescriptorWrite() - " + gatt.getDevice().getAddress()
					+ " " + descriptor.getUuid().toString()
					+ " status = " + status
					+ " value[" + DataUtil.byteArrayToHex(descriptor.getValue()) + "]");
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onDescriptorWrite(gatt.getDevice().getAddress(), descriptor, status);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

			// Cleared whatever the status; the general descriptor callback runs before the
			// notify-state check below.
			mBusy = false;
			byte[] value = descriptor.getValue();
			String mac = gatt.getDevice().getAddress();
			String uuid = descriptor.getUuid().toString();
			String hexString = DataUtil.byteArrayToHex(value);
			Log.d(TAG, "onDescriptorRead() - " + mac
					+ " " + uuid + " status = " + status
					+" value[" + hexString + "]");
			for(BleCallBack callBack : mBleCallBacks){
				callBack.onDescriptorRead(mac, descriptor, status);
			}

			// This is where readNotifyState results end up. Only the exact enable or disable
			// notification values produce onNotifyStateRead; an indication value or a null value
			// produces no notify-state callback.
			if(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG.toString().equals(uuid)) {
				UUID serUuid = descriptor.getCharacteristic().getService().getUuid();
				UUID charUuid = descriptor.getCharacteristic().getUuid();
				if (value != null) {
					if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
						for (BleCallBack callBack : mBleCallBacks) {
							callBack.onNotifyStateRead(serUuid, charUuid, true);
						}
					} else if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
						for (BleCallBack callBack : mBleCallBacks) {
							callBack.onNotifyStateRead(serUuid, charUuid, false);
						}
					}
				}
			}
		}

		public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
			// Connection parameter changes are logged and forwarded unchanged.
			Log.d(TAG, "onConnectionUpdated() - " + gatt.getDevice() + ", interval=" + interval + ", latency=" + latency + ", timeout=" + timeout + ", status=" + status);
			for (BleCallBack callBack : mBleCallBacks) {
				callBack.onConnectionUpdated(gatt.getDevice().getAddress(), interval, latency, timeout, status);
			}

		}
	};

	/**
	 * Read PHY for a connection to the remote device.
	 */
	public void readPhy(String address) {
		// Needs API 26; on older systems or an unknown address nothing happens and the caller is
		// not told. The result comes back through onPhyRead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BluetoothGatt bluetoothGatt = getBluetoothGatt(address);
			if (bluetoothGatt != null) {
				bluetoothGatt.readPhy();
			}
		}
	}

	public void setPreferredPhy(String address, int txPhy, int rxPhy, int phyOptions) {
		// Needs API 26 and silently does nothing otherwise; the outcome arrives through
		// onPhyUpdate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BluetoothGatt bluetoothGatt = getBluetoothGatt(address);
			if (bluetoothGatt != null) {
				bluetoothGatt.setPreferredPhy(txPhy, rxPhy, phyOptions);
			}
		}
	}

	public boolean requestMtu(String address, final int mtu){
		// Returns false below API 21 or for an unknown address. True only means the request was
		// started; the agreed size arrives through onMtuChanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BluetoothGatt bluetoothGatt = getBluetoothGatt(address);
			if (bluetoothGatt != null) {
				return bluetoothGatt.requestMtu(mtu);
			}
		}
		return false;
	}

	public boolean requestConnectionPriority(String address, final int connectionPriority){
		// Returns false below API 21 or for an unknown address; otherwise returns whether the
		// framework accepted the request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BluetoothGatt bluetoothGatt = getBluetoothGatt(address);
			if (bluetoothGatt != null) {
				return bluetoothGatt.requestConnectionPriority(connectionPriority);
			}
		}
		return false;
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		// Issued immediately, not through the task queue.
		if (gatt == null || characteristic == null) {
			return false;
		}

		// When the characteristic has a client configuration descriptor its value is written, with
		// completion reported in onDescriptorWrite.
		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG);
		if (clientConfig != null) {
			byte[] value = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			clientConfig.setValue(value);
			// The descriptor write's own result is discarded; the return value reflects only the
			// local notification setting below.
			gatt.writeDescriptor(clientConfig);
		}
		return gatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Read the NotifyState of Characteristic specified by the UUIDs.
	 * 从当前连接中读取Characteristic通过的UUIDs。
	 *
	 * @param serUuid
	 *            the UUID of service
	 * @param charUuid
	 *            the UUID of characteristic
	 * @return true if the descriptor read was started
	 */
	public boolean readNotifyState(final String address, final UUID serUuid, final UUID charUuid) {
		// An unknown address or service gives false; a missing characteristic becomes null and the
		// overload below returns false for it.
		BluetoothGatt gatt = getBluetoothGatt(address);
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(serUuid);
			if (service != null) {
				BluetoothGattCharacteristic character = service.getCharacteristic(charUuid);
				return readNotifyState(gatt, character);
			}
		}
		return false;
	}

	/**
	 * Read the NotifyState of Characteristic.
	 * 从当前连接中读取Characteristic。
	 *
	 * @param gatt {@link BluetoothGatt}
	 * @param characteristic {@link BluetoothGattCharacteristic}
	 * @return true if the descriptor read was started
	 */
	public boolean readNotifyState(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// The value comes back through onDescriptorRead, which turns it into onNotifyStateRead;
		// the return only says whether the read was started.
		if (gatt != null && characteristic != null) {
			BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG);
			if (clientConfig != null) {
				return gatt.readDescriptor(clientConfig);
			}
		}
		return false;
	}

	/** Enable notification of main service. */
	@Deprecated
	public boolean enableNotification(String address) {
		BluetoothGatt gatt = getBluetoothGatt(address);
		// Targets CHARACTERS[1], the characteristic whose notifications onCharacteristicChanged
		// may decode.
		BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1]);
		return setCharacteristicNotification(gatt, characteristic, true);
	}

	/**
	 * Enable indication of the specified characteristic.
	 * 
	 * @param gatt
	 *            GATT client to invoke
	 * @param characteristic
	 *            Characteristic to act on
	 */
	public boolean enableCharacteristicIndication(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Same path as setCharacteristicNotification, but writes the indication value and finds
		// the descriptor through the GattAttributes constant.
		if (gatt == null) {
			Log.w(TAG, "enableCharacteristicIndication() - gatt is null");
			return false;
		}
		if (characteristic == null) {
			Log.w(TAG, "enableCharacteristicIndication() - characteristic is null");
			return false;
		}
		BluetoothGattDescriptor clientConfig = characteristic
				.getDescriptor(GattAttributes.Client_Characteristic_Configuration);
		if (clientConfig != null) {
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			gatt.writeDescriptor(clientConfig);
		}
		return gatt.setCharacteristicNotification(characteristic, true);
	}

	/** Send data to main service of BLE device. */
	@Deprecated
	public boolean send(String address, String hexValue) {
		// Older form that always encodes.
		return send(address, hexValue, true);
	}

	/** Send data to main service of BLE device. */
	public boolean send(String address, String hexValue, boolean encode) {
		// The hex string is converted first; all hex forms end in the byte-array overloads.
		byte[] value = DataUtil.hexToByteArray(hexValue);
		return send(address, value, encode);
	}

	/** Send data to main service of BLE device. */
	public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic character, String hexValue, boolean encode) {
		byte[] value = DataUtil.hexToByteArray(hexValue);
		return send(gatt, character, value, encode);
	}

	@Deprecated
	public boolean send(String address, byte[] value) {
		return send(address, value, true);
	}

	/**
	 * 发送数据到已连接的Gatt服务.
	 * @param address 目标gatt服务的mac地址
	 * @param value 待发送的的数据
	 * @param encode boolean 加密标记
	 * @return 是否发送成功
	 */
	public boolean send(String address, byte[] value, boolean encode) {
		// The address form always writes to CHARACTERS[0] of PRIMARY_SERVICE.
		BluetoothGatt gatt = getBluetoothGatt(address);
		BluetoothGattCharacteristic character = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[0]);
		return send(gatt, character, value, encode);
	}

	/**
	 * 发送数据到已连接的Gatt服务
	 * @param gatt  {@link BluetoothGatt}
	 * @param character  {@link BluetoothGattCharacteristic}
	 * @param value 发送数据
	 * @param encode boolean 是否加密
	 * @return boolean
	 */
	public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic character, byte[] value, boolean encode) {

		// A null or empty payload, or a missing gatt or characteristic, returns false before
		// anything is changed.
		if (gatt == null || value == null || value.length <= 0 || character == null) {
			return false;
		}
		// The write type follows the characteristic's properties and is set before the value, so
		// the write below uses it.
		setCharacteristicWriteType(character);
		// Encoding replaces the payload, so the bytes actually written may differ from the
		// caller's array.
		if (encode) {
			value = mEncodeUtil.encodeMessage(value);
		}
		character.setValue(value);
		// Written directly, not queued; the return only says whether the write was started, and
		// completion arrives in onCharacteristicWrite.
		return gatt.writeCharacteristic(character);
	}

	/**
	 * 把发送数据加入指令队列，线程安全.
	 * @param address 目标gatt服务的mac地址
	 * @param hexStr 待发送的的数据
	 * @return 是否加入成功
	 */
	public boolean queueSend(String address, String hexStr, boolean encode) {
		// Converts the hex string and takes the address form, which targets CHARACTERS[0].
		byte[] value = DataUtil.hexToByteArray(hexStr);
		return queueSend(address, value, encode);
	}

	/**
	 * 把发送数据加入指令队列，线程安全.
	 * @param address 目标gatt服务的mac地址
	 * @param value 待发送的的数据
	 * @param encode 是否加密
	 * @return 是否加入成功
	 */
	public boolean queueSend(String address, byte[] value, boolean encode) {
		// Same target as send(address, ...), but the write goes through the task queue.
		BluetoothGatt gatt = getBluetoothGatt(address);
		BluetoothGattCharacteristic character = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[0]);
		return queueSend(gatt, character, value, encode);
	}

	/**
	 * 把发送数据加入指令队列，线程安全.
	 * @param gatt  {@link BluetoothGatt}
	 * @param character  {@link BluetoothGattCharacteristic}
	 * @param hexStr 待发送的的数据
	 * @param encode 是否加密
	 * @return boolean
	 */
	public boolean queueSend(BluetoothGatt gatt, BluetoothGattCharacteristic character, String hexStr, boolean encode) {
		byte[] value = DataUtil.hexToByteArray(hexStr);
		return queueSend(gatt, character, value, encode);
	}

	/**
	 * 把发送数据加入指令队列，线程安全.
	 * @param gatt  {@link BluetoothGatt}
	 * @param character  {@link BluetoothGattCharacteristic}
	 * @param value 待发送的的数据
	 * @param encode 是否加密
	 * @return boolean
	 */
	public boolean queueSend(BluetoothGatt gatt, BluetoothGattCharacteristic character, byte[] value, boolean encode) {

		// Same checks as the direct send, made at enqueue time.
		if (gatt == null || value == null || value.length <= 0 || character == null) {
			return false;
		}

		// The write type and encoding are fixed now, when the task is queued, not when it runs.
		setCharacteristicWriteType(character);
		if (encode) {
			value = mEncodeUtil.encodeMessage(value);
		}

		// The return says whether the handler accepted the task, not whether the write succeeded.
		return mGattTaskHandler.queueTask(new GattTask(gatt, character, GattTask.Type.write, value));
	}

	/**
	 * @param address Device's address
	 * @param deviceInfo device information {@link DeviceInfo}
	 * @return boolean
	 */
	public boolean readDeviceInfo(String address, DeviceInfo deviceInfo) {

		// Device_Name reads from the Generic Access service; every other value reads from Device
		// Information.
		BluetoothGatt gatt = getBluetoothGatt(address);
		UUID serUuid = GattAttributes.Device_Information;
		UUID charUuid = null;

		switch (deviceInfo) {
		case Model_Number:
			charUuid = GattAttributes.Model_Number;
			break;
		case Serial_Number:
			charUuid = GattAttributes.Serial_Number;
			break;
		case Firmware_Revision:
			charUuid = GattAttributes.Firmware_Revision;
			break;
		case Hardware_Revision:
			charUuid = GattAttributes.Hardware_Revision;
			break;
		case Software_Revision:
			charUuid = GattAttributes.Software_Revision;
			break;
		case Manufacturer_Name:
			charUuid = GattAttributes.Manufacturer_Name;
			break;
		case Device_Name:
			serUuid = GattAttributes.Generic_Access;
			charUuid = GattAttributes.Device_Name;
			break;
		default:
			break;
		}

		BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt, serUuid, charUuid);
		// Queued as a read; the value arrives through onCharacteristicRead.
		if (characteristic != null) {
			return mGattTaskHandler.queueTask(new GattTask(gatt, characteristic, GattTask.Type.read));
		}
		return false;
	}

	/**
	 * Is GATT operation is busy.
	 */
	public synchronized boolean isBusy() {
		// Reports the flag that the write, descriptor and read callbacks clear.
		return mBusy;
	}

	/**
	 * 根据发送数据的特征集，设置发送方式
	 * @param characteristic {@link BluetoothGattCharacteristic}
	 */
	private void setCharacteristicWriteType(BluetoothGattCharacteristic characteristic) {
		// A null characteristic is ignored.
		if (characteristic == null) {
			return;
		}

		String uuid = characteristic.getUuid().toString();
		int characteristicProperties = characteristic.getProperties();
		// Write-without-response wins over signed write, and signed write over default. A
		// characteristic offering both write and write-without-response is set to
		// WRITE_TYPE_NO_RESPONSE.
		if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
				== BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
			Log.d(TAG, "setCharacteristicWriteType() - uuid: " + uuid + "[write_no_response]");
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);// 发送免确定
		} else if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)
				== BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) {
			Log.d(TAG, "setCharacteristicWriteType() - uuid: " + uuid + "[signed_write]");

			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
		} else {
			Log.d(TAG, "setCharacteristicWriteType() - uuid: " + uuid + "[write]");
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
	}

	/**
	 * 把数据读取指令加入队列
	 * @param gatt  {@link BluetoothGatt}
	 * @param characteristic {@link BluetoothGattCharacteristic}
	 * @return boolean
	 */
	public boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Queued, so the read runs in turn with other queued tasks; the value comes back through
		// onCharacteristicRead.
		if (gatt == null || characteristic == null) {
			return false;
		}
		GattTask task = new GattTask(gatt, characteristic, GattTask.Type.read);
		return mGattTaskHandler.queueTask(task);
	}

	/**
	 * 设置模块寄存器参数
	 * @param address device address
	 * @param regFlag register flag
	 * @return boolean
	 */
	private boolean setReg(String address, final int regFlag) {
		// Flags outside the REG table are refused.
		if (regFlag < 0 || regFlag >= BleRegConstants.REG.length) {
			return false;
		}
		BluetoothGatt gatt = getBluetoothGatt(address);
		// Selecting a register writes its entry from REG to CHARACTERS[4]; the value or read that
		// follows then applies to that register.
		BluetoothGattCharacteristic character = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[4]);
		if (character != null) {
			setCharacteristicWriteType(character);
			// Queued, so it runs before any value write or read queued after it.
			return mGattTaskHandler.queueTask(new GattTask(gatt, character, GattTask.Type.write, BleRegConstants.REG[regFlag]));
		}
		return false;
	}

	/**
	 * 从模块中读取指定地址的寄存器值
	 * @param address address
	 * @return boolean
	 */
	private boolean readReg(String address) {
		BluetoothGatt gatt = getBluetoothGatt(address);
		// Reads CHARACTERS[3]; the reply is parsed in onCharacteristicRead through getRegData
		// using mRegFlag.
		BluetoothGattCharacteristic character = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[3]);
		if (character != null) {
			return mGattTaskHandler.queueTask(new GattTask(gatt, character, GattTask.Type.read));
		}
		return false;
	}

	/**
	 * 向指定的寄存器写入具体的值.
	 * 低字节在前，高字节在后.
	 * @param address Address of remote device
	 * @param regFlag The flag of writing register
	 * @param value The value set into register
	 */
	public void setReg(final String address, final int regFlag, int value) {
		// Two writes are queued in order: the register select on CHARACTERS[4], then the value on
		// CHARACTERS[2]. Queue order keeps the select ahead of the value.
		if (regFlag < 0 || regFlag >= BleRegConstants.REG.length) {
			Log.w(TAG, "Unknown regFlag: " + regFlag);
			return;
		}
		// 选择要写入的寄存器
		setReg(address, regFlag);
		// 向写入寄存器中写入具体的值
		byte[] regValue = getRegValue(regFlag, value);

		// The value write is queued on its own characteristic lookup, whatever the select call
		// returned.
		BluetoothGatt gatt = getBluetoothGatt(address);
		BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[2]);
		if(characteristic != null){
			setCharacteristicWriteType(characteristic);
			mGattTaskHandler.queueTask(new GattTask(gatt, characteristic, GattTask.Type.write, regValue));
		}
	}

	/**
	 * 设置从动设备的广播名称
	 * 
	 * @param address
	 *            从动设备的地址
	 * @param slaverName
	 *            从动设备广播名称
	 */
	public void setSlaverName(final String address, final String slaverName) {

		// Names of 1 to 20 characters are accepted; the limit counts chars, while the bytes sent
		// come from the platform default charset.
		if (slaverName == null || slaverName.length() == 0 || slaverName.length() > 20) {
			return;
		}

		// 选择要写入的寄存器
		setReg(address, 3);

		// 向写入寄存器中写入具体的值
		byte[] regValue = slaverName.getBytes();

		// Same two-step as setReg: select register 3, then write the name bytes to CHARACTERS[2].
		BluetoothGatt gatt = getBluetoothGatt(address);
		BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[2]);
		if (characteristic != null) {
			setCharacteristicWriteType(characteristic);
			mGattTaskHandler.queueTask(new GattTask(gatt, characteristic, GattTask.Type.write, regValue));
		}
	}

	public void setAdvMfr(final String address, final String mfrDat) {
		// Same 1 to 20 character limit and two-step as setSlaverName, using register 41.
		if (mfrDat == null || mfrDat.length() == 0 || mfrDat.length() > 20) {
			return;
		}
		setReg(address, 41);
		byte[] regValue = mfrDat.getBytes();

		BluetoothGatt gatt = getBluetoothGatt(address);
		BluetoothGattCharacteristic character = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[2]);
		if (character != null) {
			setCharacteristicWriteType(character);
			mGattTaskHandler.queueTask(new GattTask(gatt, character, GattTask.Type.write, regValue));
		}
	}

	/**
	 * 根据寄存器的类型，把输入的数值转换为相应的字节数组
	 * @param regFlag 设置项
	 * @param data UI传入的具体的值
	 * @return 返回字节数组
	 */
	private byte[] getRegValue(int regFlag, int data) {

		// Flags not listed return null.
		byte[] regValue = null;
		String hexString;

		switch (regFlag) {
			case 2:
			case 14:
			case 15:
			case 18:
			case 39:
				// One-byte registers keep only the low 8 bits: 300 becomes 0x2C.
				regValue = new byte[1];
				regValue[0] = (byte) data;
				break;
			case 16:
			case 17:
			case 36:
			case 37:
				// Four hex digits, stored low byte first per setReg's comment: 300 gives "012c"
				// and so 0x2C then 0x01. Values above 0xFFFF or negative ones format to more than
				// four digits.
				hexString = String.format("%04x", data);
				regValue = DataUtil.hexToReversedByteArray(hexString);
				break;
			case 38:
				// Eight hex digits, so the full int is sent in four bytes, low byte first.
				hexString = String.format("%08x", data);
				regValue = DataUtil.hexToReversedByteArray(hexString);
				break;
			default:
				break;
		}
		return regValue;
	}

	/**
	 * Read common register data.
	 * 
	 * @param address
	 *            Address of remote device
	 * @param regFlag
	 *            Flag of register
	 */
	public void readReg(final String address, final int regFlag) {

		// The select and the read are queued in that order, so the read returns the newly selected
		// register.
		if (regFlag < 0 || regFlag >= BleRegConstants.REG.length) {
			Log.w(TAG, "Unknown regFlag");
			return;
		}
		// Step1, set the expected register value
		if (setReg(address, regFlag)) {
			// Stored before the read is queued, as the reply can arrive before readReg returns.
			// A failed queue restores the previous flag.
			int previousRegFlag = mRegFlag;
			mRegFlag = regFlag;
			// Step2, read the register data
			if (!readReg(address)) {
				mRegFlag = previousRegFlag;
			}
		}
	}

	// 根据当前读取的寄存器解析返回的数据
	private String getRegData(byte[] data) {

		int value;
		String strValue;
		String device = null;
		// The reply is interpreted by the last requested register, not by anything in the data.
		switch (mRegFlag) {
		case 2:
		case 14:
		case 15:
		case 18:
		case 35:
		case 39:
			// A byte formatted with %x is treated as unsigned, so 0xC8 becomes "c8" and then 200.
			String hexStr = String.format("%x", data[0]);
			value = Integer.parseInt(hexStr, 16);
			return String.valueOf(value);
		case 3:
		case 41:
			// Text registers: zero bytes are dropped, each remaining byte maps to the char with
			// the same 0 to 255 code, and surrounding spaces are trimmed.
			StringBuilder sb = new StringBuilder(data.length);
			for (byte byteChar : data) {
				if (byteChar != 0) {
					sb.append((char) (byteChar & 0xFF));
				}
			}
			device = sb.toString();
			return device.trim();
		case 5:
			// Six bytes are shown in reverse order: bytes 11 22 33 44 55 66 become
			// "66:55:44:33:22:11".
			strValue = String.format("%02X:%02X:%02X:%02X:%02X:%02X", 
					data[5], data[4], data[3], data[2], data[1], data[0]);
			return strValue;
		case 16:
		case 17:
		case 36:
		case 37:
			// Two bytes read low byte first: {0x2C, 0x01} gives "012c", which is 300.
			strValue = String.format("%02x%02x", data[1], data[0]);
			value = Integer.valueOf(strValue, 16);
			return String.valueOf(value);
		case 19:
			// Bytes 0 to 2 are seconds, minutes and hours; bytes 3 and 4 are zero-based month and
			// day, hence the +1, so a stored 0 becomes "01".
			String hourMinuteSecond = String.format(Locale.ROOT, "%02d%02d%02d", data[2], data[1], data[0]);
			String monthDay = String.format(Locale.ROOT, "%02d%02d", data[3] + 1, data[4] + 1);
			String yearLowByte = String.format(Locale.ROOT, "%02x", data[5]);
			String yearHighByte = String.format(Locale.ROOT, "%02x",data[6]);
			// The year comes from byte 6 as the high byte and byte 5 as the low byte, joined as
			// hex.
			int year = Integer.parseInt(yearHighByte + yearLowByte, 16);
			String yearDigits = String.format(Locale.ROOT, "%04d", year);
			String totalTime = yearDigits + monthDay + hourMinuteSecond;
			// Parsed in the device's default time zone; SimpleDateFormat is lenient by default, so
			// an out-of-range field rolls over rather than failing.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
			long timestamp = System.currentTimeMillis();
			try {
				Date date = format.parse(totalTime);
				timestamp = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return String.valueOf(timestamp);
		case 34:
			// Version bytes are shown as hex "high.low", then at most one leading and one trailing
			// '0' are removed: data {0x10, 0x01} gives "1.10" and then "1.1".
			strValue = String.format("%x.%x", data[1], data[0]);
			if(strValue.charAt(0) == '0') {
				strValue = strValue.substring(1);
			}
			if (strValue.charAt(strValue.length() -1) == '0') {
				strValue = strValue.substring(0, strValue.length() - 1);
			}
			Log.d(TAG, "Firmware Version: " + strValue);
			return strValue;
		case 38:
			// Four bytes in reverse order as uppercase hex: {0x78, 0x56, 0x34, 0x12} gives
			// "12345678".
			return String.format(Locale.ROOT, "%02X%02X%02X%02X", data[3], data[2], data[1], data[0]);
		default:
			// Unknown flags return a readable description with a hex dump instead of null.
			device = "Unknown register data(" + mRegFlag + "): " + DataUtil.byteArrayToHex(data);
			break;
		}
		return device;
	}

	// ************************自动连接的代码************************//

	/**
	 * 自动重连定时器，重连mDeviceMap中autoConnect为true且未连接的设备。
	 */
	private Timer mAutoConnectTimer;

	/**
	 * 启动自动重连定时器。
	 */
	void startAutoConnectTimer(final int delay) {

		// Only one timer exists at a time; a call while it runs is ignored, even with a different
		// delay. The period is fixed when the timer is created, so a later setConnectTimeout only
		// affects the next timer.
		if (mAutoConnectTimer == null) {

			mAutoConnectTimer = new Timer();
			mAutoConnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {

					Log.d(TAG, "AutoConnectTimer running...");
					// The task stops its own timer once Bluetooth is off or nothing is left to
					// connect; cancelling from inside the task prevents further runs.
					if (!mBluetoothAdapter.isEnabled() || isStopAutoConnectTimer()) {
						stopAutoConnectTimer();
						return;
					}

					// 自动重连配置了autoConnect为true的设备
					synchronized (mDeviceMap) {
						for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
							DeviceRepresent dp = entry.getValue();
							if (dp.autoConnect && !dp.isConnected()) {
								// In queue mode only the first disconnected flagged device gets an
								// attempt; the rest are refused by connect() and retried on a
								// later run, so three flagged devices are tried about one per
								// period.
								connect(dp.address, true);
							}
						}
					}
				}
			}, delay, mConnectTimeout + 100);
		}
	}

	/** 停止自动重连定时器。 */
	private void stopAutoConnectTimer() {
		// The field is cleared because a cancelled Timer cannot be scheduled again; the next start
		// creates a new one.
		if (mAutoConnectTimer != null) {
			mAutoConnectTimer.cancel();
			mAutoConnectTimer = null;
			Log.d(TAG, "stopAutoConnectTimer()");
		}
	}

	private boolean isStopAutoConnectTimer(){
		// Stop when nothing is flagged or the connection cap is reached. Otherwise keep running
		// while any flagged device is disconnected: with two flagged, one connected and a cap of
		// 4, the timer continues.
		if (getAutoConnectCount() == 0 || getConnectedNumber() >= mMaxConnectedNumber) {
			return true;
		}

		// 仍有需要自动重连且未连接的设备时不停止
		synchronized (mDeviceMap) {
			for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
				if (entry.getValue().autoConnect && !entry.getValue().isConnected()) {
					return false;
				}
			}
		}
		return true;
	}

	private int getAutoConnectCount(){
		// Counts flagged entries whether or not they are connected.
		int count = 0;
		synchronized (mDeviceMap) {
			for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
				if (entry.getValue().autoConnect) {
					count++;
				}
			}
		}
		return count;
	}

	// ************************属性的代码************************//

	/**
	 * 传入的数据是否解密；
	 * true？带解密的进入回调；false？直接原样返回到回调。
	 * @param isDecode
	 */
	public void setDecode(boolean isDecode){
		// Affects only notifications received after the call.
		this.isDecode = isDecode;
	}

	/**
	 * 获取最多同时连接的设备数量
	 * @return 设备数量
	 */
	public int getMaxConnectedNumber() {
		return mMaxConnectedNumber;
	}

	/**
	 * 设置最多同时连接的设备数量。
	 * @param max 最大数
	 */
	public void setMaxConnectedNumber(int max){
		// No range check; lowering the value does not disconnect anything, it only affects later
		// connect and auto-connect checks.
		this.mMaxConnectedNumber = max;
	}

	/** 获取连接超时时间 */
	public int getConnectTimeout() {
		return mConnectTimeout;
	}

	/** 设置连接超时时间。最小值为2500(ms)。 */
	public void setConnectTimeout(int connectTimeout) {

		// Values under 2500 are ignored silently and the previous timeout is kept.
		if (connectTimeout < 2500)
			return;

		mConnectTimeout = connectTimeout;
	}

	/**
	 * 设置快速连接模式。
	 * @param inQueue boolean 是否使用队列连接方式
	 *            true：使用指令队列连接；<br>
	 *            false：多台设备可以同时连接。
	 */
	public void setConnectInQueue(boolean inQueue){
		// With false, connect() skips the one-at-a-time check; the connecting flag is still set
		// and cleared as before.
		mConnectInQueue = inQueue;
	}

	/**
	 * 根据蓝牙地址得到对应设备的连接状态。
	 * 
	 * @param address device's address
	 * @return {@link BluetoothProfile#STATE_CONNECTED} means had connected to this device <br>
	 *         {@link BluetoothProfile#STATE_CONNECTING} means has connecting to this device <br>
	 *         {@link BluetoothProfile#STATE_DISCONNECTED} means there has been no conection to
	 *         this device
	 */
	public int getConnectionState(String address) {
		synchronized (mDeviceMap) {
			// An address never seen reports DISCONNECTED.
			if (mDeviceMap.containsKey(address))
				return mDeviceMap.get(address).connectionState;
			return BluetoothProfile.STATE_DISCONNECTED;
		}
	}

	/**
	 * if autoConnect is true , it trys to connect device repeatlly, if is
	 * false, only try to make connection release.
	 */
    public void setAutoConnect(String address, boolean autoConnect) {

        // Only addresses already in the map are affected; unlike connect(List), no entry is
        // created here.
        if (address == null) {
            return;
        }

        synchronized (mDeviceMap) {
            if (mDeviceMap.containsKey(address)) {
                DeviceRepresent deviceRepresent = mDeviceMap.get(address);
                if (autoConnect) {
                    // Enabling is refused silently once the flagged count reaches the cap, and it
                    // does not start the retry timer.
                    if (getAutoConnectCount() < mMaxConnectedNumber) {
                        deviceRepresent.autoConnect = true;
                    }
                }
                // Disabling releases an unconnected entry at once; a connected device stays
                // connected but will not be retried after it drops.
                if (!autoConnect) {
                    deviceRepresent.autoConnect = false;
                    // 未连接时释放连接资源
                    if (!deviceRepresent.isConnected()) {
                        deviceRepresent.close();
                    }
                }
            }
        }

		// 停止自动重连定时器
		if (getAutoConnectCount() == 0) {
			// The timer is stopped only when no device is flagged any more.
			stopAutoConnectTimer();
		}
    }

	/**
	 * 获取和设备连接的BluetoothGatt对象。
	 * 
	 * @param address device's address
	 */
	public BluetoothGatt getBluetoothGatt(String address) {
		// Returns null for an address the service has never seen.
		synchronized (mDeviceMap) {
			if (mDeviceMap.containsKey(address)) {
				return mDeviceMap.get(address).bluetoothGatt;
			}
			return null;
		}
	}

	/**
	 * 关闭GATT客户端。关闭后，其他操作不再有效。
	 */
	public void closeBluetoothGatt(String address) {
		synchronized (mDeviceMap) {
			if (mDeviceMap.containsKey(address)) {
				// The entry stays in the map; only its GATT client is closed.
				mDeviceMap.get(address).closeGatt();
			}
		}
	}

	/**
	 * 断开连接。异步操作，状态由onConnectionStateChange抛出，
	 * 
	 * @param address device's address
	 */
	public void disconnect(String address) {
		synchronized (mDeviceMap) {
			if (mDeviceMap.containsKey(address)) {
				// Asynchronous: the result arrives through onConnectionStateChange. The
				// autoConnect flag is left as it is, so a flagged device will be reconnected by
				// the timer.
				mDeviceMap.get(address).disconnect();
			}
		}
	}

	/**
	 * 断开所有设备连接，停止所有连接
	 */
	public void disconnectAll() {
		synchronized (mDeviceMap) {
			for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
				DeviceRepresent dp = entry.getValue();
				// The flag is cleared first so the disconnect events that follow do not restart
				// the retry timer; devices not connected are closed at once.
				dp.autoConnect = false;
				if (dp.isConnected()) {
					dp.disconnect();
				} else {
					dp.close();
				}
			}
		}

        // Stopped after the loop, since every flag is now false.
        stopAutoConnectTimer();
    }

	/** Close all BluetoothGatt. */
	private void close() {
		// Only onDestroy calls this; after it the map is empty and every address is unknown.
		synchronized (mDeviceMap) {
			for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
				DeviceRepresent dp = entry.getValue();
				dp.close();
			}
			mDeviceMap.clear();
		}
	}

	/** 获取已连接设备数。 **/
	public int getConnectedNumber() {
		// Counts only entries reporting connected, not ones still connecting.
		int result = 0;
		synchronized (mDeviceMap) {
			for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
				if (entry.getValue().isConnected())
					++result;
			}
		}
		return result;
	}

	/**
	 * 已连接设备。
	 *
	 * @return a list of connected devices
	 */
	public List<BluetoothDevice> getConnectedDevices() {
		List<BluetoothDevice> connectedDevices = new ArrayList<>();
		synchronized (mDeviceMap) {
			try {
				for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
					// The remote device is looked up for every entry before the connected check;
					// an invalid address throws, which ends the loop and returns the devices
					// collected so far.
					BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(entry.getKey());
					if (entry.getValue().isConnected()) {
						connectedDevices.add(bluetoothDevice);
					}
				}
			}catch (Exception e){
				Log.e(TAG, "getConnectedDevices()");
				e.printStackTrace();
			}
        }
        return connectedDevices;
    }

    // ************************读取RSSI***********************//

	/**
	 * 开启定时读取距离线程
	 *
	 * @param period
	 *            间隔读取时间
	 */
	public void startReadRssi(int period) {
		// A period below 1 is ignored. Only devices connected now get a timer; devices that
		// connect later need another call.
		if (period < 1)
			return;

		// Start reading threads of connected devices
		synchronized (mDeviceMap) {
			for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
				if (entry.getValue().isConnected()) {
					entry.getValue().startRssiReadTimer(period);
				}
			}
		}
	}

	/** 开启定时读取距离线程 */
	public void startReadRssi(String address, int period) {
		// Ignored for a period below 1, an unknown address, or a device not connected.
		if (period < 1)
			return;
		synchronized (mDeviceMap) {
			if (mDeviceMap.containsKey(address) && mDeviceMap.get(address).isConnected()) {
				mDeviceMap.get(address).startRssiReadTimer(period);
			}
		}
	}

	/** 停止读取距离 */
	public void stopReadRssi(String address) {
		synchronized (mDeviceMap) {
			if (mDeviceMap.containsKey(address)) {
				mDeviceMap.get(address).cancelRssiReadTimer();
			}
		}
	}

	/** 停止读取距离 */
	public void stopReadRssi() {
		synchronized (mDeviceMap) {
			// Cancels the RSSI timer of every entry, connected or not.
			for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
				entry.getValue().cancelRssiReadTimer();
			}
		}
	}

	// ************************蓝牙打开关闭的广播接收线************************//

	/** 监听蓝牙开关的状态及指令队列取消 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {

				// A missing extra counts as STATE_OFF, which does nothing.
				final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);

				switch (bluetoothState) {
				case BluetoothAdapter.STATE_ON:
					// If auto connect counter is more than 0
					// start auto connect timer in 4 seconds
					if (getAutoConnectCount() > 0) {
						startAutoConnectTimer(4000);
					}
					break;
				// Disconnects are reported on turning off rather than on off.
				case BluetoothAdapter.STATE_TURNING_OFF:
					// Bluetooth will turn off, disconnect all connections.
					btOffEvent();
					Log.w(TAG, "Bluetooth turning off.");
					break;
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				default:
					break;
				}

			} else if (GattTaskHandler.ACTION_CANCELED.equals(intent.getAction())) {
				// After cancellation the queue-based methods cannot be used until the service is
				// created again.
				cancelGattTaskThread();
			}
		}
	};

    private void btOffEvent(){
    	synchronized (mDeviceMap) {
			// Every entry is marked disconnected and reported, whether or not it was connected,
			// then closed. autoConnect flags are kept, so STATE_ON restarts retries after 4000 ms.
			isHasDeviceConnecting = false;
			for (Map.Entry<String, DeviceRepresent> entry : mDeviceMap.entrySet()) {
				DeviceRepresent dp = entry.getValue();
				dp.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
				for (BleCallBack callBack : mBleCallBacks) {
					callBack.onDisconnected(dp.address);
				}
				dp.close();
			}
		}
	}

	/**
	 * 通过反射调用BluetoothGatt的refresh()，清除手机上对该设备GATT服务的缓存。
	 *
	 * @param address
	 *            蓝牙设备地址
	 */
	public boolean refresh(String address) {
		try {
			BluetoothGatt gatt = getBluetoothGatt(address);
			if (gatt == null) {
				return false;
			}
			// Called through reflection because refresh is not public; if the method is missing,
			// getMethod throws and the catch returns false.
			Method localMethod = gatt.getClass().getMethod("refresh");
			if (localMethod == null) {
				return false;
			}

			// Unboxes the Boolean returned by the invoked method.
			boolean result = (Boolean) localMethod.invoke(gatt);
			if (result){
				Log.i(TAG, "refresh() - success!");
			}else{
				Log.e(TAG, "refresh() - failed!");
			}
			return result;
		} catch (Exception e) {
			Log.e(TAG, "refresh() - " + address);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 添加一个BleCallBack对象
	 * @param callBack BleCallBack
	 * @return false 该对象已存在于回调集中
	 */
	public boolean addBleCallBack(BleCallBack callBack) {
		// Duplicates are judged by equals; a callback already present is not added twice.
		if(!mBleCallBacks.contains(callBack)){
			mBleCallBacks.add(callBack);
			return true;
		}
		return false;
	}

	/**
	 * 删除一个BleCallBack对象
	 * @param callBack BleCallBack
	 */
	public void removeBleCallBack(BleCallBack callBack) {
		mBleCallBacks.remove(callBack);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Ordered so incoming GATT events and pending connect threads are ignored first, clients
		// get nothing more, the queue and timers stop before close() empties the map, and the
		// receivers are unregistered last.
		isActive = false;
		mBleCallBacks.clear();
		cancelGattTaskThread();
		stopAutoConnectTimer();
		stopReadRssi();
		close();
		unregisterReceiver(mBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}
}
