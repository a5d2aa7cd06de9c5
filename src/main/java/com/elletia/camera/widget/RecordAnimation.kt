/*
 * Draws a translucent white ring and, over it, a red arc. The arc's sweep comes from a linear
 * animator that runs from 0 to 360 degrees and redraws the view on each frame. The animator reads
 * maxRecordTime only when start() runs, so setMaxRecordTime must be called before start(). stop()
 * cancels the sweep and then either fades the view out or resets it at once; in both cases it
 * calls recordStop afterwards.
 */
package com.elletia.camera.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * The record-progress ring around the shutter: start() sweeps it from 12 o'clock to a full circle
 * over the maximum record time.
 */
class RecordAnimation @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface RecordAnimationCallback {
        fun recordStop()
    }

    /**
     * The stroke is 4 dp in pixels; at a density of 3 it is 12 px, and both paints use it.
     */
    private val strokeWidth = 4 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@RecordAnimation.strokeWidth
        color = 0x66FFFFFF
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@RecordAnimation.strokeWidth
        color = Color.RED
    }
    private val arcRect = RectF()
    private var sweepAngle = 0f
    /**
     * The 10 s default stays in use unless setMaxRecordTime is called first; a change made after
     * start() does not alter a sweep already running.
     */
    private var maxRecordTime = 10000L
    private val progressAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
        interpolator = LinearInterpolator()
        addUpdateListener {
            sweepAngle = it.animatedValue as Float
            invalidate()
        }
    }

    fun setMaxRecordTime(time: Long) {
        maxRecordTime = time
    }

    fun start() {
        progressAnimator.duration = maxRecordTime
        alpha = 1f
        progressAnimator.start()
    }

    /**
     * With save the ring fades out before recordStop; without, it is cleared and recordStop comes
     * at once.
     */
    fun stop(save: Boolean, callback: RecordAnimationCallback?) {
        // cancel() leaves sweepAngle at the last frame's value, so when saving, the partial arc
        // stays visible while it fades.
        progressAnimator.cancel()
        if (save) {
            animate().alpha(0f).setDuration(200).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The listener is dropped because the view's property animator is shared, and
                    // later animate() calls would otherwise fire this callback again.
                    animate().setListener(null)
                    clear()
                    callback?.recordStop()
                }
            }).start()
        } else {
            clear()
            callback?.recordStop()
        }
    }

    private fun clear() {
        sweepAngle = 0f
        // Restoring alpha matters after the fade-out path, which ends at 0; otherwise the ring
        // would stay invisible until the next start().
        alpha = 1f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is inset by half the stroke so the stroke stays inside the view: at 100x120
        // px with a 12 px stroke, radius = (100 - 12) / 2 = 44, leaving 6 px to each edge.
        val radius = (minOf(width, height) - strokeWidth) / 2f
        arcRect.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
        canvas.drawOval(arcRect, trackPaint)
        // Canvas angles start at 3 o'clock and run clockwise, so 270 degrees is 12 o'clock and the
        // arc grows clockwise.
        canvas.drawArc(arcRect, 270f, sweepAngle, false, progressPaint)
    }
}
