/*
 * Shows log messages as a scrolling list of coloured, timestamped lines. append wraps the text in
 * a LogLine, which stamps the current time, and hands it to the inner adapter, which keeps a
 * bounded list. It then jumps to the last line when auto-scroll is on. The adapter reads the cap
 * from the outer view, so setMaxMessageCount takes effect on the next append.
 */
package com.norvevik.leui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixreno.utils.DimensUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogView: RecyclerView {

    private val mLogAdapter: LogAdapter
    private var mMaxMessageCount = 1000
    private var mAutoScroll = true

    constructor(context: Context): super(context)

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet)

    init {
        layoutManager = LinearLayoutManager(context)

        mLogAdapter = LogAdapter()
        adapter = mLogAdapter
    }

    /**
     * Values below 1 are ignored. A lowered cap does not shorten a longer list, because each later
     * append removes one line and adds one.
     */
    fun setMaxMessageCount(maxCount:Int) {
        if (maxCount < 1) return
        mMaxMessageCount = maxCount
    }

    fun setAutoScroll(autoScroll:Boolean) {
        mAutoScroll = autoScroll
    }

    fun clear() {
        mLogAdapter.clear()
    }

    fun append(type:Int,msg:String) {
        mLogAdapter.append(LogLine(type,msg))
        scroll()
    }

    private fun scroll() {
        if (mAutoScroll) {
            scrollToPosition(mLogAdapter.itemCount - 1)
        }
    }

    private inner class LogAdapter: RecyclerView.Adapter<LogHolder>() {

        val msgList = ArrayList<LogLine>()

        fun append(logLine: LogLine) {
            // The check runs before the add, so the list settles at one more than the cap. With a
            // cap of 1000 it grows to 1001, and after that each append drops the oldest line and
            // adds one.
            if (msgList.size > mMaxMessageCount) {
                msgList.removeAt(0)
            }
            msgList.add(logLine)
            notifyDataSetChanged()
        }

        fun clear() {
            if (msgList.isNotEmpty()) {
                msgList.clear()
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return msgList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogHolder {
            // Every row is the screen width less 24dp, with 9 pixels of padding above and below.
            val width = DimensUtil.getScreenWidth(context) - DimensUtil.dp2Px(context, 24f)
            val textView = TextView(context)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            textView.setPadding(0,9,0,9)
            textView.layoutParams = RecyclerView.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT)
            return LogHolder(textView)
        }

        override fun onBindViewHolder(holder: LogHolder, position: Int) {
            val textView = holder.itemView as TextView
            val logLine = msgList[position]
            textView.text = logLine.msg
            // Types other than these five levels leave the colour untouched, so a recycled row
            // keeps whatever colour it last showed.
            when(logLine.type) {
                Log.VERBOSE -> textView.setTextColor(0xFF222222.toInt())
                Log.DEBUG -> textView.setTextColor(0xFF2266EE.toInt())
                Log.INFO -> textView.setTextColor(0xFF22AA22.toInt())
                Log.WARN -> textView.setTextColor(0xFFEEAA22.toInt())
                Log.ERROR -> textView.setTextColor(0xFFEE2222.toInt())
            }
        }
    }

    /**
     * The time is fixed when the line is built, at append, giving text such as
     * "14:03:07.512/connected".
     */
    private class LogLine(val type:Int,msg:String) {
        @SuppressLint("SimpleDateFormat")
        val msg = "${SimpleDateFormat("HH:mm:ss.SSS/",Locale.getDefault()).format(Date())}$msg"
    }

    private class LogHolder(view:View): RecyclerView.ViewHolder(view)
}
