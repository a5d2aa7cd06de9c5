/*
 * Draws a horizontal strip of camera mode names with the selected one centered, and lets the user
 * change mode by tapping, dragging, or calling selectPrevious and selectNext. initSelector must
 * run first, because it fills modeItems and currentMode, which layout, drawing and the gesture
 * handlers all read. Every selection ends in selectMode, which records the selected item's current
 * center and the view center. The animator then repeatedly lays all items out again around a
 * center interpolated between those two points. Each ModeItem's range serves as both its draw slot
 * and its hit area, and touchArea is the span of all of them.
 */
package com.elletia.camera.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import com.elletia.camera.R
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.VibrateHelper
import com.elletia.library.util.Logger

class PhotoModeSelector @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * When onTouchEvent returns true, the selector ignores touches and selectPrevious/selectNext
     * refuse to move; onModeSelected receives the chosen item's modeTag and index.
     */
    interface OnModeSelectListener {
        fun onModeSelected(value: String, position: Int)
        fun onTouchEvent(): Boolean
    }

    /**
     * modeName is the label that is measured and drawn, switched by updateModeName; range is
     * rewritten by calculateItemPosition and shifted by translateDx.
     */
    class ModeItem(val modeFrontName: String, val modeBackName: String, val modeTag: String) {
        val range = RectF()
        var modeName = modeFrontName
    }

    /**
     * Center x of the selected item when selectMode ran, and the center it animates to; only
     * AnimatorUpdateListener reads them.
     */
    private var startPosition = 0f
    private var targetPosition = 0f
    private var selectTextSize: Float = 0f
    private var textSize: Float = 0f
    private lateinit var currentMode: ModeItem
    /**
     * Keeps onSizeChanged from laying out before initSelector has set currentMode.
     */
    private var isInit = false
    private var selectIndex: Int = 0
    private var touchArea = RectF()
    private var linearGradient: LinearGradient? = null
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var modePadding: Float = 0F
    private val modeItems = ArrayList<ModeItem>()
    private val modeTags = ArrayList<String>()
    private var modeSelectListener: OnModeSelectListener? = null
    private val animator = ValueAnimator.ofFloat(0F, 1F)
    private val gestureDetector by lazy { GestureDetector(context, GestureListener()) }
    /**
     * Set by a tap so that the finger-up that follows does not select again by the view center.
     */
    var isTap = false

    init {
        // Index 1 is the selected text size, 2 the normal size, and 0 the padding on each side of
        // a label, with pixel defaults.
        val array = context.obtainStyledAttributes(attrs, R.styleable.PhotoModeSelector)
        selectTextSize = array.getDimension(1, 10f)
        textSize = array.getDimension(2, 10f)
        modePadding = array.getDimension(0, 20f)

        array.recycle()
        animator.addUpdateListener(AnimatorUpdateListener())
        animator.interpolator = LinearInterpolator()
        animator.duration = 200
    }

    fun initSelector(selectPos: Int, listener: OnModeSelectListener, vararg modes: ModeItem) {
        modeSelectListener = listener

        selectIndex = selectPos
        modeItems.clear()
        modeItems.addAll(modes)
        modeTags.clear()
        modes.forEach {
            modeTags.add(it.modeTag)
        }
        // An empty list or an index at or past the end throws here; a negative index fails on the
        // array access below.
        if (modeTags.size < selectPos + 1) {
            throw IllegalArgumentException("your selectIndex is out of array size")
        }
        currentMode = modes[selectPos]
        isInit = true
        // Before the first layout the width is 0, so the strip centers on x = 0 until
        // onSizeChanged lays it out again.
        calculateItemPosition(selectPos, width / 2f)
        modeSelectListener?.onModeSelected(currentMode.modeTag, selectIndex)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The listener can claim the event, which keeps it from the gesture detector.
        if (modeSelectListener?.onTouchEvent() == true) return true
        return gestureDetector.onTouchEvent(event)
    }

    private fun calculateItemPosition(select: Int, centerX: Float) {
        textPaint.textSize = textSize
        // Each slot is the label width at textSize plus padding on both sides; for example, a 60
        // px label with 20 px padding centered at 540 spans 490..590.
        var startX: Float = centerX - (textPaint.measureText(currentMode.modeName) + 2 * modePadding) / 2
        var endX: Float = centerX + (textPaint.measureText(currentMode.modeName) + 2 * modePadding) / 2
        currentMode.range.set(startX, 0f, endX, this.height.toFloat())
        if (select > 0) {
            // Earlier items are packed leftward edge to edge; an 80 px label next gets 370..490.
            for (i in select - 1 downTo 0) {
                val item = modeItems[i]
                val width = textPaint.measureText(item.modeName) + 2 * modePadding
                startX -= width
                item.range.set(startX, 0f, startX + width, this.height.toFloat())
            }
        }
        if (select < modeItems.size - 1) {
            for (i in select + 1 until modeItems.size) {
                val item = modeItems[i]
                val width = textPaint.measureText(item.modeName) + 2 * modePadding
                endX += width
                item.range.set(endX - width, 0f, endX, this.height.toFloat())
            }
        }
        // The hit area runs from the first slot's left edge to the last slot's right edge.
        val firstRange = modeItems[0].range
        val lastRange = modeItems.last().range
        touchArea.set(firstRange.left, 0f, lastRange.right, this.height.toFloat())
    }

    private fun translateDx(dx: Float) {
        var distance = dx
        val firstRange = modeItems[0].range
        val lastRange = modeItems.last().range
        // Keep the first and last items from scrolling past the center line
        if (firstRange.left - distance >= width / 2f) {
            distance = firstRange.left - width / 2f
        }
        // The last item is stopped with its right edge 1 px past the center.
        if (lastRange.right - distance <= width / 2f) {
            distance = lastRange.right - width / 2f - 1
        }
        // Once the current item has scrolled wholly to one side of the center, the neighbour
        // becomes current without animation or listener notice, and this scroll step is not
        // applied.
        if (currentMode.range.right < width / 2f) {
            selectIndex++
            Analytics.putString("switch_type", "按住滑动")
            selectMode(selectIndex, true, false, false)
            return
        } else if (currentMode.range.left > width / 2f) {
            selectIndex--
            Analytics.putString("switch_type", "按住滑动")
            selectMode(selectIndex, true, false, false)
            return
        }
        modeItems.forEach {
            it.range.left -= distance
            it.range.right -= distance
        }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The label shader fades from the edge color to the middle color over the outer tenth of
        // the width on each side.
        linearGradient = LinearGradient(0f, 0f, w.toFloat(), 0f,
                intArrayOf(context.getColor(com.ralvilia.cam.R.color.white_0), context.getColor(com.ralvilia.cam.R.color.white), context.getColor(com.ralvilia.cam.R.color.white), context.getColor(com.ralvilia.cam.R.color.white_0)),
                floatArrayOf(0f, 0.1f, 0.9f, 1f),
                Shader.TileMode.CLAMP)
        if (isInit) {
            // Centering depends on width, so the strip is laid out again around the new middle.
            calculateItemPosition(modeItems.indexOf(currentMode), width / 2f)
        }
    }

    /**
     * A touch left of the first slot maps to 0 and one right of the last slot maps to the last
     * index; otherwise the first slot containing x wins, and if none contains it the method
     * throws.
     */
    private fun getIndicatorIndex(touchX: Float): Int {
        for (i in 0 until modeItems.size) {
            val item = modeItems[i]
            if ((i == 0 && item.range.left > touchX) || (i == modeItems.size - 1 && item.range.right < touchX)) {
                Logger.w("PhotoModeSelector", "touch event out of range")
                return i
            }
            if (modeItems[i].range.contains(touchX, height / 2F)) return i
        }
        throw IllegalAccessException("indicator index out of range. x=$touchX y=${height / 2} ------ lastItem:${modeItems.last().range},firstItem:${modeItems[0].range}")
    }

    private fun calculateTextY(): Float {
        // Puts the glyph box's middle on the view's middle: with height 100, top -30 and bottom 8,
        // the baseline is 50 + 11 = 61.
        return height / 2f - (textPaint.fontMetrics.bottom + textPaint.fontMetrics.top) / 2f
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.CENTER
        // The shader and alpha are combined, so unselected labels are both faded and dimmed toward
        // the edges.
        textPaint.shader = linearGradient
        val fontY = calculateTextY()
        modeItems.forEach {
            if (it == currentMode) {
                // Slot widths were measured at textSize, so the larger selected label can overhang
                // its slot.
                textPaint.textSize = selectTextSize
                textPaint.isFakeBoldText = true
                textPaint.alpha = 255
            } else {
                textPaint.textSize = textSize
                textPaint.isFakeBoldText = false
                textPaint.alpha = 153
            }
            canvas?.drawText(it.modeName, it.range.centerX(), fontY, textPaint)
        }
    }

    /**
     * Sets the new current item and starts the slide from its present center to the view center;
     * with animate false the slots stay where they are.
     */
    fun selectMode(pos: Int, isPlaySound: Boolean = false, animate: Boolean = true, isNotice: Boolean = true) {
        Logger.d("PhotoModeSelector", "selectMode:$pos")
        AnalyticsHelper.onEventSwitchShoot()
        if (isPlaySound) {
            VibrateHelper.getInstance(context)?.vibrate(3)
        }
        selectIndex = pos
        currentMode = modeItems[pos]
        startPosition = currentMode.range.centerX()
        targetPosition = width / 2f
        if (isNotice)
            modeSelectListener?.onModeSelected(currentMode.modeTag, selectIndex)
        if (animate) {
            animator.start()
        }
    }

    fun selectPrevious(): Boolean {
        // Returns false without moving when the listener claims touches.
        if (modeSelectListener?.onTouchEvent() == true) return false
        Analytics.putString("switch_type", "画面中滑动")
        if (selectIndex > 0) {
            selectIndex--
            selectMode(selectIndex)
            return true
        }
        return false
    }

    fun selectNext(): Boolean {
        if (modeSelectListener?.onTouchEvent() == true) return false
        Analytics.putString("switch_type", "画面中滑动")
        if (selectIndex < modeItems.size - 1) {
            selectIndex++
            selectMode(selectIndex)
            return true
        }
        return false
    }

    fun updateModeName(isFront: Boolean) {
        for (i in 0 until modeItems.size) {
            modeItems[i].modeName = if (isFront)
                modeItems[i].modeFrontName
            else
                modeItems[i].modeBackName
        }
        // Slot widths follow the label text, so all positions are recomputed around the center.
        calculateItemPosition(selectIndex, width / 2f)
        invalidate()
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            translateDx(distanceX)
            return true
        }

        override fun onTap(e: MotionEvent?, e2: MotionEvent?): Boolean {
            // Taps outside the labels, or during an animation, are ignored.
            if (!touchArea.contains(e!!.x, e.y)) return false
            if (animator.isRunning) {
                Logger.d("PhotoModeSelector", "onTap isAniming")
                return false
            }
            isTap = true
            selectIndex = getIndicatorIndex(e.x)
            Analytics.putString("switch_type", "点击按钮")
            selectMode(selectIndex)
            return true
        }

        override fun onMajorFingerUp(e: MotionEvent?): Boolean {
            if (isTap) {
                Logger.d("PhotoModeSelector", "onMajorFingerUp isTap")
                isTap = false
                return false
            }
            if (animator.isRunning) {
                Logger.d("PhotoModeSelector", "onMajorFingerUp isAniming")
                return false
            }
            // After a drag, whichever slot lies under the center is selected and announced,
            // completing the silent switches made by translateDx.
            selectIndex = getIndicatorIndex(width / 2f)
            Analytics.putString("switch_type", "滑动")
            selectMode(selectIndex)
            return true
        }
    }

    inner class AnimatorUpdateListener : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator?) {
            val ratio = animation?.animatedValue as Float
            // With the linear interpolator, a ratio of 0.5 centers the selected item halfway
            // between its old center and the view center.
            calculateItemPosition(selectIndex, startPosition + (targetPosition - startPosition) * ratio)
            invalidate()
        }
    }
}
