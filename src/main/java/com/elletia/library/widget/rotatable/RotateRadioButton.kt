/*
 * Rotates a radio button on screen against the device orientation, animating along the shorter arc
 * at a fixed angular speed. onDeviceOrientationChanged records a target angle and the animation's
 * time window, then invalidates. Each onDraw then recomputes the current angle from elapsed time,
 * applies it as a negative view rotation and invalidates again until the target is reached, so the
 * animation only advances while the view keeps being drawn.
 */
package com.elletia.library.widget.rotatable

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.widget.RadioButton
import kotlin.math.abs

class RotateRadioButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RadioButton(context, attrs, defStyleAttr), Rotatable {

    override var enableOrientation = true
    override var currentDeviceOrientation = 0
    private var mCurrentDegree: Int = 0
    private var mStartDegree: Int = 0
    private var mTargetDegree: Int = 0
    private var mAnimationStartTime: Long = 0
    private var mAnimationEndTime: Long = 0
    private var mClockwise: Boolean = false

    override fun onDeviceOrientationChanged(degree: Int, animate: Boolean) {
        var newTargetDegree = degree
        if (animate) {
            // Normalizes into 0 to 359, e.g. -90 gives -90 % 360 + 360 = 270; an equal target
            // returns early, so a repeated orientation does not restart the animation.
            newTargetDegree = if (degree >= 0) degree % 360 else degree % 360 + 360
            if (newTargetDegree == mTargetDegree) return

            mTargetDegree = newTargetDegree
            mStartDegree = mCurrentDegree
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis()

            // Rotate along the shorter direction
            var diff = mTargetDegree - mCurrentDegree
            if (diff < 0) diff += 360
            if (diff > 180) diff -= 360
            mClockwise = diff >= 0
            // Duration follows the arc length, e.g. from 0 to 270 the diff becomes 270 - 360 =
            // -90, counterclockwise, ending 90 * 1000 / 270 = 333 ms later.
            mAnimationEndTime = mAnimationStartTime + abs(diff) * 1000 / ANIMATION_SPEED

            rotation = -mCurrentDegree.toFloat()
        } else {
            mTargetDegree = degree
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis()
            // A zero-length window makes the next onDraw jump straight to the target, which on
            // this path is not normalized.
            mAnimationEndTime = mAnimationStartTime
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (mCurrentDegree != mTargetDegree) {
            val time = AnimationUtils.currentAnimationTimeMillis()
            if (time < mAnimationEndTime) {
                val deltaTime = (time - mAnimationStartTime).toInt()
                val offset = if (mClockwise) deltaTime else -deltaTime
                // The angle grows linearly with elapsed milliseconds, e.g. start 0,
                // counterclockwise, 200 ms in gives 270 * -200 / 1000 = -54, normalized to 306.
                mCurrentDegree = mStartDegree + ANIMATION_SPEED * offset / 1000
                mCurrentDegree = if (mCurrentDegree >= 0) mCurrentDegree % 360 else mCurrentDegree % 360 + 360
                invalidate()
            } else {
                mCurrentDegree = mTargetDegree
            }
            rotation = -mCurrentDegree.toFloat()
        }
        super.onDraw(canvas)
    }

    companion object {
        private const val ANIMATION_SPEED = 270 // 270 degrees per second
    }
}
