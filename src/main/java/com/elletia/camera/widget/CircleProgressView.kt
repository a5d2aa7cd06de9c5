/*
 * Draws a background circle with a progress arc over it, starting at 12 o'clock, whose length is
 * progress out of 100. The circle's diameter comes from a style attribute rather than the view
 * size, and the circle is centred in the view. The colors and stroke width are read once at
 * construction.
 */
package com.elletia.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.elletia.camera.R.styleable

class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val startingDegree = 270
    private val max = 100
    private val mBgPaint = Paint()
    private val anglePaint = Paint()
    private var progress = 0
    private var circleDimension = 0f
    private var strokeWidth = 0f
    private val arcRect = RectF()

    init {
        initTypedArray(context, attrs)
        // The stroke width is applied only after initTypedArray, since it is read there.
        anglePaint.strokeWidth = strokeWidth
        anglePaint.isAntiAlias = true
        anglePaint.style = Paint.Style.STROKE
        mBgPaint.strokeWidth = strokeWidth
        mBgPaint.isAntiAlias = true
        mBgPaint.style = Paint.Style.STROKE
    }

    fun getProgress(): Int = progress

    fun setProgress(progress: Int) {
        this.progress = progress
        // Values above 100 wrap: 150 becomes 50, 200 becomes 0, and 100 stays a full circle.
        // Values at or below 100 are kept as given.
        if (progress > max) {
            this.progress %= max
        }
        invalidate()
    }

    private val progressAngle: Float
        get() = progress.toFloat() / max * 360

    private fun initTypedArray(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, styleable.CircleProgressView)
        mBgPaint.color = a.getColor(2, Color.GRAY)
        anglePaint.color = a.getColor(0, Color.WHITE)
        circleDimension = a.getDimension(1, 60f)
        strokeWidth = a.getDimension(3, 6f)
        a.recycle()
    }



    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the stroke is subtracted so the stroke's outer edge fits within circleDimension;
        // the defaults of 60 and 6 give a radius of 27.
        val radius = circleDimension / 2 - strokeWidth / 2

        arcRect.left = width / 2f - radius
        arcRect.top = height / 2f - radius
        arcRect.right = width / 2f + radius
        arcRect.bottom = height / 2f + radius
        canvas.drawCircle(width / 2f, height / 2f, radius, mBgPaint)
        canvas.drawArc(arcRect, startingDegree.toFloat(), progressAngle, false, anglePaint)
    }
}
