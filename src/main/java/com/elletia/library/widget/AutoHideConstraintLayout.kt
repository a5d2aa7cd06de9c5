/*
 * ConstraintLayout that asks a callback to hide it after a stretch without touches. onShow records
 * the idle start and posts a check to the view's queue. Each check either fires autoHide or
 * reposts itself, and any touch on the layout or its children resets the idle start. onHide
 * cancels the pending check, and after autoHide fires no check is posted until onShow runs again.
 */
package com.elletia.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * 自动隐藏ConstraintLayout
 */
open class AutoHideConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    //空闲开始时间
    private var idleStartTime: Long = 0
    //空闲超时时间
    private var hideTimeOut = 10000L
    //超时检查间隔时间
    private var timeOutCheckInterval = 1000L
    private var autoHideCallBack: OnAutoHideCallBack? = null

    fun setAutoHideTimeOut(time: Long) {
        hideTimeOut = time
        // Lowers the polling interval so a short timeout is not overshot by a full interval. For
        // example, 300 ms sets the interval to 300 ms, and a later, longer timeout leaves it at
        // 300 ms.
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
            // With the defaults, hiding happens between 10 s and about 11 s after the last touch,
            // because the check runs only once per second.
            if (System.currentTimeMillis() - idleStartTime > hideTimeOut) {
                autoHideCallBack?.autoHide()
            } else {
                postDelayTimeOutRunnable()
            }
        }
    }

    private fun postDelayTimeOutRunnable() {
        // Removing first keeps at most one check pending when onShow is called repeatedly.
        removeCallbacks(autoHideChecker)
        postDelayed(autoHideChecker, timeOutCheckInterval)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        idleStartTime = System.currentTimeMillis()
        return super.dispatchTouchEvent(event)
    }
}
