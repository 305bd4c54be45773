/*
 * Binds the visible attribute: true shows the disconnected banner without a spinner, and false
 * runs the collapse animation directly.
 */
package com.norvevik.leui.widget

import androidx.databinding.BindingAdapter

import com.norvevik.leui.R

object AnimTipsBindingAdapter{

    @JvmStatic
    @BindingAdapter("visible")
    fun setVisible(view: AnimTips, visible: Boolean) {
        if (visible) {
            view.show(R.string.disconnected,false)
        } else {
            view.visibilityAnim(false)
        }
    }
}
