/*
 * Runs Bluetooth LE scans through one lazily created shared instance and forwards each sighting to
 * a single OnLeScanListener as a LeScanResult. startScan stores the listener and, by SDK level,
 * uses either the old adapter callback or the BluetoothLeScanner path. Both paths set mScanning,
 * post a stop runnable on the main looper for five seconds later, and report start and stop to the
 * listener. The static requestScan helpers store a callback and request code, then ask for
 * location permissions below Android 12 or scan/connect permissions from 12 on. The host must pass
 * its permission result to onRequestPermissionsResult, so that onPermissionGranted can check
 * Bluetooth, and below 12 location services, before calling onReady.
 */
package com.ixreno.ble.scan;

import android.Manifest;
import android.annotation.SuppressLint;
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
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Lint's missing-permission check is turned off for the whole class, so nothing here checks that
 * permissions were granted before startScan; they are obtained through the requestScan flow.
 */
@SuppressLint("MissingPermission")
public final class LeScanner {
    private static final String TAG = "LeScanner";

    /* 停止扫描的延迟时间 */
    private static final int SCAN_PERIOD = 5 * 1000;

    /**
     * Passed with ACTION_REQUEST_ENABLE, so the activity's onActivityResult can recognise the
     * Bluetooth-enable answer by this code.
     */
    public static final int REQUEST_ENABLE_BT = 0xE9;

    /**
     * Created on the first getInstance call; every static startScan and stopScan acts on this one
     * object.
     */
    private static LeScanner mLeScanner;

    /**
     * Bound to the main looper, so the automatic stop runs on the UI thread whatever thread
     * started the scan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Blocks a second start while a scan runs and makes a stop a no-op when idle; it is set only
     * once a scan really starts.
     */
    private boolean mScanning;

    private OnLeScanListener mOnScanListener;

