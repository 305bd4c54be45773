/*
 * Runs an over-the-air firmware update on one device and can write a reset command to it. startMe
 * launches it with the device address and an OADType. It gets an OADProxy for that type from
 * OADManager, using the service that LeProxy holds, and keeps its displayed state in
 * TTCOADViewModel. Pressing start calls prepare on the proxy with the chosen file; the listener's
 * onPrepared then begins programming, and the progress, finish and status callbacks update the
 * view model and the log view. A BLE callback registered with LeProxy tracks connection state and
 * logs reset writes, MTU changes and connection parameter changes, while the firmware path and
 * reset command are kept in default shared preferences across visits.
 */
package com.norvevik.leui

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.edit
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import com.ixreno.api.DataUtil
import com.ixreno.ble.BleCallBack
import com.ixreno.ble.oad.OADListener
import com.ixreno.ble.oad.OADManager
import com.ixreno.ble.oad.OADProxy
import com.ixreno.ble.oad.OADStatus
import com.ixreno.ble.oad.OADType
import com.ixreno.ble.util.GattUtil
import com.ixreno.gatt.GattAttributes
import com.norvevik.leui.databinding.ActivityTtcOadBinding
import com.norvevik.leui.entity.LEDevice

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

/**
 * Intent key for the OADType passed by startMe; onCreate casts it back without a null check, so
 * every caller must set it.
 */
const val EXTRA_OAD_TYPE = "com.norvevik.leui.EXTRA_OAD_TYPE"

/**
 * Preference keys for the path of the last copied firmware file and for the last reset command.
 */
private const val KEY_FILE_PATH = "com.norvevik.leui.KEY_OAD_FILE_PATH"
private const val KEY_RESET_CMD = "com.norvevik.leui.KEY_RESET_CMD"

private const val TAG = "TTCOADActivity"

class TTCOADActivity : NorveVikBaseActivity() {
    private val viewModel: TTCOADViewModel by viewModels()
    private lateinit var mAddress: String
    private lateinit var mOADProxy: OADProxy
    private var binding: ActivityTtcOadBinding? = null
    private lateinit var activityResultLauncher: ActivityResultLauncher<Array<String>>

    companion object {
        // Puts both extras that onCreate relies on; if either is missing, onCreate throws.
        fun startMe(activity: Activity, mac: String, type: OADType) {
            val intent = Intent(activity, TTCOADActivity::class.java)
            intent.putExtra(EXTRA_OAD_TYPE, type)
            intent.putExtra(LEDevice.EXTRA_ADDRESS, mac)
            activity.startActivity(intent)
        }
    }

