/*
 * Counts down a delay before capture by swapping in a numbered icon at each step, and reports
 * start, every tick, finish and cancel to an optional listener. A runnable that reposts itself
 * lowers mRemainingTime by one every mDistanceTime milliseconds until it reaches zero; then the
 * view hides and reports that it finished. isCountingDown reads the same counter, so
 * cancelCountDown and the restart guard both rely on it being zeroed once the count stops.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ralvilia.cam.R
import com.elletia.library.util.Logger
import com.elletia.library.widget.rotatable.RotatableImageView

class CountDownView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RotatableImageView(context, attrs, defStyleAttr) {
    private var mCountDownListener: OnCountDownListener? = null
    private var mRemainingTime: Int = 0
    private var mDistanceTime = 1000L

    val isCountingDown: Boolean
        get() = mRemainingTime > 0

    private val countTimeRunnable = object : Runnable {
        override fun run() {
            remainingTimeChanged(mRemainingTime - 1)
        }
    }

    fun setCountDownListener(listener: OnCountDownListener) {
        mCountDownListener = listener
    }

    fun startCountDown(seconds: Int, distanceTime: Long = 1000L) {
        if (seconds <= 0) {
            Logger.d(TAG, "Invalid input for countdown timer: " + seconds + " seconds")
            return
        } else if (isCountingDown) {
            Logger.d(TAG, "Is countingDown:$isCountingDown")
            cancelCountDown()
            return
        }
        visibility = View.VISIBLE
        mDistanceTime = distanceTime
        mCountDownListener?.startCountDown(seconds)
        remainingTimeChanged(seconds)
    }

    fun cancelCountDown() {
        if (mRemainingTime > 0) {
            removeCallbacks(countTimeRunnable)
            mRemainingTime = 0
            visibility = View.GONE
            mCountDownListener!!.onCountDownCancel()
        }
    }

    private fun remainingTimeChanged(remainingTime: Int) {
        mRemainingTime = remainingTime
        if (mRemainingTime != 0) {
            // Icons are indexed by seconds minus one, so the count must stay between 1 and 6, the
            // range of DELAY_CAPTURE_TIME_ICONS; for example, 3 selects the third icon.
            setImageResource(DELAY_CAPTURE_TIME_ICONS[mRemainingTime - 1])
            mCountDownListener?.onCountingDown(mRemainingTime)
            postDelayed(countTimeRunnable, mDistanceTime)
        } else {
            visibility = View.GONE
            mCountDownListener?.onCountDownFinished()
        }
    }

    interface OnCountDownListener {
        fun startCountDown(seconds: Int)
        fun onCountingDown(seconds: Int)
        fun onCountDownFinished()
        fun onCountDownCancel()
    }

    companion object {
        private const val TAG = "CountDownView"
        private val DELAY_CAPTURE_TIME_ICONS = intArrayOf(
                R.drawable.ic_photo_delay_capture_time_1,
                R.drawable.ic_photo_delay_capture_time_2,
                R.drawable.ic_photo_delay_capture_time_3,
                R.drawable.ic_photo_delay_capture_time_4,
                R.drawable.ic_photo_delay_capture_time_5,
                R.drawable.ic_photo_delay_capture_time_6
        )
    }
}
