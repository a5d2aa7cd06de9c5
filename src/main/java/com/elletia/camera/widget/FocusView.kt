/*
 * Draws a touch-focus square at a given point and, once focus has finished or locked, an exposure
 * slider beside it whose handle the user drags. A focus cycle goes setFocus, then showStart, which
 * shrinks the square by animation and marks it focusing, then showSuccess or showFail, which lock
 * it at half opacity after 500 ms; clear hides it through the Disappear runnable. Handler messages
 * 1, 2 and 3 run the lock, the re-lock after a drag pause, and the 3-second wait before unlocking
 * is allowed. onMove turns drag distance into the handle offset pos and returns an exposure step,
 * and onDraw places the slider by device orientation.
 */
package com.elletia.camera.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View

import com.ralvilia.cam.R
import com.elletia.library.widget.rotatable.Rotatable

class FocusView constructor(context: Context, set: AttributeSet?) : View(context, set), Rotatable {
    override var enableOrientation = true
    private val disappear = Disappear()
    private var aeChange = false
    /**
     * Exposure on a 0..40 scale, 20 being the middle; onMove derives it from position, and
     * orientation changes rebuild pos from it.
     */
    private var aeValue = 20
    private var orgX = -1f
    private var mOrgY = -1f
    /**
     * Last drag point; -1 means no drag yet, so the next onMove measures from the gesture origin
     * instead.
     */
    private var x1 = -1f
    private var y1 = -1f
    private var focusX: Int = 0
    private var focusY: Int = 0
    private val fullRectSize: Int
    /**
     * Half the side of the drawn square, animated from fullRectSize down to half of it by
     * startAnimation.
     */
    private var rectSize: Int
    private var currentAlpha = 1.0f
    private val blockFocus: Boolean
    private var orientation = 0
    override var currentDeviceOrientation: Int = 0
    private var centerX: Int = 0
    private var centerY: Int = 0
    private val focusAE: Drawable
    /**
     * Handle offset along the slider, kept in 0..aeLineHeight with aeLineHeight / 2 as the middle.
     */
    private var pos: Int = 0
    private val aeLineWidth: Int
    private val aeLineHeight: Int
    private val topRect: Rect
    private val bottomRect: Rect

    private val focusAELineTop: Drawable
    private val focusAELineBottom: Drawable
    private var scaleAni: ObjectAnimator? = null
    private val focusDrawable: Drawable
    private var canUnlock: Boolean = false
    private var controlValue: Int = 0
    private var aeControlEnable = true
    private var distance = -1f
    /**
     * Fraction of a step left over by the integer truncation in onMove, carried into the next call
     * so slow drags still add up.
     */
    private var posRemainder = 0f
    /**
     * Message 1 locks focus, 2 re-locks after a drag pause, 3 allows unlocking; each sender
     * removes its pending copy first so only one is queued.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> lock()

                2 -> reLock()

                3 -> canUnlock = true
            }
        }
    }

    @Volatile
    private var state: Int = 0    // 0: idle; 1: focusing; 2: focus finished; 4: locked

    fun setAEControlEnable(aeControlEnable: Boolean) {
        this.aeControlEnable = aeControlEnable
    }

    /**
     * Unlike isAEControlShow, this needs the locked state 4 and a visible view, not just finished
     * focus.
     */
    val isAEControlEnable: Boolean
        get() = aeControlEnable && state == 4 && visibility == View.VISIBLE

    private val isAEControlShow: Boolean
        get() = aeControlEnable && (state == 4 || state == 2)


    val isAFLock: Boolean
        get() = state == 4 || state == 2

    /**
     * True only after message 3 has fired and no drag has happened since the last reLock, which
     * clears aeChange.
     */
    fun isUnlockEnable(): Boolean {
        return canUnlock && !aeChange
    }

    /**
     * Slider value that grows with exposure: pos is used directly at 90 and 180, otherwise
     * inverted, e.g. aeLineHeight 143 and pos 43 at orientation 0 give 100.
     */
    private val position: Int
        get() = when (orientation) {
            90, 180 -> pos
            else -> aeLineHeight - pos
        }

    init {
        fullRectSize = context.resources.getDimension(R.dimen.common_focus_area_width).toInt()
        aeLineWidth = context.resources.getDimension(R.dimen.common_focus_ae_line_width).toInt()
        // The slider is 1.43 times the square's full size, e.g. 100 px gives 143 px.
        aeLineHeight = (1.43f * fullRectSize).toInt()
        pos = aeLineHeight / 2
        focusDrawable = context.resources.getDrawable(R.drawable.ic_common_focus_touch, null)
        focusAE = context.resources.getDrawable(R.drawable.ic_common_focus_ae, null)
        focusAELineBottom = context.resources.getDrawable(R.drawable.shape_common_focus_ae_line_b, null)
        focusAELineTop = context.resources.getDrawable(R.drawable.shape_common_focus_ae_line_t, null)
        rectSize = fullRectSize
        blockFocus = false
        topRect = Rect()
        bottomRect = Rect()
    }

