/*
 * Shows a list of scanned Bluetooth LE devices in a RecyclerView, one row per device address, with
 * a signal icon, RSSI value, name, address and advertised service count. Callers feed rows through
 * addDevice, sort and clear, and each change that alters the list redraws every row through
 * notifyDataSetChanged. A tap passes the row's device to the optional listener. A long press opens
 * a dialog with the advertisement bytes in hex and the record's own text.
 */
package com.norvevik.leui.adapter

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.ixreno.api.DataUtil
import com.ixreno.utils.DimensUtil
import com.norvevik.leui.R
import com.norvevik.leui.entity.LEDevice
import com.norvevik.leui.listeners.OnDeviceClickListener

class DeviceAdapter(private val activity: AppCompatActivity, private val listener: OnDeviceClickListener? = null)
    :RecyclerView.Adapter<DeviceAdapter.DeviceHolder>() {

    /**
     * Holds at most one entry per address, since LEDevice equality compares addresses only.
     */
    private val mDeviceList = ArrayList<LEDevice>()

    /**
     * A device whose address is already listed is ignored, so the listed entry keeps its earlier
     * RSSI and scan record.
     */
    fun addDevice(device: LEDevice) {
        if (!mDeviceList.contains(device)) {
            mDeviceList.add(device)
            notifyDataSetChanged()
        }
    }

    /**
     * Orders by LEDevice.compareTo, strongest RSSI first; an empty list skips the redraw.
     */
    fun sort() {
        if (mDeviceList.isNotEmpty()) {
            mDeviceList.sort()
            notifyDataSetChanged()
        }
    }

    fun clear() {
        if (mDeviceList.isNotEmpty()) {
            mDeviceList.clear()
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mDeviceList.size
    }

    /**
     * Inflating with a null parent drops the layout parameters of the row's root, so the row is
     * given its own: the full screen width and a wrapped height.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
        val view = LayoutInflater.from(parent.context).
                inflate(R.layout.item_device_list,null)
        val width = DimensUtil.getScreenWidth(parent.context)
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = ViewGroup.LayoutParams(width,height)
        return DeviceHolder(view)
    }

    /**
     * Click listeners are set on every bind because holders are recycled across positions, and
     * each closure captures the device at this position.
     */
    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
        val leDevice = mDeviceList[position]
        // The UUID list is null when the advertisement carries no service UUIDs, and the count is
        // then 0.
        val serviceCount = leDevice.scanRecord.serviceUuids?.size ?: 0

        holder.ivRssi.setImageResource(getImageByRssi(leDevice.rssi))
        // The DISAPPEARED_RSSI marker of -127 is shown as "--" rather than as a number.
        val rssiStr = if (leDevice.rssi != LEDevice.DISAPPEARED_RSSI)
                leDevice.rssi.toString() else "--"
        holder.tvRssi.text = rssiStr
        holder.tvDeviceName.text = leDevice.getLabelName(activity)
        holder.tvDeviceAddress.text = leDevice.address
        holder.tvDeviceType.text = getDeviceType(leDevice.type)
        holder.tvServiceCount.text = "$serviceCount service"

        holder.itemLayout.setOnClickListener {
            listener?.onDeviceClick(leDevice)
        }

        holder.itemLayout.setOnLongClickListener {
            showAdvDetails(leDevice)
            true
        }
    }

    private fun showAdvDetails(device: LEDevice) {
        val msg = "Address: ${device.address}\n\n[${DataUtil.byteArrayToHex(device.scanRecord.bytes)}]\n\n$device"
        AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("Close",null).show()
    }

    /**
     * Picks one of six icons from strict thresholds: -55 gives rssi_5 and -65 gives rssi_4. -90
     * falls to rssi_1 because it is not above -90, and -127 or lower gives rssi_0.
     */
    private fun getImageByRssi(rssi: Int):Int {
        return if (rssi > -60){
            R.mipmap.rssi_5
        } else if (rssi > -70) {
            R.mipmap.rssi_4
        } else if (rssi > -80) {
            R.mipmap.rssi_3
        } else if (rssi > -90) {
            R.mipmap.rssi_2
        } else if (rssi > LEDevice.DISAPPEARED_RSSI){
            R.mipmap.rssi_1
        } else {
            R.mipmap.rssi_0
        }
    }

    private fun getDeviceType(type: Int):String {
        return when(type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "Classic"
            BluetoothDevice.DEVICE_TYPE_LE -> "LE"
            BluetoothDevice.DEVICE_TYPE_DUAL -> "Dual"
            else -> "Unknown Type"
        }
    }

    class DeviceHolder(view: View):RecyclerView.ViewHolder(view){
        val itemLayout: LinearLayout = view.findViewById(R.id.itemLayout)
        val ivRssi: ImageView = view.findViewById(R.id.device_rssi_img)
        val tvRssi: TextView = view.findViewById(R.id.device_rssi_txt)
        val tvDeviceName: TextView = view.findViewById(R.id.device_name)
        val tvDeviceAddress: TextView = view.findViewById(R.id.device_address)
        val tvDeviceType: TextView = view.findViewById(R.id.device_type)
        val tvServiceCount: TextView = view.findViewById(R.id.service_count)
        val checkBox: CheckBox = view.findViewById(R.id.check_state)

        /**
         * The type line is hidden in every row, so the text onBindViewHolder sets for it is not
         * seen.
         */
        init {
            tvDeviceType.visibility = View.GONE
        }
    }
}
