/*
 * Draws a three-step progress bar for flash group capture. Three step icons sit at the start,
 * centre and end of a rotatable RelativeLayout, and onDraw draws rows of dots between them.
 * setStep records the step, marks each icon selected once the step is past it, and invalidates so
 * the dot colours are redrawn from the same step.
 */
package com.elletia.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralvilia.cam.R
import com.elletia.camera.util.dpToPx
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableRelativeLayout

/**
 * 闪光合影拍照的进度提示控件
 */
class StepStateView @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0)
    : RotatableRelativeLayout(context, attrs, defStyleAttr) {

    enum class Step {
        STEP_PREPARE,
        STEP_KEEP,
        STEP_SHAKE,
        STEP_FINISH
    }

    /**
     * onDraw assumes this pixel width for all three icons when it locates the gaps between them;
     * the measured icon size is not read.
     */
    private val bitmapWidth = 85

    private val circleSpacing = dpToPx(18.2f)
    private val circleWidth = dpToPx(2.95f)
    private var currentStep = Step.STEP_PREPARE
    private val circleCheckedColor = Color.parseColor("#ff459a")
    private val circleUncheckedColor = Color.parseColor("#80575757")
    private val circlePaint = Paint().apply { style = Paint.Style.FILL }

    private val child1: ImageView = RotatableImageView(context)
    private val child2: ImageView = RotatableImageView(context)
    private val child3: ImageView = RotatableImageView(context)

    init {
        // setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default, and the
        // dots are drawn only there.
        setWillNotDraw(false)
        var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_PARENT_START)
        params.addRule(CENTER_VERTICAL)
        child1.setImageResource(R.drawable.selector_photo_party_capture_step_1)
        addView(child1, params)
        params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_HORIZONTAL)
        params.addRule(CENTER_VERTICAL)
        child2.setImageResource(R.drawable.selector_photo_party_capture_step_2)
        addView(child2, params)
        params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_PARENT_END)
        params.addRule(CENTER_VERTICAL)
        child3.setImageResource(R.drawable.selector_photo_party_capture_step_3)
        addView(child3, params)
    }

    fun setStep(step: Step) {
        currentStep = step
        // A step selects every icon before it: STEP_KEEP selects child1, STEP_SHAKE selects child1
        // and child2, and STEP_FINISH selects all three. STEP_PREPARE selects none.
        child1.isSelected = (step.ordinal > Step.STEP_PREPARE.ordinal)
        child2.isSelected = (currentStep.ordinal > Step.STEP_KEEP.ordinal)
        child3.isSelected = (currentStep.ordinal > Step.STEP_SHAKE.ordinal)
        invalidate()
    }

    fun getCurrentStep() = currentStep

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // 两个步骤图标之间的空白宽度，圆点在其中居中排列
        val start = measuredWidth / 2f - bitmapWidth * 1.5
        // The row gets one dot per whole spacing that fits in the gap; if circleSpacing were 36
        // px, 172 / 36 gives 4. A gap narrower than one spacing gives no dots.
        val circleCount = (start.toInt() / circleSpacing).toInt()
        // This centres the row in the gap. Continuing the example, 85 + (172.5 − 108) / 2 =
        // 117.25, so the dots fall at 117.25, 153.25, 189.25 and 225.25.
        var offset = bitmapWidth + (start - circleSpacing * (circleCount - 1)) / 2f
        // The first row turns checked from STEP_SHAKE on, matching child2's selection.
        circlePaint.color = if (currentStep.ordinal > Step.STEP_KEEP.ordinal) circleCheckedColor else circleUncheckedColor
        for (step in 0 until circleCount) {
            canvas?.drawCircle((offset + step * circleSpacing).toFloat(), measuredHeight / 2f, circleWidth / 2f, circlePaint)
        }
        // The offset grows by W/2 − bitmapWidth/2 (257.5 for W = 600), so the second row mirrors
        // the first between the centre and end icons, starting at 374.75.
        offset += (measuredWidth / 2f - bitmapWidth / 2f)
        // The second row turns checked only at STEP_FINISH, together with child3.
        circlePaint.color = if (currentStep.ordinal > Step.STEP_SHAKE.ordinal) circleCheckedColor else circleUncheckedColor
        for (step in 0 until circleCount) {
            canvas?.drawCircle((offset + step * circleSpacing).toFloat(), this.measuredHeight / 2f, circleWidth / 2f, circlePaint)
        }
    }
}
