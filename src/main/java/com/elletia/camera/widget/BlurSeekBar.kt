/*
 * A horizontal tick ruler: a row of totalDividing vertical ticks slides left and right under a
 * fixed centre tick, and the tick centred there is the selected position. Touch events go to a
 * GestureDetector whose listener moves gestureOffset while dragging and reports each new position.
 * On release it starts a ValueAnimator that glides the row to the nearest tick and reports the
 * final index. Drawing takes every x coordinate from gestureOffset plus the in-flight
 * animateOffset, using the per-tick offsets that measure() rebuilds on each onMeasure. A filled
 * circle marks the tick at defaultCirclePosition and fades out while that tick is selected.
 */
package com.elletia.camera.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import com.elletia.camera.R
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.VibrateHelper

class BlurSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Index into offsetList of the tick shown under the centre tick; measure() turns it back into
     * gestureOffset.
     */
    private var currentPosition: Int = 0

    private var totalDividing: Int = 0 //刻度总数量
    private var dividingHeight = 0f //刻度高度
    private var dividingWidth = 0f //刻度宽度
    private var dividingPadding = 0f //刻度间距
    private var dividingColor: Int = 0 //刻度颜色

    private var middleDividingHeight = 0f //中间刻度高度
    private var middleDividingColor = 0 //中间刻度颜色

    private var defaultCircleSize = 0f //默认滑块大小
    private var defaultCircleColor: Int = 0 //默认滑块颜色
    private var defaultCirclePosition: Int = 0 //默认滑块位置

    private val dividingPaint: Paint = Paint()
    private val middleDividingPaint: Paint = Paint()
    private val defaultCirclePaint: Paint = Paint()

    var blurSeekBarListener: OnBlurSeekBarListener? = null

    private var gestureOffset = 0f //屏幕滑动时的偏移量
    private var animateOffset = 0f //自动滑动时的每次偏移量
    private var animateOffsetTotal = 0f //自动滑动时的总偏移量
    /**
     * The gestureOffset value that centres each tick. Entries fall by dividingPadding +
     * dividingWidth per index, so index 0 holds the largest value and the last index the smallest.
     * Null until the first measure.
     */
    private var offsetList: FloatArray? = null
    /**
     * Target visibility of the default circle; it is flipped before alphaAnimator starts so the
     * update listener knows which way to fade.
     */
    private var isVisibleCircle = true

    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(context, GestureDetectorListener())
    }

    /**
     * Snap animation; its 0..1 range is replaced with 0..animateOffsetTotal on each release.
     */
    private var animator: ValueAnimator

    private val alphaAnimator: ValueAnimator

    init {
        animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        animator.interpolator = LinearInterpolator()
        animator.duration = 200
        animator.addUpdateListener(AnimatorUpdateListener())

        alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        alphaAnimator.interpolator = LinearInterpolator()
        alphaAnimator.duration = 100
        alphaAnimator.addUpdateListener(AlphaAnimatorUpdateListener())


        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BlurSeekBar)
        totalDividing = typedArray.getInt(R.styleable.BlurSeekBar_totalDividing, 0)
        dividingHeight = typedArray.getDimension(R.styleable.BlurSeekBar_dividingHeight, 0f)
        dividingWidth = typedArray.getDimension(R.styleable.BlurSeekBar_dividingWidth, 0f)
        dividingPadding = typedArray.getDimension(R.styleable.BlurSeekBar_dividingPadding, 0f)
        dividingColor = typedArray.getColor(R.styleable.BlurSeekBar_dividingColor, Color.WHITE)
        middleDividingHeight = typedArray.getDimension(R.styleable.BlurSeekBar_middleDividingHeight, 0f)
        middleDividingColor = typedArray.getColor(R.styleable.BlurSeekBar_middleDividingColor, Color.WHITE)
        defaultCircleSize = typedArray.getDimension(R.styleable.BlurSeekBar_defaultCircleSize, 0f)
        defaultCircleColor = typedArray.getColor(R.styleable.BlurSeekBar_defaultCircleColor, Color.WHITE)
        defaultCirclePosition = typedArray.getInteger(R.styleable.BlurSeekBar_defaultCirclePosition, 0)
        typedArray.recycle()

        dividingPaint.isAntiAlias = true
        // Both tick paints stroke with dividingWidth, so each drawLine call draws a vertical bar
        // dividingWidth wide.
        dividingPaint.strokeWidth = dividingWidth
        dividingPaint.style = Paint.Style.STROKE
        dividingPaint.color = dividingColor


        middleDividingPaint.isAntiAlias = true
        middleDividingPaint.strokeWidth = dividingWidth
        middleDividingPaint.style = Paint.Style.STROKE
        middleDividingPaint.color = middleDividingColor

        defaultCirclePaint.isAntiAlias = true
        defaultCirclePaint.style = Paint.Style.FILL
        defaultCirclePaint.color = defaultCircleColor
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every touch event goes to the detector, and its return value decides whether this view
        // consumes the event.
        return gestureDetector.onTouchEvent(event)
    }

    private fun measure() {
        // With 5 ticks, padding 10 and width 2 the step is 12 and maxDeflection is 12 * 5 / 2 - 1
        // = 29, giving offsets 29, 17, 5, -7, -19.
        val maxDeflection = (dividingPadding + dividingWidth) * totalDividing / 2 - dividingWidth / 2
        offsetList = FloatArray(totalDividing)
        for (i in 0 until offsetList!!.size) {
            offsetList!![i] = maxDeflection - (dividingPadding + dividingWidth) * i
        }
        // Re-centres on the selected tick at every measure pass, replacing any offset left over
        // from a drag.
        gestureOffset = offsetList!![currentPosition]
    }

    private fun drawDividing(canvas: Canvas?) {
        // Tick i sits at startMargin + i * step; when gestureOffset equals offsetList[k], tick k
        // lands at (width - dividingWidth) / 2, the same x as the centre tick. With width 100 and
        // the numbers above, k = 2 gives startMargin 25 and tick 2 at 49.
        val startMargin = (width - totalDividing * (dividingPadding + dividingWidth)) / 2 + gestureOffset + animateOffset
        val startY = (height - dividingHeight) / 2
        for (i in 0 until totalDividing) {
            val startX = startMargin + i * (dividingWidth + dividingPadding)
            // Every third tick, starting at index 0, is fully opaque; the others are drawn at
            // alpha 153.
            if (i % 3 == 0) dividingPaint.alpha = 255 else dividingPaint.alpha = 153
            canvas?.drawLine(startX, startY, startX, startY + dividingHeight, dividingPaint)
        }
    }

    private fun drawMiddleDividing(canvas: Canvas?) {
        // Fixed at the view centre and independent of gestureOffset, so it marks the selection
        // point.
        val startX = (width - dividingWidth) / 2
        val startY = (height - middleDividingHeight) / 2
        canvas?.drawLine(startX, startY, startX, startY + middleDividingHeight, middleDividingPaint)
    }

    private fun drawDefaultCircle(canvas: Canvas?) {
        val paddingStart = (width - totalDividing * (dividingPadding + dividingWidth)) / 2 + gestureOffset + animateOffset
        // Uses the same origin as drawDividing, so the circle moves with tick
        // defaultCirclePosition; its centre sits at the top end of the centre tick's vertical
        // span.
        val startX = paddingStart + defaultCirclePosition * (dividingWidth + dividingPadding)
        val startY = (height - middleDividingHeight) / 2
        canvas?.drawCircle(startX, startY, defaultCircleSize / 2, defaultCirclePaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        measure()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The centre tick is drawn over the moving ticks, and the circle goes on top of both.
        drawDividing(canvas)
        drawMiddleDividing(canvas)
        drawDefaultCircle(canvas)
    }

    /**
     * Stores the index only; gestureOffset follows at the next measure() and nothing here
     * invalidates. It hides the circle at once when the index equals defaultCirclePosition, but
     * does not show it for other indices.
     */
    fun setCurrentPosition(position: Int) {
        currentPosition = position
        if (currentPosition == defaultCirclePosition) {
            defaultCirclePaint.alpha = 0
            isVisibleCircle = false
        }
    }

    private inner class GestureDetectorListener : GestureDetector.SimpleOnGestureListener() {
        override fun onMajorFingerDown(downEvent: MotionEvent): Boolean {
            // While the snap animation runs, a new touch is consumed without asking the listener.
            if (animator.isRunning) return true

            // A listener that returns true disables the view, and onMajorScroll then ignores the
            // drag.
            if (blurSeekBarListener?.onBlurSeekBarStart() == true) {
                isEnabled = false
                return true
            }
            isEnabled = true
            return false
        }

        override fun onMajorFingerUp(event: MotionEvent): Boolean {
            if (animator.isRunning || offsetList == null || offsetList!!.isEmpty()) return true

            // Distance from the current offset to the nearest tick; at offset 9 between ticks 17
            // and 5 the target is 5, so animateOffsetTotal is -4.
            animateOffsetTotal = findBestOffset(offsetList!!, gestureOffset) - gestureOffset
            if (animateOffsetTotal != 0f) {
                animator.setFloatValues(0f, animateOffsetTotal)
                animator.start()
            }

            // Called on every release that passes the guard, whether or not an animation starts.
            blurSeekBarListener?.onBlurSeekBarUp()

            return false
        }

        override fun onMajorScroll(downEvent: MotionEvent, moveEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (offsetList != null && offsetList!!.isNotEmpty() && !animator.isRunning) {
                // Ignores movement past either end. The last entry is the smallest offset, and
                // positive distanceX lowers gestureOffset, so at that limit only negative
                // distanceX passes through; index 0 works the other way round.
                if (gestureOffset <= offsetList!![totalDividing - 1] && distanceX > 0 || gestureOffset >= offsetList!![0] && distanceX < 0) return true

                if (!isEnabled)
                    return true

                // Finger movement is damped to 70% before it moves the ruler.
                gestureOffset -= distanceX * 0.7f

                if (gestureOffset > offsetList!![0]) {
                    gestureOffset = offsetList!![0]
                }
                if (gestureOffset < offsetList!![totalDividing - 1]) {
                    gestureOffset = offsetList!![totalDividing - 1]
                }

                // The selection follows the nearest tick even mid-drag, while gestureOffset itself
                // stays unsnapped until release.
                val tempBestOffset = findBestOffset(offsetList!!, gestureOffset)
                val bestPosition = findBestPosition(offsetList!!, tempBestOffset)
                if (bestPosition != currentPosition) {
                    currentPosition = bestPosition
                    // Fades the circle in on leaving the default tick and out on returning to it;
                    // isVisibleCircle stops the same fade from restarting on every tick.
                    if (currentPosition != defaultCirclePosition) {
                        if (!isVisibleCircle) {
                            isVisibleCircle = true
                            alphaAnimator.start()
                        }
                    } else {
                        if (isVisibleCircle) {
                            isVisibleCircle = false
                            alphaAnimator.start()
                        }
                    }
                    blurSeekBarListener?.onBlurSeekBarChange(currentPosition)

                    VibrateHelper.getInstance(context)?.vibrate(3)
                }

                invalidate()

                return true
            }
            return true
        }

        /**
         * Exact float comparison works because tempBestOffset is copied from offsetList, or is the
         * clamped offset itself for a single tick; an unmatched value yields index 0.
         */
        private fun findBestPosition(offsetList: FloatArray, offset: Float): Int {
            for (i in offsetList.indices) {
                if (offsetList[i] == offset) return i
            }
            return 0
        }

        // Snaps the offset to the nearer of the two neighbouring ticks that enclose it
        private fun findBestOffset(offsets: FloatArray, offset: Float): Float {
            var result: Float
            // Pairs are scanned from index 0 and the first pair enclosing the offset wins; an
            // offset outside every pair, or a list with fewer than two ticks, comes back
            // unchanged.
            for (i in 0 until offsets.size - 1) {
                result = bestOffset(offsets[i], offsets[i + 1], offset)
                if (result != Float.MAX_VALUE) return result
            }
            return offset
        }

        /**
         * Offsets descend, so left is the larger bound, and Float.MAX_VALUE marks an offset
         * outside [right, left]. The midpoint goes to left: with left 17 and right 5, offset 11
         * gives 17 while 10.9 gives 5.
         */
        private fun bestOffset(left: Float, right: Float, offset: Float): Float {
            if (offset > left || offset < right)
                return Float.MAX_VALUE

            return if (offset - right >= (left - right) / 2) left else right
        }
    }

    inner class AnimatorUpdateListener : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator?) {
            val currentValue = animation?.animatedValue as Float
            // This branch runs only on the frame that reports the end value. gestureOffset takes
            // that end value and is then snapped to a tick within dividingPadding / 5.
            if (currentValue == animateOffsetTotal) {
                gestureOffset += currentValue
                // Clearing animateOffset in the same frame as the addition keeps the drawn
                // position unchanged.
                animateOffset = 0f

                // The tolerance is dividingPadding / 5, so with padding 0 no tick matches and
                // onBlurSeekBarStop is not called. The loop has no break, so each tick within
                // tolerance reports.
                for (i in 0 until offsetList!!.size) {
                    if (Math.abs(offsetList!![i] - gestureOffset) < dividingPadding / 5) {
                        gestureOffset = offsetList!![i]
                        currentPosition = i
                        blurSeekBarListener?.onBlurSeekBarStop(currentPosition)

                        VibrateHelper.getInstance(context)?.vibrate(3)
                    }
                }
            } else {
                // Intermediate frames only shift the drawing; gestureOffset is untouched until the
                // last frame.
                animateOffset = currentValue
            }
            invalidate()
        }
    }

    inner class AlphaAnimatorUpdateListener : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator?) {
            val currentValue = animation?.animatedValue as Float
            // isVisibleCircle already holds the target, so fade-in maps progress straight to alpha
            // and fade-out inverts it: at 0.4 the alpha is 102 or 153.
            if (isVisibleCircle) defaultCirclePaint.alpha = (currentValue * 255).toInt()
            else defaultCirclePaint.alpha = ((1 - currentValue) * 255).toInt()
            invalidate()
        }
    }

    /**
     * Callbacks arrive in gesture order. Start comes on finger down, and returning true blocks
     * dragging for that touch. Change comes for each new centred tick while dragging, Up comes on
     * release, and Stop brings the index reached after a snap animation.
     */
    interface OnBlurSeekBarListener {
        fun onBlurSeekBarStart(): Boolean

        fun onBlurSeekBarChange(position: Int)

        fun onBlurSeekBarStop(position: Int)

        fun onBlurSeekBarUp()
    }
}
