package com.norvevik.leui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.ixreno.utils.DimensUtil

/**
 * A 32dp banner with a message and an optional spinner. It slides open and shut by animating its
 * height.
 */
class AnimTips: LinearLayout {

    private val mTvMessage: TextView
    private val mProgressBar: ProgressBar
    /**
     * This is the height the show/hide animation runs to or from. It is also the height onMeasure
     * asks for.
     */
    private var mHeight = DimensUtil.dp2Px(context, 32f)
    /** The collapse still running, if any; show stops it so that its end cannot hide the banner. */
    private var mCollapse: ValueAnimator? = null
    constructor(context: Context): super(context)

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet)

    init{
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setBackgroundColor(0xFFee8800.toInt())

        val padding = DimensUtil.dp2Px(context, 12f)

        mTvMessage = TextView(context)
        mTvMessage.setTextColor(Color.WHITE)
        mTvMessage.setPadding(padding,0,padding,0)

        val size = DimensUtil.dp2Px(context, 24f)

        mProgressBar = ProgressBar(context)
        mProgressBar.layoutParams = LinearLayout.LayoutParams(size,size)

        addView(mTvMessage)
        addView(mProgressBar)
    }

    fun setTextColor(color: Int) {
        mTvMessage.setTextColor(color)
    }


    fun show(message: String,showProgress:Boolean) {
        mTvMessage.text = message
        mProgressBar.visibility = if(showProgress) View.VISIBLE else View.GONE
        // The banner animates in from GONE, or while it is collapsing. While it is visible, further
        // calls just swap the text and spinner.
        if (visibility == View.GONE || mCollapse?.isRunning == true) {
            mCollapse?.cancel()
            visibilityAnim(true)
        }
    }

    fun show(msg:Int,showProgress:Boolean) {
        val message = context.getString(msg)
        show(message,showProgress)
    }

    fun hide() {
        // The banner collapses only when it is VISIBLE, so a repeated hide does nothing.
        if (visibility == View.VISIBLE) {
            visibilityAnim(false)
        }
    }

    internal fun visibilityAnim(visible:Boolean) {
        val animator = if (visible) ValueAnimator.ofInt(0,mHeight)
            else ValueAnimator.ofInt(mHeight,0)

        animator.addUpdateListener {
            val value = it.animatedValue
            if (value is Int) {
                // This assumes the view already has layout params from its parent.
                layoutParams.height = value
                requestLayout()
            }
        }
        animator.addListener(object : AnimatorListenerAdapter(){
            override fun onAnimationStart(animation: Animator) {
                // The banner becomes visible at the start, so the growth can be seen. It becomes
                // GONE only at the end, so the shrink can be seen.
                if(visible) this@AnimTips.visibility = View.VISIBLE
                super.onAnimationStart(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if(!visible) this@AnimTips.visibility = View.GONE
            }
        })
        animator.duration = 400
        if (!visible) mCollapse = animator
        animator.start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The banner asks for 32dp; an exact height, such as the one the animation sets, wins.
        this.setMeasuredDimension(width, resolveSize(mHeight, heightMeasureSpec))
    }
    companion object{
        private const val TAG = "AnimTips"
    }
}
