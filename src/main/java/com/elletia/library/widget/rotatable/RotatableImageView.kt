/*
 * Turns an image against the device orientation, animating along the shorter way round at 270
 * degrees per second. onDeviceOrientationChanged stores the target, start angle, direction and end
 * time, then invalidates. onDraw advances currentDegree from elapsed time, applies it as a
 * negative view rotation and invalidates again until the end time passes. It draws the drawable
 * itself instead of calling the superclass draw, using fitSize to centre it inside the padding and
 * to shrink it under FIT_CENTER.
 */
package com.elletia.library.widget.rotatable

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

open class RotatableImageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), Rotatable {

    override var enableOrientation = true

    override var currentDeviceOrientation: Int = 0

    private var currentDegree: Int = 0

    protected var targetDegree: Int = 0

    private var startDegree: Int = 0

    private var clockwise: Boolean = false

    private var animationStartTime: Long = 0

    private var animationEndTime: Long = 0

    override fun onDeviceOrientationChanged(orientation: Int, animate: Boolean) {
        if (animate) {
            // Brings the angle into the 0 to 359 range, for example -90 becomes 270 and 450
            // becomes 90.
            val targetDegree = if (orientation >= 0) orientation % 360 else orientation % 360 + 360
            // Repeating the current target returns early, so an animation already running is not
            // restarted.
            if (targetDegree == this.targetDegree) {
                return
            } else {
                this.targetDegree = targetDegree
            }
            startDegree = currentDegree
            animationStartTime = AnimationUtils.currentAnimationTimeMillis()
            // Picks the shorter turn: from 350 to 10 the raw step of -340 becomes 20, which is
            // clockwise; from 10 to 300 it becomes 290, then -70, which is counter-clockwise.
            var degreeStep = this.targetDegree - currentDegree
            if (degreeStep < 0) {
                degreeStep += 360
            }
            if (degreeStep > 180) {
                degreeStep -= 360
            }
            clockwise = degreeStep >= 0
            val diff = Math.abs(degreeStep)
            // Duration at 270 degrees per second, so a 90 degree turn ends 1000 * 90 / 270 = 333
            // ms after the start.
            animationEndTime = animationStartTime + 1000 * diff / 270
            rotation = -currentDegree.toFloat()
        } else {
            // Without animation the target is stored unnormalised and the end time equals the
            // start, so the next draw jumps straight to it.
            this.targetDegree = orientation
            animationStartTime = AnimationUtils.currentAnimationTimeMillis()
            animationEndTime = animationStartTime
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        drawable?.let { drawable ->
            if (currentDegree != targetDegree) {
                val time = AnimationUtils.currentAnimationTimeMillis()
                if (time < animationEndTime) {
                    val deltaTime = (time - animationStartTime).toInt()
                    // Angle turned so far: after 200 ms this is 54 degrees, negated when
                    // counter-clockwise. The sum is then wrapped back into the 0 to 359 range.
                    val degreeStep = 270 * (if (clockwise) deltaTime else -deltaTime) / 1000
                    currentDegree = startDegree + degreeStep
                    currentDegree = if (currentDegree >= 0) currentDegree % 360 else currentDegree % 360 + 360
                    invalidate()
                } else {
                    // Once past the end time it snaps to the exact target, which also stops the
                    // redraw loop.
                    currentDegree = targetDegree
                }
                rotation = -currentDegree.toFloat()
            }
            // The save and restore keep the scale and translation from fitSize limited to this one
            // draw.
            val saveCount = canvas.save()
            fitSize(canvas)
            drawable.draw(canvas)
            canvas.restoreToCount(saveCount)
        }
    }

    /**
     * Moves the origin so the drawable's bounds sit centred in the padded area. Under FIT_CENTER,
     * a drawable larger than that area is first scaled down about its centre by the smaller ratio,
     * for example 0.5 for 200x100 bounds in a 100x100 area. Zero-size bounds leave the canvas
     * unchanged.
     */
    private fun fitSize(canvas: Canvas) {
        val paddingL = paddingLeft
        val paddingT = paddingTop
        val paddingR = paddingRight
        val paddingB = paddingBottom
        val width = width - paddingL - paddingR
        val height = height - paddingT - paddingB

        val d = drawable
        val bounds = d.bounds
        val bw = bounds.right - bounds.left
        val bh = bounds.bottom - bounds.top
        if (bw == 0 || bh == 0) {
            return
        }
        if (scaleType == ImageView.ScaleType.FIT_CENTER && (width < bw || height < bh)) {
            val scaleFactor = Math.min(width.toFloat() / bw, height.toFloat() / bh)
            canvas.scale(scaleFactor, scaleFactor, (paddingL + width / 2).toFloat(), (paddingT + height / 2).toFloat())
        }
        canvas.translate((paddingL + width / 2).toFloat(), (paddingT + height / 2).toFloat())
        canvas.translate((-bw / 2).toFloat(), (-bh / 2).toFloat())
    }

}
