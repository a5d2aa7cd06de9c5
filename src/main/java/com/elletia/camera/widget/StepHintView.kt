/*
 * Shows the flash group-shot instructions as a three-slot vertical carousel of identical TextViews
 * stacked in one FrameLayout and told apart only by translationY, alpha and scale. resetHint puts
 * the three hint texts in their resting slots: top (opaque, y 0, full size), middle (half alpha, y
 * 100, 0.9 scale) and bottom (hidden, y 200, 0.7 scale). Each animateHint call snaps every view
 * back to a slot and animates it one slot upward over 530 ms. The target step's hint ends on top,
 * with the following hint faded below it.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.animation.PathInterpolatorCompat
import com.ralvilia.cam.R
import com.elletia.library.util.Logger

/**
 * 闪光合影拍照的分步提示控件
 */
class StepHintView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * In animateHint, STEP_KEEP and STEP_SHAKE put their own hint in the top slot, while
     * STEP_FINISH puts the preparing hint there.
     */
    enum class Step {
        STEP_KEEP,
        STEP_SHAKE,
        STEP_FINISH
    }

    /**
     * These names are roles, not fixed texts: each view keeps its slot, but each animateHint call
     * rewrites all three texts.
     */
    private val firstHintView: TextView
    private val secondHintView: TextView
    private val thirdHintView: TextView

    //闪光合影拍照过程中的提示语
    private val hintPrepare by lazy { context.getText(R.string.photo_party_preparing_flash_hint) }
    /**
     * The hint texts are lazy, so they are resolved from resources on first use rather than during
     * construction.
     */
    private val hintKeep by lazy { context.getText(R.string.photo_party_capturing_first_frame_hint) }
    private val hintShake by lazy { context.getText(R.string.photo_party_shake_photo_hint) }

    //动画插值器
    private val interpolator: Interpolator by lazy { PathInterpolatorCompat.create(0.33f, 0f, 0.67f, 1f) }

    /**
     * The views are inflated with attachToRoot false and added in this order. FrameLayout draws
     * later children over earlier ones, so thirdHintView is drawn on top.
     */
    init {
        val inflater = LayoutInflater.from(context)
        firstHintView = inflater.inflate(R.layout.layout_party_flash_capture_hint, this, false) as TextView
        addView(firstHintView)
        secondHintView = inflater.inflate(R.layout.layout_party_flash_capture_hint, this, false) as TextView
        addView(secondHintView)
        thirdHintView = inflater.inflate(R.layout.layout_party_flash_capture_hint, this, false) as TextView
        addView(thirdHintView)
    }

    /**
     * 重置文字到初始状态
     */
    fun resetHint() {
        firstHintView.text = hintPrepare
        firstHintView.alpha = 1f
        firstHintView.translationY = 0f
        firstHintView.scaleX = 1f
        firstHintView.scaleY = 1f
        secondHintView.text = hintKeep
        secondHintView.alpha = 0.5f
        secondHintView.translationY = 100f
        secondHintView.scaleX = 0.9f
        secondHintView.scaleY = 0.9f
        thirdHintView.text = hintShake
        thirdHintView.alpha = 0f
        thirdHintView.translationY = 200f
        thirdHintView.scaleX = 0.7f
        thirdHintView.scaleY = 0.7f
    }

    /**
     * 播放动画过渡，到 [targetStep] 状态
     */
    fun animateHint(targetStep: Step) {
        Logger.d("StepHintView", "animateHint: targetStep = $targetStep")
        //替换文字
        firstHintView.text = secondHintView.text
        //重置动画状态
        firstHintView.animate()?.setListener(null)?.cancel()
        // The view's animation is cancelled first, with its listener cleared, so an animation from
        // an earlier call cannot keep writing these properties after they are reset here.
        firstHintView.alpha = 1f
        firstHintView.translationY = 0f
        firstHintView.scaleX = 1f
        firstHintView.scaleY = 1f
        //动画到下一状态
        if (targetStep == Step.STEP_FINISH) {
            // For STEP_FINISH the outgoing top text is hidden at once instead of sliding up and
            // fading.
            firstHintView.alpha = 0f
        } else {
            // The top view leaves its slot by moving 100 px above it, shrinking to 0.6 and fading
            // out, the same distance each other view moves up.
            firstHintView.animate()
                    .setDuration(530)
                    .setInterpolator(interpolator)
                    .alpha(0f)
                    .translationY(-100f)
                    .scaleX(0.6f)
                    .scaleY(0.6f)
                    .start()
        }

        //替换文字
        secondHintView.text = when (targetStep) {
            // Order matters: firstHintView copied secondHintView's text above, before this
            // replaces it, so the outgoing text is the one that was in the middle slot.
            Step.STEP_KEEP -> hintKeep
            Step.STEP_SHAKE -> hintShake
            // Example: right after resetHint, animateHint(STEP_KEEP) copies hintKeep to the top
            // view, which fades out, while the middle view keeps hintKeep and rises to the top
            // slot.
            Step.STEP_FINISH -> hintPrepare
        }
        //重置动画状态
        secondHintView.animate()?.setListener(null)?.cancel()
        // The middle view starts from the middle-slot values resetHint uses, so the rise is the
        // same wherever an interrupted animation left it.
        secondHintView.alpha = 0.5f
        secondHintView.translationY = 100f
        secondHintView.scaleX = 0.9f
        secondHintView.scaleY = 0.9f
        //动画到下一状态
        secondHintView.animate()
                .setDuration(530)
                .setInterpolator(interpolator)
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .start()

        //替换文字
        thirdHintView.text = when (targetStep) {
            // Shake follows keep; no hint follows shake, so the bottom slot stays empty.
            Step.STEP_KEEP -> hintShake
            Step.STEP_SHAKE -> null
            // With STEP_FINISH the texts end as resetHint sets them: the preparing hint on top and
            // the keep hint in the middle.
            Step.STEP_FINISH -> hintKeep
        }
        //重置动画状态
        thirdHintView.animate()?.setListener(null)?.cancel()
        // The bottom view always starts hidden in the bottom slot and ends at the middle-slot
        // values.
        thirdHintView.alpha = 0f
        thirdHintView.translationY = 200f
        thirdHintView.scaleX = 0.7f
        thirdHintView.scaleY = 0.7f
        //动画到下一状态
        thirdHintView.animate()
                .setDuration(530)
                .setInterpolator(interpolator)
                .alpha(0.5f)
                .translationY(100f)
                .scaleX(0.9f)
                .scaleY(0.9f)
                .start()
    }
}
