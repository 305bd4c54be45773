/*
 * Runs BLE scans through one lazily made instance and offers static helpers that check and request
 * what scanning needs: permissions, Bluetooth and location services. startScan stores a listener
 * and starts a scan, using the legacy adapter callback below API 21 and BluetoothLeScanner from
 * 21. Each scan ends itself after SCAN_PERIOD through a main-thread handler, and start, stop,
 * results and failures go to the one listener. requestScan keeps a callback and request code in
 * static fields, checks the two permissions that apply to the OS level, and either reports
 * readiness at once or asks the system. The host must forward its permission results to
 * onRequestPermissionsResult, which leads to readiness, a rationale request or denial on that same
 * callback.
 */
package com.ixreno.ble.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import java.util.List;

@SuppressLint("MissingPermission")
public final class LeScanner {
    private static final String TAG = "LeScanner";

    /**
     * Passed with ACTION_REQUEST_ENABLE, so the host sees this code in its activity result for the
     * Bluetooth prompt.
     */
    public static final int REQUEST_ENABLE_BT = 233;
    /**
     * Scan length in milliseconds before the handler stops it.
     */
    private static final int SCAN_PERIOD = 5000;
    private static LeScanner mLeScanner;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards against a second start while scanning and makes a stop a no-op when idle.
     */
    private boolean mScanning;
    /**
     * A single listener; each startScan replaces it, so an earlier caller stops receiving events.
     */
    private OnLeScanListener mOnScanListener;

