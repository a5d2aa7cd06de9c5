/*
 * Draws a camera shutter button as a white filled disc inside a translucent ring, and animates it
 * between shapes for delay capture, recording and flash capture. Each public start/stop pair sets
 * state flags and then drives either one shared inner AnimatorSet, which changes radius and corner
 * radius together, or one outer-ring animator. Update listeners write the animated values into
 * fields that onDraw reads. The stop methods clear their flags only in onAnimationEnd, so drawing
 * stays in the collapsed branch until the reverse run finishes. Two indeterminate ProgressBars are
 * added as centered children after inflation; one is shown for mode 2 and the other during flash
 * loading.
 */
package com.elletia.camera.widget.shutterButtom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.AnimatedRotateDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.ralvilia.cam.R
import com.elletia.camera.util.dpToPx
import com.elletia.library.util.Logger

private const val TAG = "ShutterButtonParty"

/**
 * @Des：自定义拍照按钮动画ShutterButton
 */
class ShutterButtonParty : AbsShutterButton {

    var isRecording = false

    var mProgress: ProgressBar? = null
    var mFlashProgress: ProgressBar? = null

    /**
     * Holds -1 until setMode receives a positive type, so the first positive call always counts as
     * a change.
     */
    var mCurrentMode: Int = -1

    private val innerNormalRadius = dpToPx(30f)
    /**
     * The ring stroke is 3dp wide and centered on this 34dp radius, so it spans 32.5dp to 35.5dp
     * and leaves a 2.5dp gap around the 30dp inner disc.
     */
    private val outerNormalRadius = dpToPx(34f)
    private val minInnerCornerRadius = dpToPx(6f)
    private val minOuterCornerRadius = dpToPx(28.5f)

    var isFlashCapturing = false
    var isFlashCapturingLoading = false

    private val innerRectF: RectF by lazy {
        RectF()
    }

    private val innerPaint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val outerPaint = Paint().apply {
        color = context.getColor(R.color.white_60)
        isAntiAlias = true
        strokeWidth = dpToPx(3f)
        style = Paint.Style.STROKE
    }

    /**
     * While the corner radius equals the half-size, the inner rounded rect draws as a circle. At
     * 30dp and 30dp it matches the plain innerNormalRadius disc drawn in the default branch.
     */
    private var currentInnerCornerRadius = innerNormalRadius
    private val innerCornerRadiusAnimator by lazy {
        ValueAnimator.ofFloat(innerNormalRadius, minInnerCornerRadius).apply {
            duration = 200
            addUpdateListener {
                currentInnerCornerRadius = it.animatedValue as Float
                postInvalidateOnAnimation()
            }
        }
    }
    private var currentInnerRadius = innerNormalRadius
    private val innerRadiusAnimator by lazy {
        // Together with the corner animator, the collapse takes a 60dp circle to a 28dp square
        // with 6dp corners.
        ValueAnimator.ofFloat(innerNormalRadius, dpToPx(14f)).apply {
            duration = 200
            addUpdateListener {
                currentInnerRadius = it.animatedValue as Float
                postInvalidateOnAnimation()
            }
        }
    }
    private val innerCollapseAnimatorSet by lazy {
        AnimatorSet().apply {
            // The duration set on the AnimatorSet overrides its children's, so totalDuration is
            // 200 ms. The animate methods compare the saved play time against that value.
            duration = 200
            play(innerRadiusAnimator).with(innerCornerRadiusAnimator)
        }
    }

