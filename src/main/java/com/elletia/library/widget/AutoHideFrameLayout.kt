/*
 * FrameLayout that calls its callback's autoHide once no touch has arrived for hideTimeOut ms
 * after onShow. A self-reposting check runs every timeOutCheckInterval ms, touches reset the idle
 * clock, and onHide or a fired autoHide stops the polling.
 */
package com.elletia.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * 自动隐藏FrameLayout
 */
open class AutoHideFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    //空闲开始时间
    private var idleStartTime: Long = 0
    //空闲超时时间
    private var hideTimeOut = 10000L
    //超时检查间隔时间
    private var timeOutCheckInterval = 1000L
    private var autoHideCallBack: OnAutoHideCallBack? = null

    /**
     * When the timeout is below the interval, the interval drops to match; the interval is never
     * raised again.
     */
    fun setAutoHideTimeOut(time: Long) {
        hideTimeOut = time
        if (hideTimeOut < timeOutCheckInterval) {
            timeOutCheckInterval = hideTimeOut
        }
    }

    /**
     * 设置隐藏回调函数
     */
    fun setAutoHideCallBack(callBack: OnAutoHideCallBack?) {
        autoHideCallBack = callBack
    }

    /**
     * 显示布局
     */
    fun onShow() {
        idleStartTime = System.currentTimeMillis()
        postDelayTimeOutRunnable()
    }

    /**
     * 隐藏布局
     */
    fun onHide() {
        removeCallbacks(autoHideChecker)
    }

    /**
     * Runnable, 当空闲时间大于hideTimeOut时，隐藏布局
     */
    private val autoHideChecker = object : Runnable {
        override fun run() {
            if (System.currentTimeMillis() - idleStartTime > hideTimeOut) {
                autoHideCallBack?.autoHide()
            } else {
                postDelayTimeOutRunnable()
            }
        }
    }

    private fun postDelayTimeOutRunnable() {
        removeCallbacks(autoHideChecker)
        postDelayed(autoHideChecker, timeOutCheckInterval)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Resets the idle clock without reposting the check, so a touch only delays the next
        // check's verdict.
        idleStartTime = System.currentTimeMillis()
        return super.dispatchTouchEvent(event)
    }
}
