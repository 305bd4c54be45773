/*
 * Lists nearby Bluetooth LE devices and lets subclasses act on them. On creation the activity
 * registers for adapter state broadcasts, binds BleService and calls scanDevice. scanDevice asks
 * LeScanner to check permissions, Bluetooth and location before starting a scan, and the scan
 * reports back through the OnLeScanListener methods. Each result that passes onFilterDevice is
 * wrapped in an LEDevice and added to the adapter on the UI thread, and pull-to-refresh clears the
 * list and scans again. The adapter is created in getContentView and is read by the scan
 * callbacks, the refresh listener and the sort menu item, so it must exist before any scan result
 * arrives.
 */
package com.norvevik.leui

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixreno.ble.BleService
import com.ixreno.ble.scan.LeScanResult
import com.ixreno.ble.scan.LeScanner
import com.ixreno.ble.scan.OnLeScanListener
import com.ixreno.ble.scan.ScanPermissionRequest
import com.ixreno.ble.scan.ScanRequestCallback
import com.norvevik.leui.adapter.DeviceAdapter
import com.norvevik.leui.databinding.ActivityLeScanBinding
import com.norvevik.leui.entity.LEDevice
import com.norvevik.leui.listeners.OnDeviceClickListener

/**
 * Open so that subclasses can override onFilterDevice, onDeviceClick and startDeviceActivity; the
 * click handler here does nothing.
 */
open class ScanActivity : NorveVikBaseActivity(), OnLeScanListener, OnDeviceClickListener {
    companion object {
        /**
         * Request code handed to LeScanner.requestScan for its permission request; the result
         * comes back through onRequestPermissionsResult.
         */
        private const val REQ_BLUETOOTH_SCAN = 12
        private const val TAG = "ScanActivity"
    }

    private var binding: ActivityLeScanBinding? = null
    private lateinit var mDeviceAdapter: DeviceAdapter

    /**
     * Hook run for every scan result before it is listed; returning false drops the result, and
     * the default keeps all of them.
     */
    open fun onFilterDevice(scanResult: LeScanResult): Boolean {
        return true
    }

    override fun onScanStart() {}

    override fun onLeScan(scanResult: LeScanResult) {
        // The filter runs on the thread that delivers the scan callback, so overrides must not
        // touch views directly.
        if (!onFilterDevice(scanResult)) {
            return
        }
        // The adapter is changed on the main thread, so the add is posted there.
        runOnUiThread {
            mDeviceAdapter.addDevice(LEDevice(scanResult))
        }
    }

    override fun onScanStop() {
        runOnUiThread {
            // Ends the pull-to-refresh spinner; binding is null after onDestroy, so this does
            // nothing then.
            binding?.refreshLayout?.isRefreshing = false
        }
    }

    /**
     * Failures are only logged; nothing is shown to the user and no retry is made.
     */
    override fun onScanFailed(error: Int) {
        Log.e(TAG, "onScanFailed() - error=${error}")
    }

    // Binds BleService
    private val mConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // Hands the binder to the shared LeProxy, whose service TTCOADActivity later reads
            // through LeProxy.getInstance().service.
            LeProxy.getInstance().setService(service)
        }
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    // Restarts scanning once Bluetooth has been switched on
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing state extra defaults to STATE_OFF, and every state other than STATE_ON
                // is ignored.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                    BluetoothAdapter.STATE_ON   -> {
                        // This resumes scanning after onBluetoothDisabled has asked the user to
                        // switch the adapter on.
                        scanDevice()
                    }
                }
            }
        }
    }

    override fun getContentView(): View? {
        val binding = ActivityLeScanBinding.inflate(layoutInflater)
        // Clearing before rescanning rebuilds the list from the new scan's results.
        binding.refreshLayout.setOnRefreshListener {
            mDeviceAdapter.clear()
            scanDevice()
        }
        mDeviceAdapter = DeviceAdapter(this, this)
        binding.deviceListView.layoutManager = LinearLayoutManager(this)
        binding.deviceListView.adapter = mDeviceAdapter
        // Stored in the field so the scan callbacks and menu items can reach the views; until here
        // the local shadows the field.
        this.binding = binding
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the first scan, so an adapter switched on in answer to that scan's
        // request starts scanning again; it is unregistered in onDestroy.
        registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later,
        // asynchronously, in mConn.
        bindService(Intent(this, BleService::class.java), mConn, Context.BIND_AUTO_CREATE)
        scanDevice()
    }

    private fun scanDevice() {
        // The callback chosen decides what happens next: scan, ask to enable Bluetooth, ask to
        // enable location, or explain the missing permission.
        LeScanner.requestScan(this, REQ_BLUETOOTH_SCAN, object : ScanRequestCallback {
            override fun onReady() {
                LeScanner.startScan(this@ScanActivity)
            }
            override fun onBluetoothDisabled() {
                LeScanner.requestEnableBluetooth(this@ScanActivity)
            }
            override fun onLocationServiceDisabled() {
                // The dialog cannot be cancelled, so the user must choose; cancel only dismisses
                // it and no scan starts.
                AlertDialog.Builder(this@ScanActivity)
                    .setCancelable(false)
                    .setMessage(R.string.scan_tips_location_service_disabled)
                    .setPositiveButton(R.string.to_enable) { _, _ -> LeScanner.requestEnableLocation(this@ScanActivity) }
                    .setNegativeButton(R.string.cancel) { _, _ -> }
                    .show()
            }
            override fun shouldShowPermissionRationale(request: ScanPermissionRequest?) {
                // request may be null, in which case proceed is skipped and the button only
                // dismisses the dialog.
                showPermissionRationale { _, _ -> request?.proceed() }
            }
            override fun onPermissionDenied() {
                // Once permission has been denied, the positive button opens the app's system
                // settings page instead of asking again.
                showPermissionRationale { _, _ -> LeScanner.startAppDetailsActivity(this@ScanActivity) }
            }
        })
    }

    override fun onDeviceClick(device: LEDevice) {}

    /**
     * Device screens read the name and address back with the same LEDevice keys; TTCOADActivity
     * reads EXTRA_ADDRESS.
     */
    open fun startDeviceActivity(device: LEDevice, cl: Class<*>) {
        val intent = Intent(this, cl)
        intent.putExtra(LEDevice.EXTRA_NAME, device.getLabelName(this))
        intent.putExtra(LEDevice.EXTRA_ADDRESS, device.address)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scan, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (item.itemId == R.id.menu_sort) {
            // Sorting and scrolling are skipped on an empty list, but the item still counts as
            // handled.
            if (mDeviceAdapter.itemCount > 0) {
                mDeviceAdapter.sort()
                binding?.deviceListView?.scrollToPosition(0)
            }
            return true
        }
        if (item.itemId == R.id.menu_settings) {
            LeScanner.startAppDetailsActivity(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes what onCreate set up; nulling binding makes later UI-thread posts from scan
        // callbacks skip the spinner update.
        unbindService(mConn)
        unregisterReceiver(mReceiver)
        binding = null
    }

    fun showPermissionRationale(listener: DialogInterface.OnClickListener) {
        Log.e(TAG, "showPermissionRationale()")
        // The Bluetooth scan permission exists from Android 12 (API 31, S), so those devices get
        // that message and older ones get the location permission message.
        val msg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) R.string.no_bluetooth_scan_permission else R.string.scan_tips_no_location_permission
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(msg)
            .setPositiveButton(R.string.proceed, listener)
            .setNegativeButton(R.string.cancel, null)
            .show()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards every permission result, with its request code, so that LeScanner can go on
        // with the flow that requestScan began.
        LeScanner.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

}