    /**
     * Built only from API 21, as its superclass is absent before that; on older systems
     * mScanCallback stays null and only mLeScanCallback is used.
     */
    private LeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new NewScanCallback();
        }
    }

    /**
     * 判断版本，调用扫描方法
     */
    @SuppressLint("MissingPermission")
    private void scanLeDevice(final boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //API 18
            scanLeDeviceWithApi18(enable);
        } else {
            /* API >= 21*/
            scanLeDeviceWithApi21(enable);
        }
    }

    private void scanLeDeviceWithApi18(final boolean enable) {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, a start request does nothing and the listener hears no onScanStart.
        if (enable && btAdapter.isEnabled()) {
            if (!mScanning) {
                mScanning = true;
                //5秒后停止扫描
                mHandler.postDelayed(mStopScan, SCAN_PERIOD);
                //开始扫描
                btAdapter.startLeScan(mLeScanCallback);
                if (mOnScanListener != null) mOnScanListener.onScanStart();
            }
        }
        if (!enable && mScanning) {
            // The pending auto-stop is removed, so it cannot cut a later scan short.
            mHandler.removeCallbacks(mStopScan);
            btAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
            if (mOnScanListener != null) mOnScanListener.onScanStop();
        }
    }

    /**
     * 5秒后停止扫描
     */
    private Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            // Goes through scanLeDevice so the API-specific stop runs and the listener receives
            // onScanStop.
            scanLeDevice(false);
        }
    };

    /**
     * API < 21 搜索回调
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mOnScanListener != null) {
                mOnScanListener.onLeScan(new LeScanResult(device, rssi, scanRecord));
            }
        }
    };

    /**
     * 创建回调
     * API >= 21 使用
     */
    private NewScanCallback mScanCallback;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanLeDeviceWithApi21(final boolean enable) {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be on and no scan running; a second start while scanning is ignored.
        if (enable && btAdapter.isEnabled() && !mScanning) {
            BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
            //蓝牙未打开时btScanner为空
            if (btScanner == null) {
                Log.e(TAG, "scanner is null");
                // Returns before mScanning is set, so a later call can try again; the listener is
                // not told.
                return;
            }
            mScanning = true;
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            // A report delay of 0 delivers each result as it is found instead of in batches.
            final ScanSettings scanSettings = new ScanSettings.Builder()
                    //设置均衡扫描模式
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(0)
                    .build();
            // A null filter list reports every advertiser in range.
            btScanner.startScan(null, scanSettings, mScanCallback);
            if (mOnScanListener != null) mOnScanListener.onScanStart();
        }
        if (!enable && mScanning) {
            mHandler.removeCallbacks(mStopScan);
            // The scanner is fetched again because it is null once Bluetooth is off; then only the
            // state is reset and onScanStop sent.
            BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
            if (scanner != null) scanner.stopScan(mScanCallback);
            mScanning = false;
            if (mOnScanListener != null) mOnScanListener.onScanStop();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class NewScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d(TAG, "onScanResult() - " + result.getDevice() + " [" + result.getDevice().getName() + "]");
            if (mOnScanListener != null) {
                ScanRecord scanRecord = result.getScanRecord();
                // Results without a scan record are dropped and never reach the listener.
                if (scanRecord != null) {
                    LeScanResult scanResult = new LeScanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                    mOnScanListener.onLeScan(scanResult);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batches are only logged, never passed to the listener.
            Log.i(TAG, "onBatchScanResults() - " + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED: {
                    Log.e(TAG, "SCAN_FAILED_ALREADY_STARTED");
                    break;
                }
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: {
                    Log.e(TAG, "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    break;
                }
                case SCAN_FAILED_FEATURE_UNSUPPORTED: {
                    Log.e(TAG, "SCAN_FAILED_FEATURE_UNSUPPORTED");
                    break;
                }
                case SCAN_FAILED_INTERNAL_ERROR: {
                    Log.e(TAG, "SCAN_FAILED_INTERNAL_ERROR");
                    break;
                }
                default: {
                    Log.e(TAG, "onScanFailed() - unknown error: " + errorCode);
                    break;
                }
            }
            // mScanning is left as it is, so the pending auto-stop still runs and reports
            // onScanStop.
            if (mOnScanListener != null) mOnScanListener.onScanFailed(errorCode);
        }
    }

    // ******************************** SCAN DEVICE *********************************

    private static LeScanner getInstance() {
        if (mLeScanner == null) {
            mLeScanner = new LeScanner();
        }
        return mLeScanner;
    }

    /**
     * 开始扫描
     */
    public static void startScan(OnLeScanListener listener) {
        // The listener is set before starting so it receives onScanStart; if a scan is already
        // running, only the listener changes.
        getInstance().mOnScanListener = listener;
        getInstance().scanLeDevice(true);
    }

    /**
     * 停止扫描
     */
    public static void stopScan() {
        // Does nothing when no scan is running.
        getInstance().scanLeDevice(false);
    }

    // ******************************** SCAN DEVICE *********************************


    // ***************************** CHECK AND REQUEST *************************************

    /**
     * 判断是否打开位置信息
     */
    public static boolean isLocationEnabled(@NonNull Context context) {
        // Only the GPS provider is checked, so a device with just network location turned on reads
        // as disabled.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    public static boolean hasFineLocationPermission(@NonNull Context context) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either location permission is enough here.
     */
    public static boolean hasLocationPermission(@NonNull Context context) {
        boolean pf = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean pc = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return pf || pc;
    }

    public static void requestEnableBluetooth(@NonNull final Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public static void requestEnableLocation(@NonNull final Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void startAppDetailsActivity(@NonNull Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens this app's own details page in system settings.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    // *********************** BLE SCAN REQUEST **********************

    /**
     * 判断是否打开蓝牙连接
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Static state shared by both requestScan overloads and both result handlers; a new request
     * overwrites the previous one's callback and code.
     */
    private static int mRequestCode;
    private static ScanRequestCallback mScanRequestCallback;

    public static void requestScan(Activity activity, int requestCode, ScanRequestCallback callback) {
        mScanRequestCallback = callback;
        mRequestCode = requestCode;

        // Below Android 12 the pair is coarse and fine location; from 12 it is Bluetooth scan and
        // connect. The result handlers read grants by index in this order.
        String[] permissions = new String[2];
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
            permissions[1] = Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            permissions[0] = Manifest.permission.BLUETOOTH_SCAN;
            permissions[1] = Manifest.permission.BLUETOOTH_CONNECT;
        }

        int p0 = ActivityCompat.checkSelfPermission(activity, permissions[0]);
        int p1 = ActivityCompat.checkSelfPermission(activity, permissions[1]);
        // When both are already granted, readiness is checked at once and no system dialog
        // appears.
        if (p0 == PackageManager.PERMISSION_GRANTED && p1 == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(activity);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void requestScan(Fragment fragment, int requestCode, ScanRequestCallback callback) {
        mScanRequestCallback = callback;
        mRequestCode = requestCode;

        String[] permissions = new String[2];
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
            permissions[1] = Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            permissions[0] = Manifest.permission.BLUETOOTH_SCAN;
            permissions[1] = Manifest.permission.BLUETOOTH_CONNECT;
        }

        int p0 = ActivityCompat.checkSelfPermission(fragment.requireActivity(), permissions[0]);
        int p1 = ActivityCompat.checkSelfPermission(fragment.requireActivity(), permissions[1]);
        if (p0 == PackageManager.PERMISSION_GRANTED && p1 == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(fragment.requireActivity());
        } else {
            // The system returns these results to the fragment, which must pass them to the
            // Fragment overload of onRequestPermissionsResult.
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Without a callback nothing happens. Bluetooth is checked before location: below Android 12
     * with Bluetooth on and GPS off, the callback gets onLocationServiceDisabled; from 12 location
     * is not checked.
     */
    private static void onPermissionGranted(Context context) {
        if (mScanRequestCallback == null) return;
        if (!isBluetoothEnabled(context)) {
            mScanRequestCallback.onBluetoothDisabled();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (isLocationEnabled(context)) {
                mScanRequestCallback.onReady();
            } else {
                mScanRequestCallback.onLocationServiceDisabled();
            }
        } else {
            mScanRequestCallback.onReady();
        }
    }

    public static void onRequestPermissionsResult(Activity activity,
                                                  int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        // Other request codes are ignored, and so is an interrupted request's empty result.
        // grantResults is read as two entries in the order the permissions were requested.
        if (requestCode == mRequestCode) {
            // 请求被中断时结果为空
            if (grantResults.length < 2 || permissions.length < 2) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "用户允许了权限");
                onPermissionGranted(activity);
            } else {
                // A rationale flag on either permission means the user may still be asked; the
                // callback receives a request holding the same activity, permissions and code.
                // Both flags false after a denial is treated as a final refusal.
                boolean b0 = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
                boolean b1 = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[1]);
                if (b0 || b1) {
                    Log.e(TAG, "用户拒绝了权限，需要向用户说明使用该权限的理由");
                    if (mScanRequestCallback != null) {
                        ScanPermissionRequest request = new ScanPermissionRequest(activity, permissions, requestCode);
                        mScanRequestCallback.shouldShowPermissionRationale(request);
                    }
                } else {
                    Log.e(TAG, "用户拒绝了权限且不再提醒");
                    if (mScanRequestCallback != null) {
                        mScanRequestCallback.onPermissionDenied();
                    }
                }
            }
        }
    }

    public static void onRequestPermissionsResult(Fragment fragment,
                                                  int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        // Works like the Activity overload, but the rationale flags are read through the fragment
        // and readiness is checked with its activity.
        if (requestCode == mRequestCode) {
            // 请求被中断时结果为空
            if (grantResults.length < 2 || permissions.length < 2) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "用户允许了权限");
                onPermissionGranted(fragment.requireActivity());
            } else {
                boolean b0 = fragment.shouldShowRequestPermissionRationale(permissions[0]);
                boolean b1 = fragment.shouldShowRequestPermissionRationale(permissions[1]);
                if (b0 || b1) {
                    Log.e(TAG, "用户拒绝了权限，需要向用户说明使用该权限的理由");
                    if (mScanRequestCallback != null) {
                        ScanPermissionRequest request = new ScanPermissionRequest(fragment, permissions, requestCode);
                        mScanRequestCallback.shouldShowPermissionRationale(request);
                    }
                } else {
                    Log.e(TAG, "用户拒绝了权限且不再提醒");
                    if (mScanRequestCallback != null) {
                        mScanRequestCallback.onPermissionDenied();
                    }
                }
            }
        }
    }

}
