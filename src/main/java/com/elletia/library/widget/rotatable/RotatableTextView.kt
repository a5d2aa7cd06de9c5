/*
 * Rotates text against the device orientation with the same shorter-way, 270 degrees per second
 * timing used by the image view, then leaves the text drawing to TextView.
 * onDeviceOrientationChanged sets the animation state and onDraw advances it, invalidating until
 * the end time. When scrollText is on, onDraw also switches the view into a single-line endless
 * marquee.
 */
package com.elletia.library.widget.rotatable

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.text.TextUtils
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.widget.TextView

@SuppressLint("AppCompatCustomView")
open class RotatableTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr), Rotatable {

    override var enableOrientation = true

    override var currentDeviceOrientation: Int = 0

    private var currentDegree: Int = 0

    private var targetDegree: Int = 0

    private var startDegree: Int = 0

    private var clockwise: Boolean = false

    private var animationStartTime: Long = 0

    private var animationEndTime: Long = 0

    /**
     * The setter only invalidates; the marquee settings themselves are applied during the next
     * onDraw.
     */
    var scrollText: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    override fun onDeviceOrientationChanged(orientation: Int, animate: Boolean) {
        if (animate) {
            // Normalises into the 0 to 359 range, for example -90 becomes 270.
            val targetDegree = if (orientation >= 0) orientation % 360 else orientation % 360 + 360
            if (targetDegree == this.targetDegree) {
                return
            } else {
                this.targetDegree = targetDegree
            }
            startDegree = currentDegree
            animationStartTime = AnimationUtils.currentAnimationTimeMillis()
            var degreeStep = this.targetDegree - currentDegree
            if (degreeStep < 0) {
                degreeStep += 360
            }
            if (degreeStep > 180) {
                degreeStep -= 360
            }
            clockwise = degreeStep >= 0
            val diff = Math.abs(degreeStep)
            animationEndTime = animationStartTime + 1000 * diff / 270
            rotation = -currentDegree.toFloat()
        } else {
            // Stored unnormalised, with the end time equal to the start, so the next draw snaps
            // straight to it.
            this.targetDegree = orientation
            animationStartTime = AnimationUtils.currentAnimationTimeMillis()
            animationEndTime = animationStartTime
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Returning here also skips the rotation step, so a pending turn only moves once there is
        // text to draw.
        if (TextUtils.isEmpty(text)) {
            return
        }

        // Reapplied on every draw while the flag is set; clearing the flag does not undo these
        // settings.
        if (scrollText) {
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.MARQUEE
            setHorizontallyScrolling(true)
            marqueeRepeatLimit = -1
        }

        if (currentDegree != targetDegree) {

            val time = AnimationUtils.currentAnimationTimeMillis()
            if (time < animationEndTime) {
                val deltaTime = (time - animationStartTime).toInt()
                // After 200 ms this gives 54 degrees, negated when turning counter-clockwise.
                val degreeStep = 270 * (if (clockwise) deltaTime else -deltaTime) / 1000
                currentDegree = startDegree + degreeStep
                currentDegree = if (currentDegree >= 0) currentDegree % 360 else currentDegree % 360 + 360
                invalidate()
            } else {
                currentDegree = targetDegree
            }
            rotation = -currentDegree.toFloat()
        }
        super.onDraw(canvas)
    }

    /**
     * TextView runs a marquee only while the view reports focus or selection, so always returning
     * true keeps the text scrolling without real focus.
     */
    override fun isFocused(): Boolean {
        return true
    }

}
