/*
 * Fragment base that stores the device address from its arguments as soon as they are set.
 */
package com.norvevik.leui

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.norvevik.leui.entity.LEDevice

open class DeviceFragment : Fragment() {

    var mAddress = ""

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        mAddress = args!!.getString(LEDevice.EXTRA_ADDRESS)!!
    }

}