    /**
     * Drops a pending disappear and lock and returns to idle; it does not stop the size animation.
     */
    private fun cancelFocus() {
        clearAnimation()
        removeCallbacks(disappear)
        handler.removeMessages(1)
        state = 0
    }

    /**
     * Records the view centre, which Disappear uses to park the focus point.
     */
    override fun layout(left: Int, top: Int, right: Int, bottom: Int) {
        super.layout(left, top, right, bottom)
        val newCenterX = (right - left) / 2
        val newCenterY = (bottom - top) / 2
        if (this.centerX == newCenterX && this.centerY == newCenterY) {
            return
        }
        this.centerX = newCenterX
        this.centerY = newCenterY
    }

    /**
     * Resets the slider to its middle and forgets the previous drag so a new focus point starts at
     * neutral exposure.
     */
    fun setFocus(focusX: Int, focusY: Int) {
        this.aeValue = 20
        this.pos = aeLineHeight / 2
        this.controlValue = 0
        this.y1 = -1f
        this.x1 = -1f
        this.focusX = focusX
        this.focusY = focusY
    }

    fun showStart(animated: Boolean = false) {
        cancelFocus()
        currentAlpha = 1f
        invalidate()
        // Shrinks the square from full to half size over 300 ms; state becomes focusing only after
        // cancelFocus has set it to idle.
        startAnimation(300, fullRectSize.toFloat(), fullRectSize * 0.5f)
        state = 1
    }

    /**
     * Ignored unless focusing, so late results after a new start or clear do nothing; the lock
     * follows after 500 ms.
     */
    fun showSuccess() {
        if (state == 1) {
            state = 2
            invalidate()
            handler.removeMessages(1)
            handler.sendEmptyMessageDelayed(1, 500)
        }
    }

    fun showFail() {
        if (state == 1) {
            state = 2
            invalidate()
            handler.removeMessages(1)
            handler.sendEmptyMessageDelayed(1, 500)
        }
    }

    /**
     * When already hidden only the state is reset; otherwise the slider resets and hiding is
     * posted so it runs after pending work.
     */
    fun clear() {
        handler.removeMessages(3)
        canUnlock = true
        if (visibility == View.INVISIBLE) {
            state = 0
            return
        }
        cancelFocus()
        aeValue = 20
        pos = aeLineHeight / 2
        controlValue = 0
        y1 = -1f
        x1 = -1f
        post(disappear)
    }

    /**
     * cancelFocus leaves state at 0, so the check then sets the locked state 4; the square dims to
     * half opacity and unlocking becomes possible after 3 s.
     */
    private fun lock() {
        handler.removeMessages(3)
        canUnlock = false
        cancelFocus()
        if (state == 0) {
            state = 4
        }
        currentAlpha = 0.5f
        invalidate()
        handler.sendEmptyMessageDelayed(3, 3000)
    }

    /**
     * Runs 1.5 s after the last drag, dimming again and ending the drag so isUnlockEnable can turn
     * true 3 s later.
     */
    private fun reLock() {
        handler.removeMessages(3)
        canUnlock = false
        aeChange = false
        currentAlpha = 0.5f
        invalidate()
        handler.sendEmptyMessageDelayed(3, 3000)
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (blockFocus) {
            return
        }
        // Opacity 0.5 gives alpha 127 for all four drawables.
        focusDrawable.alpha = (255f * currentAlpha).toInt()
        focusAE.alpha = (255f * currentAlpha).toInt()
        focusAELineTop.alpha = (255f * currentAlpha).toInt()
        focusAELineBottom.alpha = (255f * currentAlpha).toInt()
        canvas.save()
        val left = focusX - rectSize
        val top = focusY - rectSize
        val right = focusX + rectSize
        val bottom = focusY + rectSize
        focusDrawable.setBounds(left, top, right, bottom)
        focusDrawable.draw(canvas)
        if (isAEControlShow) {
            var needChange: Boolean
            // Moves the origin to one side of the square, switching to the other side when the
            // square nears an edge; at 90 and 270 the slider is turned upright.
            when (orientation) {
                0 -> {
                    needChange = right >= getWidth() - 50
                    canvas.translate(if (needChange) left.toFloat() else right.toFloat(), focusY.toFloat())
                }
                90 -> {
                    needChange = top > 0
                    canvas.translate(focusX.toFloat(), if (needChange) top.toFloat() else bottom.toFloat())
                    canvas.rotate(90f)
                }
                180 -> {
                    needChange = left > 0
                    canvas.translate(if (needChange) left.toFloat() else right.toFloat(), focusY.toFloat())
                }
                270 -> {
                    needChange = bottom >= (height - 50)
                    canvas.translate(focusX.toFloat(), if (needChange) top.toFloat() else bottom.toFloat())
                    canvas.rotate(90f)
                }
                else -> return
            }
            // Slider sits 50 px from the origin, on the negative side when switched.
            val startX = 50 * if (needChange) -1 else 1
            // Icon grows with position: scale runs 0.8 to 1.2, so its half size ae runs 28 to 42
            // px.
            val addP = (0.4f * position / aeLineHeight + 0.8f)
            val ae = (35 * addP).toInt()
            focusAE.setBounds(startX - ae, pos - aeLineHeight / 2 - ae, startX + ae, pos + ae - aeLineHeight / 2)
            focusAE.draw(canvas)

            val aeWidth = aeLineWidth / 2
            // Line segments fill the slider ends ±aeLineHeight / 2 around the icon, with a 5 px
            // gap on each side.
            topRect.set(startX - aeWidth, -aeLineHeight / 2, startX + aeWidth, pos - aeLineHeight / 2 - ae - 5)
            bottomRect.set(startX - aeWidth, pos - aeLineHeight / 2 + ae + 5, startX + aeWidth, aeLineHeight / 2)
            // At 90 and 180 the two line drawables trade places so each keeps its end of the
            // exposure range.
            if (orientation == 0 || orientation == 270) {
                focusAELineTop.bounds = topRect
                focusAELineBottom.bounds = bottomRect
            } else {
                focusAELineTop.bounds = bottomRect
                focusAELineBottom.bounds = topRect
            }
            focusAELineTop.draw(canvas)
            focusAELineBottom.draw(canvas)
        }
        canvas.restore()
    }