    override fun getContentView(): View? {
        binding = ActivityTtcOadBinding.inflate(layoutInflater).apply {
            vm = viewModel
            lifecycleOwner = this@TTCOADActivity
            // The same button toggles: while programming it stops and clears the flag directly,
            // otherwise it begins the prepare-then-program sequence. These listeners read
            // mOADProxy and activityResultLauncher only when clicked, after onCreate has set them.
            btnStart.setOnClickListener {
                if (viewModel.isProgramming.value == true) {
                    mOADProxy.stopProgramming()
                    viewModel.isProgramming.value = false
                } else {
                    startOAD()
                }
            }
            ivSelectFile.setOnClickListener {
                // Opens the document picker limited to that MIME type; the picked Uri arrives in
                // the launcher callback registered in onCreate.
                activityResultLauncher.launch(arrayOf("application/octet-stream"))
            }
            btnReset.setOnClickListener {
                // Sends whatever the bound field currently holds; writeResetCmd also saves it.
                writeResetCmd(viewModel.resetCmd.value)
            }
            edtResetCMD.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })
        }
        return binding?.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //保护屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val service = LeProxy.getInstance().service
        // Throws if the extra is missing or is not an OADType.
        val type = intent.getSerializableExtra(EXTRA_OAD_TYPE) as OADType
        // mOADListener is a property initialized at construction, so it already exists here even
        // though it is declared further down.
        mOADProxy = OADManager.getOADProxy(service, mOADListener, type)
        mAddress = intent.getStringExtra(LEDevice.EXTRA_ADDRESS)!!
        supportActionBar?.setTitle(type.toString())
        // Saved values replace the view model defaults; a reset command never saved reads as null
        // and so replaces the default command.
        viewModel.resetCmd.value = getSavedString(KEY_RESET_CMD)
        viewModel.updateFilePath(getSavedString(KEY_FILE_PATH))
        // The initial state is read once here; after that mBleCallBack keeps these two flags
        // current.
        viewModel.isConnected.value = LeProxy.getInstance().isConnected(mAddress)
        viewModel.isContainsResetService.value = isContainsResetService(mAddress)
        LeProxy.getInstance().addCallback(mBleCallBack)
        // Registered during onCreate, before the activity starts. The picked document is copied
        // into the app's external files directory, and the path of the copy, not the Uri, is
        // stored and later passed to prepare.
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) {
            if (it != null) {
                contentResolver.openInputStream(it)?.use { input ->
                    val filename = getFileName(this, it)
                    val baseDir = getExternalFilesDir(null)!!
                    // The display name comes from the provider and may contain path segments. For
                    // example, "fw.bin" resolves to baseDir/fw.bin and passes, while "../fw.bin"
                    // resolves outside baseDir, so nothing is copied or saved.
                    if (filename != null && isInsideDir(baseDir, File(baseDir, filename))) {
                        val path = baseDir.absolutePath + "/" + filename
                        // A file of the same name already in the directory is overwritten.
                        FileOutputStream(path).use { out -> input.copyTo(out) }
                        viewModel.updateFilePath(path)
                        saveString(KEY_FILE_PATH, path)
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        // Appending the separator keeps a sibling such as ".../files2/x" from matching the prefix
        // ".../files"; canonicalPath resolves ".." and symbolic links first.
        val base = dir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    /**
     * Returns null when the provider gives no cursor, no rows or no DISPLAY_NAME column.
     */
    private fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex > -1) {
                    result = cursor.getString(nameIndex)
                    Log.i(TAG, "文件名称 $result")
                }
            }
            cursor.close()
        }
        return result
    }

    private val mBleCallBack: BleCallBack = object : BleCallBack {
        // postValue is used because these callbacks may arrive off the main thread; the
        // reset-service check is repeated because services are known only after discovery.
        override fun onServicesDiscovered(mac: String) {
            addLog("Connected", Log.ERROR)
            viewModel.isConnected.postValue(true)
            viewModel.isContainsResetService.postValue(isContainsResetService(mac))
        }

        override fun onDisconnected(mac: String) {
            viewModel.isConnected.postValue(false)
            addLog("Disconnected", Log.ERROR)
        }

        override fun onCharacteristicWrite(
            mac: String?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            // A null characteristic gives the string "null", which never equals the reset UUID, so
            // only writes to TI_Reset are logged, at INFO on GATT_SUCCESS and at ERROR otherwise.
            val uuid = characteristic?.uuid.toString()
            val value = characteristic?.value
            if (GattAttributes.TI_Reset.toString() == uuid) {
                addLog(
                    "Write reset command: " + DataUtil.byteArrayToHex(value),
                    if (status == BluetoothGatt.GATT_SUCCESS) Log.INFO else Log.ERROR
                )
            }
        }

        override fun onMtuChanged(mac: String?, mtu: Int, status: Int) {
            addLog("mtu=" + mtu + ", status=" + status)
        }

        override fun onConnectionUpdated(
            mac: String?,
            interval: Int,
            latency: Int,
            timeout: Int,
            status: Int
        ) {
            addLog("interval=$interval, latency=$latency, timeout=$timeout, status=$status")
        }
    }
    private val mOADListener: OADListener = object : OADListener {
        override fun onPrepared(mac: String) {
            // Programming starts as soon as preparation completes; the flag posted from the proxy
            // drives the start button's toggle.
            mOADProxy.startProgramming(30)
            viewModel.isProgramming.postValue(mOADProxy.isProgramming)
        }

        override fun onInterrupted(mac: String, iBytes: Int, nBytes: Int, milliseconds: Long) {
            addLog("Interrupted", Log.ERROR)
        }

        override fun onProgressChanged(
            mac: String,
            iBytes: Int,
            nBytes: Int,
            milliseconds: Long
        ) {
            updateProgress(iBytes, nBytes, milliseconds)
        }

        override fun onBlockWrite(value: ByteArray) {
            addLog("TX " + DataUtil.byteArrayToHex(value))
        }

        override fun onFinished(mac: String, nBytes: Int, milliseconds: Long) {
            // Reports the full byte count as done, so the bar ends at 100 percent.
            updateProgress(nBytes, nBytes, milliseconds)
            viewModel.isProgramming.postValue(false)
        }

        override fun onStatusChange(mac: String, status: Int) {
            // Only OADStatus.SUCCESS is logged at INFO; every other status is logged at DEBUG.
            addLog(OADStatus.getMessage(status), if (status == OADStatus.SUCCESS) Log.INFO else Log.DEBUG)
        }
    }

    private fun getSavedString(key: String): String? {
        // Returns null when the key has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, null)
    }

    private fun saveString(key: String, value: String?) {
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putString(key, value)
        }
    }

    private fun isContainsResetService(mac: String): Boolean {
        // True only when the service is bound, a GATT exists for that address and it exposes the
        // reset service; a null at any step gives false.
        return LeProxy.getInstance().service?.getBluetoothGatt(mac)?.getService(
            GattAttributes.TI_Reset_Service
        ) != null
    }

    @SuppressLint("MissingPermission")
    private fun writeResetCmd(cmd: String?) {
        // Saved before parsing, so a command is remembered even if it is never sent.
        saveString(KEY_RESET_CMD, cmd)
        // Spaces are stripped, so "CC 33 3C" and "CC333C" parse the same; if hexToByteArray
        // throws, the text's own bytes are sent instead.
        val data: ByteArray? = try {
            DataUtil.hexToByteArray(cmd?.trim()?.replace(" ", ""))
        } catch (ex: Exception) {
            // Not a hex string: send the raw text instead
            cmd?.toByteArray()
        }
        val gatt = LeProxy.getInstance().service?.getBluetoothGatt(mAddress)
        // Nothing is written or logged when there is no GATT or no reset characteristic.
        if (gatt != null) {
            val characteristic = GattUtil.getGattCharacteristic(gatt, GattAttributes.TI_Reset_Service, GattAttributes.TI_Reset)
            if (characteristic != null) {
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                characteristic.setValue(data)
                // Below Android 13 the value set on the characteristic is written. From Android 13
                // the bytes go to the newer overload, which is skipped when data is null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeCharacteristic(characteristic)
                } else if (data != null) {
                    gatt.writeCharacteristic(characteristic, data, characteristic.writeType)
                }
            }
        }
    }

    private fun startOAD() {
        // Checks that the path posted by the picker or restored from preferences names an existing
        // file; without one, only a toast is shown.
        if (viewModel.isFileExists) {
            mOADProxy.prepare(mAddress, viewModel.filepath.value, false)
        } else {
            Toast.makeText(this, R.string.oad_please_select_file, Toast.LENGTH_SHORT).show()
        }
    }

    private fun addLog(msg: String, type: Int = Log.DEBUG) {
        // viewModelScope runs on the main dispatcher, so append happens on the UI thread even when
        // addLog is called from a BLE or OAD callback; nothing is logged once binding is null.
        binding?.logView?.apply {
            viewModel.viewModelScope.launch {
                append(type, msg)
            }
        }
    }

    private fun updateProgress(iBytes: Int, nBytes: Int, milliseconds: Long) {
        // Percentage done, truncated: 512 of 2048 bytes gives 25.0, and 25 is posted.
        viewModel.progress.postValue((iBytes * 100.0 / nBytes).toInt())
        viewModel.updateTime(milliseconds)
    }

    override fun onDestroy() {
        super.onDestroy()
        //取消屏幕常亮
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = null
        // Releases the proxy and removes the callback registered in onCreate, so neither reports
        // into this destroyed activity.
        mOADProxy.release()
        LeProxy.getInstance().removeCallback(mBleCallBack)
    }
}