    private var currentOuterRadius = outerNormalRadius
    private val outerCollapseAnimator by lazy {
        ValueAnimator.ofFloat(outerNormalRadius, minOuterCornerRadius).apply {
            duration = 200
            addUpdateListener {
                currentOuterRadius = it.animatedValue as Float
                postInvalidateOnAnimation()
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // A ViewGroup skips onDraw by default; this call turns drawing back on so the custom
        // shapes appear under the child progress bars.
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The bars are created only here, after XML inflation. A button built in code keeps them
        // null, and every use goes through a safe call.
        mProgress = addProgress(context)
        mFlashProgress = addFlashProgress(context)
    }

    private fun addProgress(context: Context): ProgressBar {
        val progressBar = ProgressBar(context)
        val layoutParam = RelativeLayout.LayoutParams(
            resources.getDimensionPixelOffset(R.dimen.common_shutter_outer_size),
            resources.getDimensionPixelOffset(R.dimen.common_shutter_outer_size)
        )
        // The value -1 is RelativeLayout.TRUE, so the bar is centered in this layout.
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        progressBar.layoutParams = layoutParam
        addView(progressBar)
        progressBar.visibility = View.GONE
        progressBar.isIndeterminate = true
        val drawable = context.getDrawable(R.drawable.bg_common_shutter_loading) as AnimatedRotateDrawable
        drawable.setFramesCount(34)
        // Integer division gives 41 ms per frame, so 34 frames make one rotation of about 1.4
        // seconds.
        drawable.setFramesDuration(1000 / 24)
        progressBar.indeterminateDrawable = drawable
        return progressBar
    }

    private fun addFlashProgress(context: Context): ProgressBar {
        val progressBar = ProgressBar(context)
        val layoutParam = RelativeLayout.LayoutParams(dpToPx(60.7f).toInt(), dpToPx(60.7f).toInt())
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        progressBar.layoutParams = layoutParam
        addView(progressBar)
        progressBar.visibility = View.GONE
        progressBar.isIndeterminate = true
        val drawable = context.getDrawable(R.drawable.bg_party_flash_shutter_loading) as AnimatedRotateDrawable
        drawable.setFramesCount(34)
        drawable.setFramesDuration(1000 / 24)
        progressBar.indeterminateDrawable = drawable
        return progressBar
    }

    fun setMode(type: Int) {
        Logger.d(TAG, "setMode: type = $type")
        // This runs on every call, even when the type is unchanged or not positive. Mode 2
        // disables touches, and any other value enables them.
        isEnabled = type != 2
        // A type of 0 or below, or a repeat of the current mode, leaves the mode and the spinner
        // as they are. The invalidate below still runs.
        if (mCurrentMode != type && type > 0) {
            if (type == 2) {
                mProgress?.visibility = View.VISIBLE
                mCurrentMode = type
            } else {
                mCurrentMode = type
                mProgress?.visibility = View.GONE
            }
        }
        invalidate()
    }

    fun getMode(): Int {
        return mCurrentMode
    }

    /**
     * Callers use both forms, mode and setMode/getMode.
     */
    var mode: Int
        @JvmName("mode") get() = getMode()
        @JvmName("mode") set(value) = setMode(value)

    private fun animateInnerCollapse() {
        val currentPlayTime: Long
        // When a run is in progress, its play time is read before cancel so that the restart can
        // continue from it. For example, a run interrupted at 120 ms of 200 is seeked back to 120.
        // Times of 0 or 200 cause no seek.
        if (innerCollapseAnimatorSet.isRunning) {
            innerCollapseAnimatorSet.pause()
            currentPlayTime = innerCollapseAnimatorSet.currentPlayTime
        } else {
            currentPlayTime = 0L
        }
        // Listeners are removed before cancel because cancel reports onAnimationEnd to registered
        // listeners. Otherwise a stop method's flag-clearing callback would fire while a new
        // collapse is starting.
        innerCollapseAnimatorSet.removeAllListeners()
        innerCollapseAnimatorSet.cancel()
        Logger.d(TAG, "animateInnerCollapse: currentPlayTime = $currentPlayTime")
        Logger.d(TAG, "animateInnerCollapse: totalDuration = ${innerCollapseAnimatorSet.totalDuration}")
        if (currentPlayTime > 0 && currentPlayTime < innerCollapseAnimatorSet.totalDuration) {
            innerCollapseAnimatorSet.currentPlayTime = currentPlayTime
        }
        innerCollapseAnimatorSet.start()
    }

    private fun animateInnerExpand(listener: Animator.AnimatorListener?) {
        val currentPlayTime: Long
        if (innerCollapseAnimatorSet.isRunning) {
            innerCollapseAnimatorSet.pause()
            currentPlayTime = innerCollapseAnimatorSet.currentPlayTime
        } else {
            currentPlayTime = 0L
        }
        innerCollapseAnimatorSet.removeAllListeners()
        innerCollapseAnimatorSet.cancel()
        // Only the latest caller's end callback stays attached, because earlier ones were just
        // removed.
        listener?.let {
            innerCollapseAnimatorSet.addListener(it)
        }
        Logger.d(TAG, "animateInnerExpand: currentPlayTime = $currentPlayTime")
        Logger.d(TAG, "animateInnerExpand: totalDuration = ${innerCollapseAnimatorSet.totalDuration}")
        if (currentPlayTime > 0 && currentPlayTime < innerCollapseAnimatorSet.totalDuration) {
            innerCollapseAnimatorSet.currentPlayTime = currentPlayTime
        }
        // Reverse runs the same set from the collapsed values back to 30dp radius and 30dp
        // corners.
        innerCollapseAnimatorSet.reverse()
    }

    private fun animateOuterCollapse(listener: Animator.AnimatorListener?) {
        val currentPlayTime: Long
        if (outerCollapseAnimator.isRunning) {
            outerCollapseAnimator.pause()
            currentPlayTime = outerCollapseAnimator.currentPlayTime
        } else {
            currentPlayTime = 0L
        }
        // The outer ring follows the same pause, save, clear, cancel and seek sequence as the
        // inner set, using its own single animator that goes from 34dp down to 28.5dp.
        outerCollapseAnimator.removeAllListeners()
        outerCollapseAnimator.cancel()
        listener?.let {
            outerCollapseAnimator.addListener(it)
        }
        Logger.d(TAG, "animateOuterCollapse: currentPlayTime = $currentPlayTime")
        Logger.d(TAG, "animateOuterCollapse: totalDuration = ${outerCollapseAnimator.totalDuration}")
        if (currentPlayTime > 0 && currentPlayTime < outerCollapseAnimator.totalDuration) {
            outerCollapseAnimator.currentPlayTime = currentPlayTime
        }
        outerCollapseAnimator.start()
    }

    private fun animateOuterExpand(listener: Animator.AnimatorListener?) {
        val currentPlayTime: Long
        if (outerCollapseAnimator.isRunning) {
            outerCollapseAnimator.pause()
            currentPlayTime = outerCollapseAnimator.currentPlayTime
        } else {
            currentPlayTime = 0L
        }
        outerCollapseAnimator.removeAllListeners()
        outerCollapseAnimator.cancel()
        listener?.let {
            outerCollapseAnimator.addListener(it)
        }
        Logger.d(TAG, "animateOuterExpand: currentPlayTime = $currentPlayTime")
        Logger.d(TAG, "animateOuterExpand: totalDuration = ${outerCollapseAnimator.totalDuration}")
        if (currentPlayTime > 0 && currentPlayTime < outerCollapseAnimator.totalDuration) {
            outerCollapseAnimator.currentPlayTime = currentPlayTime
        }
        // When this reverse ends, currentOuterRadius is back at 34dp. The flash branch of onDraw
        // reads that value only while the flash progress bar is hidden.
        outerCollapseAnimator.reverse()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val centerX = measuredWidth / 2f
        val centerY = measuredHeight / 2f
        // The order of these branches matters: startFlashCapture also sets startDelayCounting, so
        // isFlashCapturing must be tested first for the animated outer ring to be drawn.
        when {
            // 闪光灯拍照中，内环为变形动画
            isFlashCapturing -> {
                innerRectF.left = centerX - currentInnerRadius
                innerRectF.top = centerY - currentInnerRadius
                innerRectF.right = centerX + currentInnerRadius
                innerRectF.bottom = centerY + currentInnerRadius
                canvas?.drawRoundRect(innerRectF, currentInnerCornerRadius, currentInnerCornerRadius, innerPaint)
                // The ring is skipped while the flash spinner is visible, which leaves the spinner
                // as the outer ring.
                if (mFlashProgress != null && mFlashProgress?.visibility != View.VISIBLE) {
                    canvas?.drawCircle(centerX, centerY, currentOuterRadius, outerPaint)
                }
            }
            // 延时拍照或录制中
            startDelayCounting || isRecording -> {
                innerRectF.left = centerX - currentInnerRadius
                innerRectF.top = centerY - currentInnerRadius
                innerRectF.right = centerX + currentInnerRadius
                innerRectF.bottom = centerY + currentInnerRadius
                canvas?.drawRoundRect(innerRectF, currentInnerCornerRadius, currentInnerCornerRadius, innerPaint)
                // In this branch the ring stays at its normal radius, and only the inner shape
                // follows the animation values.
                canvas?.drawCircle(centerX, centerY, outerNormalRadius, outerPaint)
            }
            // 无动画的默认拍照模式
            else -> {
                // In mode 2 only the disc is drawn, and the visible mProgress spinner surrounds it
                // instead of the ring.
                if (mCurrentMode == 2) {
                    canvas?.drawCircle(centerX, centerY, innerNormalRadius, innerPaint)
                } else {
                    canvas?.drawCircle(centerX, centerY, innerNormalRadius, innerPaint)
                    canvas?.drawCircle(centerX, centerY, outerNormalRadius, outerPaint)
                }
            }
        }
    }

    fun startDelayCapture() {
        // A long press blocks this start. startFlashCapture checks the same flag.
        if (longPressed) return
        Logger.d(TAG, "startDelayCapture: ")
        startDelayCounting = true
        animateInnerCollapse()
    }

    fun stopDelayCapture() {
        Logger.d(TAG, "stopDelayCapture: ")
        animateInnerExpand(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                startDelayCounting = false
                Logger.d(TAG, "stopDelayCapture: onAnimationEnd")
            }
        })
    }