    /**
     * NewScanCallback extends ScanCallback, which exists only from API 21, so below that
     * mScanCallback stays null and only mLeScanCallback is used.
     */
    private LeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new NewScanCallback();
        }
    }


    private static LeScanner getInstance() {
        if (mLeScanner == null) {
            mLeScanner = new LeScanner();
        }
        return mLeScanner;
    }


    /**
     * 扫描蓝牙设备
     *
     * @param enable true - 开启扫描
     *               false - 停止扫描
     */
    private void scanLeDevice(boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanLeDeviceWithApi18(enable);
        } else {
            scanLeDeviceWithApi21(enable);
        }
    }

    private void scanLeDeviceWithApi18(boolean enable) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is off or a scan is already running, an enable request does nothing and
        // the listener gets no onScanStart.
        if (enable && btAdapter.isEnabled() && !mScanning) {
            mScanning = true;
            // After 5000 ms mStopScan calls stopScan, which ends this scan and also drops the
            // listener.
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            btAdapter.startLeScan(mLeScanCallback);
            if (mOnScanListener != null) {
                mOnScanListener.onScanStart();
            }
        }

        if (!enable && mScanning) {
            // Cancelling the pending timer matters: otherwise, after a manual stop and a new
            // startScan, the old timer would end the new scan early and clear its listener.
            mHandler.removeCallbacks(mStopScan);
            btAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
            if (mOnScanListener != null) {
                mOnScanListener.onScanStop();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanLeDeviceWithApi21(boolean enable) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (enable && btAdapter.isEnabled() && !mScanning) {
            BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
            // The scanner can be null while Bluetooth is off; returning before mScanning is set
            // leaves a later call free to try again, and no start event is sent.
            if (scanner == null) {
                Log.e(TAG, "scanner is null");
                return;
            }
            mScanning = true;
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            // A report delay of 0 sends each result at once through onScanResult instead of
            // batching them.
            ScanSettings.Builder scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(0);
            // From Android 8, turning legacy off and allowing all PHYs also reports extended
            // advertisements, not only legacy ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                scanSettings.setLegacy(false)
                        .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
            }
            // A null filter list means every advertiser in range is reported.
            scanner.startScan(null, scanSettings.build(), mScanCallback);
            if (mOnScanListener != null) {
                mOnScanListener.onScanStart();
            }
        }

        if (!enable && mScanning) {
            mHandler.removeCallbacks(mStopScan);
            // The scanner is fetched again and may now be null if Bluetooth was turned off; the
            // state is still reset and onScanStop still sent.
            BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
            mScanning = false;
            if (mOnScanListener != null) {
                mOnScanListener.onScanStop();
            }
        }
    }

    private NewScanCallback mScanCallback;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class NewScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (mOnScanListener != null) {
                // Results with no scan record are dropped; the raw advertisement bytes from
                // getBytes go into LeScanResult.
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null) {
                    LeScanResult leScanResult = new LeScanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                    mOnScanListener.onLeScan(leScanResult);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batched results are only logged and never reach the listener.
            Log.i(TAG, "onBatchScanResults() - " + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Each known failure code is logged by name. mScanning is not reset here, so it stays
            // true until the timer or stopScan runs.
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    Log.e(TAG, "SCAN_FAILED_ALREADY_STARTED");
                    break;

                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.e(TAG, "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    break;

                case SCAN_FAILED_INTERNAL_ERROR:
                    Log.e(TAG, "SCAN_FAILED_INTERNAL_ERROR");
                    break;

                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e(TAG, "SCAN_FAILED_FEATURE_UNSUPPORTED");
                    break;

                default:
                    Log.e(TAG, "onScanFailed() - unknown error: " + errorCode);
                    break;
            }
            if (mOnScanListener != null) {
                mOnScanListener.onScanFailed(errorCode);
            }
        }
    }

    /**
     * Points at the static stopScan, so the timeout takes the same path as a manual stop,
     * including clearing the listener.
     */
    private final Runnable mStopScan = LeScanner::stopScan;

    /**
     * Pre-Lollipop callback; passes device, RSSI and raw record straight through with no check on
     * the record.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (mOnScanListener != null) {
                        mOnScanListener.onLeScan(new LeScanResult(device, rssi, scanRecord));
                    }
                }
            };

    /**
     * The listener is replaced even while a scan runs. scanLeDevice(true) then does nothing, so
     * the new listener gets the rest of the running scan's results but no onScanStart.
     */
    public static void startScan(OnLeScanListener listener) {
        getInstance().mOnScanListener = listener;
        getInstance().scanLeDevice(true);
    }

    /**
     * Can be called while idle: scanLeDevice(false) then does nothing and only the listener is
     * cleared.
     */
    public static void stopScan() {
        getInstance().scanLeDevice(false);
        // Told of the stop, the listener is let go, so the shared instance keeps no caller alive.
        getInstance().mOnScanListener = null;
    }

    public static boolean isLocationEnabled(@NonNull Context context) {
        //noinspection ConstantConditions
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts, so network-only (battery-saving) location reads as enabled.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean hasFineLocationPermission(@NonNull Context context) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Either fine or coarse location is enough here, unlike hasFineLocationPermission.
     */
    public static boolean hasLocationPermission(@NonNull Context context) {
        boolean hasFineLocationPermission = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        boolean hasCoarseLocationPermission = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        return hasFineLocationPermission || hasCoarseLocationPermission;
    }

    public static void requestEnableBluetooth(@NonNull Activity activity) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back to the activity's onActivityResult with REQUEST_ENABLE_BT.
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    public static void requestEnableLocation(@NonNull Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Started without a result code, so the caller has to check isLocationEnabled again on
        // return.
        activity.startActivity(intent);
    }

    public static void startAppDetailsActivity(@NonNull Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens this app's own details page, where denied permissions can be
        // granted by hand.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Shared between requestScan and onRequestPermissionsResult; each new requestScan overwrites
     * the earlier callback and code.
     */
    private static ScanRequestCallback mScanRequestCallback;
    private static int mRequestCode;

    public static void requestScan(Activity activity, int requestCode, ScanRequestCallback callback) {
        mScanRequestCallback = callback;
        mRequestCode = requestCode;
        String[] permissions = new String[2];
        // Below Android 12 (S), BLE scans need location permission; from S on, BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
            permissions[1] = Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            permissions[0] = Manifest.permission.BLUETOOTH_SCAN;
            permissions[1] = Manifest.permission.BLUETOOTH_CONNECT;
        }
        int permission0Result = ActivityCompat.checkSelfPermission(activity, permissions[0]);
        int permission1Result = ActivityCompat.checkSelfPermission(activity, permissions[1]);
        // If either permission is missing, both are requested and the answer arrives later through
        // the host's permission callback; if both are held, the checks run at once.
        if (permission0Result != PackageManager.PERMISSION_GRANTED || permission1Result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            onPermissionGranted(activity);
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
        int permission0Result = ActivityCompat.checkSelfPermission(fragment.requireActivity(), permissions[0]);
        int permission1Result = ActivityCompat.checkSelfPermission(fragment.requireActivity(), permissions[1]);
        if (permission0Result != PackageManager.PERMISSION_GRANTED || permission1Result != PackageManager.PERMISSION_GRANTED) {
            // Asked through the fragment, so the result goes to the fragment's
            // onRequestPermissionsResult, which should forward it to the Fragment overload here.
            fragment.requestPermissions(permissions, requestCode);
        } else {
            onPermissionGranted(fragment.requireActivity());
        }
    }

    /**
     * Checks run in order: Bluetooth first, then location services only below S. Example: on
     * Android 11 with Bluetooth on and location off, the callback gets onLocationServiceDisabled.
     * Nothing happens if no callback is stored.
     */
    private static void onPermissionGranted(Context context) {
        if (mScanRequestCallback != null) {
            if (!isBluetoothEnabled(context)) {
                mScanRequestCallback.onBluetoothDisabled();
            } else {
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
        }
    }


    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        // Results with other request codes are ignored, so the host can forward every permission
        // result here.
        if (requestCode == mRequestCode) {
            // 请求被中断时结果为空
            if (grantResults.length < 2 || permissions.length < 2) {
                return;
            }
            // Both permissions must be granted; one grant and one denial takes the denial branch.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // 用户允许了权限
                Log.i(TAG, "用户允许了权限");
                onPermissionGranted(activity);
            } else {
                boolean shouldShowRequestPermissionRationale0 = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
                boolean shouldShowRequestPermissionRationale1 = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[1]);

                // When neither permission has a rationale flag set after a denial, it is reported
                // as permanent through onPermissionDenied. Otherwise the callback gets a
                // ScanPermissionRequest with the same permissions and code, so it can explain and
                // ask again.
                if (!shouldShowRequestPermissionRationale0 && !shouldShowRequestPermissionRationale1) {
                    // 用户拒绝了权限且不再提醒
                    Log.e(TAG, "用户拒绝了权限且不再提醒");
                    if (mScanRequestCallback != null) {
                        mScanRequestCallback.onPermissionDenied();
                    }
                } else {
                    // 用户拒绝了权限，需要向用户说明使用该权限的理由
                    Log.e(TAG, "用户拒绝了权限，需要向用户说明使用该权限的理由");
                    if (mScanRequestCallback != null) {
                        ScanPermissionRequest request = new ScanPermissionRequest(activity, permissions, requestCode);
                        mScanRequestCallback.shouldShowPermissionRationale(request);
                    }
                }
            }
        }
    }

    public static void onRequestPermissionsResult(Fragment fragment, int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        if (requestCode == mRequestCode) {
            // 请求被中断时结果为空
            if (grantResults.length < 2 || permissions.length < 2) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // 用户允许了权限
                Log.i(TAG, "用户允许了权限");
                onPermissionGranted(fragment.requireActivity());
            } else {
                // The fragment's own rationale check is used, matching the fragment-based request
                // in requestScan.
                boolean shouldShowRequestPermissionRationale0 = fragment.shouldShowRequestPermissionRationale(permissions[0]);
                boolean shouldShowRequestPermissionRationale1 = fragment.shouldShowRequestPermissionRationale(permissions[1]);
                if (!shouldShowRequestPermissionRationale0 && !shouldShowRequestPermissionRationale1) {
                    // 用户拒绝了权限且不再提醒
                    Log.e(TAG, "用户拒绝了权限且不再提醒");
                    if (mScanRequestCallback != null) {
                        mScanRequestCallback.onPermissionDenied();
                    }
                } else {
                    // 用户拒绝了权限，需要向用户说明使用该权限的理由
                    Log.e(TAG, "用户拒绝了权限，需要向用户说明使用该权限的理由");
                    if (mScanRequestCallback != null) {
                        // Built from the fragment, so a repeat request goes back through the
                        // fragment and its result comes back there.
                        ScanPermissionRequest request = new ScanPermissionRequest(fragment, permissions, requestCode);
                        mScanRequestCallback.shouldShowPermissionRationale(request);
                    }
                }
            }
        }
    }
}
