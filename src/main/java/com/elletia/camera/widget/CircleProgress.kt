/*
 * Draws a ring that grows clockwise from the top while a ValueAnimator moves percent from 0 to 1
 * over totalTime, then notifies an OnShutterStopListener. The geometry is computed in
 * onSizeChanged into rectF and centerPoint. Each draw rebuilds a SweepGradient from the two colors
 * and the current percent, rotates the canvas by startAngle, and draws sweepAngle × percent
 * degrees. setListener must be called before start or stop, because the end callback dereferences
 * the listener with !!. stop fills the ring and reset empties it.
 */
package com.elletia.camera.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View

import com.ralvilia.cam.R
import com.elletia.camera.R.styleable

class CircleProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var startAngle = 0f
    private val gradientColors = IntArray(2)
    private var sweepAngle = 0f
    private var percent = 0f
    private var arcWidth = 0f
    private var arcPaint: Paint? = null
    private var rectF: RectF? = null
    private var centerPoint: Point? = null
    private var valueAnimator: ValueAnimator? = null
    private var sweepGradient: SweepGradient? = null
    private var radius = 0f
    private var totalTime: Long = 0
    private var onShutterStopListener: OnShutterStopListener? = null

    init {
        var array = context.obtainStyledAttributes(attrs, styleable.CircleProgress)
        gradientColors[0] = array.getColor(
            0,
            this.resources.getColor(R.color.white, null)
        )
        gradientColors[1] = array.getColor(
            1,
            this.resources.getColor(R.color.white, null)
        )
        array.recycle()
        isEnabled = false

        valueAnimator = ValueAnimator()
        rectF = RectF()
        centerPoint = Point()
        initAttrs()
        initPaint()
    }


    private fun initAttrs() {
        // The stroke is fixed at 9 px. The 270° start rotates angle 0 (3 o'clock) up to 12
        // o'clock, and a full 360° sweep at percent 1 closes the ring.
        arcWidth = 9.0f
        startAngle = 270.0f
        sweepAngle = 360.0f
    }

    private fun initPaint() {
        arcPaint = Paint()
        arcPaint!!.isAntiAlias = true
        arcPaint!!.style = Paint.Style.STROKE
        arcPaint!!.strokeWidth = arcWidth
        arcPaint!!.strokeCap = Paint.Cap.BUTT
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // The diameter is the smaller padded side minus two stroke widths. A 200×180 view with no
        // padding gives min(182, 162) = 162, so the radius is 81.
        val minDiameter = (width - paddingLeft - paddingRight - 2 * arcWidth.toInt()).coerceAtMost(
            height - paddingTop - paddingBottom - 2 * arcWidth.toInt()
        )
        radius = (minDiameter / 2).toFloat()

        centerPoint!!.x = width / 2
        centerPoint!!.y = height / 2

        val centerX = centerPoint!!.x.toFloat()
        val centerY = centerPoint!!.y.toFloat()
        // The oval runs through the middle of the stroke, so the outer edge lies at radius +
        // arcWidth from the centre; with radius 81 that is 90, exactly half of 180.
        rectF!!.left = centerX - radius - arcWidth / 2
        rectF!!.top = centerY - radius - arcWidth / 2
        rectF!!.right = centerX + radius + arcWidth / 2
        rectF!!.bottom = centerY + radius + arcWidth / 2
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        updateArcPaint()
        drawArc(canvas!!)
    }

    private fun drawArc(canvas: Canvas) {
        canvas.save()
        val currentSweepAngle = sweepAngle * percent
        canvas.rotate(
            startAngle,
            centerPoint!!.x.toFloat(),
            centerPoint!!.y.toFloat()
        )
        canvas.drawArc(rectF!!, 0f, currentSweepAngle, false, arcPaint!!)
        canvas.restore()
    }

    private fun updateArcPaint() {
        // The stops at 0 and percent spread the color change over the drawn part only. The
        // gradient is rebuilt on each draw because percent changes each frame.
        sweepGradient = SweepGradient(
            centerPoint!!.x.toFloat(),
            centerPoint!!.y.toFloat(),
            gradientColors,
            floatArrayOf(0f, percent)
        )
        arcPaint!!.setShader(sweepGradient)
    }

    fun start() {
        startAnimator(0f, 1f, totalTime)
    }

    fun setTotalTime(total: Long) {
        totalTime = total
    }

    private fun startAnimator(start: Float, end: Float, duration: Long) {
        // Each call builds a new animator with fresh listeners, so a repeated start does not stack
        // listeners on one animator.
        valueAnimator = ValueAnimator.ofFloat(start, end)
        valueAnimator!!.duration = duration
        valueAnimator!!.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                percent = animation.animatedValue as Float
                invalidate()
            }
        })
        valueAnimator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Animator.cancel also ends an animator, so this fires from stop as well as on
                // natural completion.
                onShutterStopListener!!.onShutterStop()
            }
        })
        valueAnimator!!.start()
    }

    fun setListener(listener: OnShutterStopListener) {
        onShutterStopListener = listener
    }

    fun setProgressColor(color: Int) {
        // Setting both stops to one color gives a solid ring. There is no invalidate, so the new
        // color shows on the next draw.
        gradientColors[0] = color
        gradientColors[1] = color
    }

    fun stop() {
        // Before start, this cancels the unstarted animator created in init.
        valueAnimator!!.cancel()
        percent = 1f
        invalidate()
    }

    fun reset() {
        percent = 0f
        invalidate()
    }

    interface OnShutterStopListener {
        fun onShutterStop()
    }



}