    fun startRecord() {
        Logger.d(TAG, "startRecord: ")
        // The guard keeps repeated calls from restarting the collapse, and stopRecord checks the
        // reverse condition. isRecording stays true until the expand ends, so a startRecord call
        // during the expand does nothing.
        if (!isRecording) {
            isRecording = true
            // Alpha is forced to fully opaque whenever recording starts, whatever value it had
            // before.
            alpha = 1f
            animateInnerCollapse()
        }
    }

    fun stopRecord() {
        Logger.d(TAG, "stopRecord: ")
        if (isRecording) {
            animateInnerExpand(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    isRecording = false
                    Logger.d(TAG, "stopRecord: onAnimationEnd")
                }
            })
        }
    }

    fun startFlashCapture() {
        if (longPressed) return
        Logger.d(TAG, "startFlashCapture: ")
        startDelayCounting = true
        isFlashCapturing = true
        // The flash spinner is hidden at the start, so the animated outer ring is drawn until
        // startFlashCaptureLoading shows the spinner.
        mFlashProgress?.visibility = View.GONE
        animateInnerCollapse()
    }

    fun stopFlashCapture() {
        // Touches are re-enabled and the loading flag is cleared right away, before the inner
        // expand finishes.
        isEnabled = true
        isFlashCapturingLoading = false
        Logger.d(TAG, "stopFlashCapture: ")
        mFlashProgress?.visibility = View.GONE
        animateInnerExpand(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                startDelayCounting = false
                isFlashCapturing = false
                Logger.d(TAG, "stopFlashCapture: onAnimationEnd")
            }
        })
    }

    fun startFlashCaptureLoading() {
        // The button stays disabled from now until stopFlashCaptureLoading's expand ends or
        // stopFlashCapture runs.
        isEnabled = false
        isFlashCapturingLoading = true
        animateOuterCollapse(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The spinner appears only after the ring has shrunk to 28.5dp, so the two are not
                // drawn at the same moment.
                mFlashProgress?.visibility = View.VISIBLE
                Logger.d(TAG, "startFlashCaptureLoading: onAnimationEnd")
            }
        })
    }

    fun stopFlashCaptureLoading() {
        // The spinner is hidden first, so onDraw goes back to drawing the animated ring as it
        // grows.
        mFlashProgress?.visibility = View.GONE
        animateOuterExpand(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                isEnabled = true
                isFlashCapturingLoading = false
                Logger.d(TAG, "startFlashCaptureLoading: onAnimationEnd")
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This lazy set is created here if it was never used before.
        innerCollapseAnimatorSet.cancel()
    }

}
