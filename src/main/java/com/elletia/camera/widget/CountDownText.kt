/*
 * Shows a seconds countdown as text such as 00:05 and lowers it by one every distanceTime
 * milliseconds through a posted runnable, hiding the view when it reaches zero. startCountDown
 * first clears any pending step, and cancelCountDown stops the count early.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.elletia.camera.analytics.Analytics

class CountDownText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    TextView(context, attrs, defStyleAttr) {
    private var mRemainingTime: Int = 0
    private var distanceTime = 1000L

    /**
     * Each run calls remainingTimeChanged, which posts the next run, so one step stays pending
     * while the count is above zero.
     */
    private val countTimeRunnable = object : Runnable {
        override fun run() {
            remainingTimeChanged(mRemainingTime - 1)
        }
    }

    fun startCountDown(seconds: Int, distanceTime: Long = 1000L) {
        removeCallbacks(countTimeRunnable)
        visibility = View.VISIBLE
        this.distanceTime = distanceTime
        // Zero or negative input still runs a countdown from 1, and that clamped value of 1 is the
        // one recorded in analytics.
        if (seconds > 0) {
            remainingTimeChanged(seconds)
            Analytics.putInt("night_page_time", seconds)
        } else {
            remainingTimeChanged(1)
            Analytics.putInt("night_page_time", 1)

        }
    }

    fun cancelCountDown() {
        if (mRemainingTime > 0) {
            removeCallbacks(countTimeRunnable)
            mRemainingTime = 0
            visibility = View.GONE
        }
    }

    private fun remainingTimeChanged(remainingTime: Int) {
        mRemainingTime = remainingTime
        if (mRemainingTime != 0) {
            text = String.format("%02d:%02d", 0, mRemainingTime)
            postDelayed(countTimeRunnable, distanceTime)
        } else {
            visibility = View.GONE
        }
    }
}
