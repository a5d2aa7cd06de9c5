/*
 * Rotates the whole linear layout to follow device orientation, taking the shorter way round each
 * time. Each call folds the angle into 0..359 and returns early when it has not changed.
 * toViewCorrectedDegree turns the change from the last phone angle into a step of -180..180 and
 * adds it to a running view rotation that is never wrapped, so animation never spins the long way.
 * Animated turns take 1000 ms per 270 degrees.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

import com.elletia.library.widget.rotatable.Rotatable

open class GroupRotatableLinearLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), Rotatable {
    override var enableOrientation = true
    private var oldPhoneDegree: Float = 0.toFloat()
    private var oldViewCorrectedDegree: Float = 0.toFloat()
    override var currentDeviceOrientation: Int = 0
    private var animationEndTime: Long = 0
    private var clockwise: Boolean = false

    override fun onDeviceOrientationChanged(orientation: Int, animated: Boolean) {
        // E.g. -90 gives -90 % 360 = -90, then +360 = 270.
        var o = orientation % 360
        if (orientation < 0) o += 360
        // No change
        if (o.toFloat() == oldPhoneDegree) return
        val viewCorrectedDegree = toViewCorrectedDegree(o.toFloat(), oldPhoneDegree, oldViewCorrectedDegree)
        // E.g. a 180-degree step lasts 180 * 1000 / 270 = 666 ms.
        val t = (Math.abs(viewCorrectedDegree - oldViewCorrectedDegree) * 1000 / 270).toLong()
        animationEndTime = if (animated) t else 0
        animate()
                .setDuration(animationEndTime)
                .setInterpolator(DecelerateInterpolator())
                .rotation(viewCorrectedDegree)
        // Save states
        oldPhoneDegree = o.toFloat()
        oldViewCorrectedDegree = viewCorrectedDegree
    }

    /**
     * E.g. old 90, new 0: diff is 90, inside -180..180, so the view rotation grows by 90.
     */
    private fun toViewCorrectedDegree(phoneDegree: Float, oldPhone: Float, oldViewCorrected: Float): Float {
        val diff = oldPhone - phoneDegree % 360
        var delta = if (diff > 180) {
            diff - 360
        } else if (diff < -180) {
            diff + 360
        } else {
            diff
        }
        // With clockwise false a +180 step becomes -180, so every half turn goes the same way.
        if (clockwise) {
            if (delta == -180f) delta = -delta
        } else if (delta == 180f) {
            delta = -delta
        }
        return oldViewCorrected + delta
    }
}