    /**
     * A new origin or no earlier point measures from the origin, otherwise from the last point;
     * returns the exposure step.
     */
    fun onMove(orgX: Float, mOrgY: Float, x1: Float, y1: Float): Int {
        aeChange = true
        if (this.x1 == -1f || this.y1 == -1f || this.orgX != orgX || this.mOrgY != mOrgY) {
            distance = getDistance(orgX, mOrgY, x1, y1)
            this.orgX = orgX
            this.mOrgY = mOrgY
        } else {
            distance = getDistance(this.x1, this.y1, x1, y1)
        }
        this.x1 = x1
        this.y1 = y1
        // Scale the drag distance against the view side along the drag axis
        val factor: Float
        val size: Int
        // At 90 and 270 drags run along the width and are scaled by width * 0.9, otherwise by
        // height * 1.5.
        if (orientation != 0 && orientation != 180) {
            factor = 0.9f
            size = width
        } else {
            factor = 1.5f
            size = height
        }
        // E.g. distance 30, height 1000, aeLineHeight 143: 30 / 1500 * 143 = 2.86, so pos moves 2
        // and 0.86 carries over.
        val step = distance / (size * factor) * aeLineHeight + posRemainder
        val wholeStep = step.toInt()
        posRemainder = step - wholeStep
        pos += wholeStep
        if (pos < 0) {
            pos = 0
        } else if (pos > aeLineHeight) {
            pos = aeLineHeight
        }
        if (currentAlpha != 1f) {
            currentAlpha = 1f
        }
        // Each move restarts the 1.5 s re-lock timer, so reLock runs only after dragging stops.
        handler.removeMessages(2)
        handler.sendEmptyMessageDelayed(2, 1500)
        invalidate()
        // controlValue = (aeValue - 20) * 0.35 truncated, so -7..7; e.g. aeValue 30 gives 3.5,
        // returned as 3.
        aeValue = (position * 40f / aeLineHeight).toInt()
        controlValue = ((aeValue - 20) * 0.35f).toInt()
        return controlValue
    }

    /**
     * Drag sign is taken from the x axis at 90 and 270, otherwise the y axis.
     */
    private fun getDistance(orgX: Float, mOrgY: Float, x1: Float, y1: Float): Float {
        return when (orientation) {
            90, 270 -> orgX - x1
            else -> y1 - mOrgY
        }
    }

    /**
     * Rebuilds pos from aeValue through the new mapping so the handle stays at the same exposure
     * after rotating.
     */
    override fun onDeviceOrientationChanged(orientation: Int, animated: Boolean) {
        if (this.orientation != orientation) {
            this.orientation = orientation
            pos = (aeValue * 1.0f / 40.toFloat() * aeLineHeight).toInt()
            pos = position
        }
    }

    /**
     * Replaces any earlier size animation and its listeners, shows the view, then animates the
     * value named r_size, which progressListener reads.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun startAnimation(time: Long, start: Float, end: Float) {
        if (scaleAni != null) {
            cancelAni(scaleAni!!)
        }
        setVisibility(View.VISIBLE)
        this.scaleAni = ObjectAnimator
                .ofFloat(this, "r_size", start, end)
                .setDuration(time)
        scaleAni!!.addUpdateListener(progressListener)
        scaleAni!!.start()
    }

    private fun cancelAni(vararg animators: ObjectAnimator) {
        for (animator in animators) {
            if (animator.isRunning) {
                animator.cancel()
            }
            animator.removeAllListeners()
            animator.removeAllUpdateListeners()
        }
    }

    private val progressListener = object : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            rectSize = (animator.getAnimatedValue("r_size") as Float).toInt()
            invalidate()
        }
    }

    /**
     * Leaves the view alone if a new focus started meanwhile; otherwise hides it and parks the
     * focus point at the centre.
     */
    private inner class Disappear : Runnable {
        override fun run() {
            if (state == 1) {
                return
            }
            visibility = View.INVISIBLE
            focusX = centerX
            focusY = centerY
            state = 0
        }
    }
}
