/*
 * Flashes by animating its alpha and swallows every touch that reaches it.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator

import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut

class MomentView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun flashShow(l: Long = 10) {
        visibility = VISIBLE
        animateAlphaOut(0f, 0.8f, l, interpolator = AccelerateInterpolator())
    }

    private val mShow = Runnable { animateAlphaIn() }
    private val mHide = Runnable { animateAlphaOut() }

    /**
     * Removes any pending mShow or mHide runnables from this view's message queue.
     */
    fun release() {
        removeCallbacks(mShow)
        removeCallbacks(mHide)
    }

    /**
     * Returning true without calling super skips onTouchEvent and any touch listener, and marks
     * each touch as handled so views underneath never get it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return true
    }

}
