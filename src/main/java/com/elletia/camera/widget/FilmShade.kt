/*
 * Draws an opaque mask over a view, leaving one rectangle clear, and animates that rectangle's
 * four insets from current to target values. Callers store insets with setTargetValue and then
 * call runToTargetPosition, which flags the next onDraw to draw the current frame and start a
 * linear ValueAnimator. Each animator tick stores per-edge offsets in the change fields and
 * invalidates, and onDraw turns current plus offset into the clear rectangle. When the animator
 * ends, the current insets take the target values and the mode becomes -1, so later frames draw
 * the settled insets.
 */
package com.elletia.camera.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.elletia.camera.R

/*
* 在预览区域中保留一个矩形，矩形之外的区域用遮罩色渲染
* 当前显示遮罩值 == 左边界currentLeftWidth、右边界currentRightWidth、上边界currentTopHeight、下边界currentBottomHeight，
* 目标显示遮罩值 == targetLeftWidth、targetRightWidth、targetTopHeight、targetBottomHeight
* */
open class FilmShade @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Mask color comes from the maskColor attribute, black by default; drawShade fills the whole
     * clipped canvas with it.
     */
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /**
     * Set by runToTargetPosition and cleared by the next onDraw, so each call starts one animator.
     */
    private var initShade = false
    /**
     * Selects how drawShade builds the rectangle: -1 uses current insets, 1 uses current plus
     * change, and 0 uses target plus change.
     */
    private var shadeAction = 1
    /**
     * Bottom inset is measured up from this dimension, not from the view's own height.
     */
    private val previewHeight: Int by lazy {
        resources.getDimensionPixelOffset(
            com.ralvilia.cam.R.dimen.common_preview_height
        )
    }

    private var shadeAnimator: ValueAnimator? = null

    private var animationDurationTime = 0L
    private var currentLeftWidth = 0f
    private var currentRightWidth = 0f
    private var currentTopHeight = 0f
    private var currentBottomHeight = 0f
    private var targetLeftWidth = 0f
    private var targetRightWidth = 0f
    private var targetTopHeight = 0f
    private var targetBottomHeight = 0f

    /**
     * Offsets written by each animator tick, equal to the inset delta times the animated fraction.
     */
    private var changeLeftWith = 0f
    private var changeRightWith = 0f
    private var changeTopHeight = 0f
    private var changeBottomHeight = 0f

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.FilmShade)
        paint.color = ta.getColor(R.styleable.FilmShade_maskColor, Color.BLACK)
        animationDurationTime =
            ta.getInteger(R.styleable.FilmShade_animationDurationTime, 350).toLong()
        currentLeftWidth = ta.getDimension(R.styleable.FilmShade_currentLeftWidth, 0f)
        currentRightWidth = ta.getDimension(R.styleable.FilmShade_currentRightWidth, 0f)
        currentTopHeight = ta.getDimension(R.styleable.FilmShade_currentTopHeight, 0f)
        currentBottomHeight = ta.getDimension(R.styleable.FilmShade_currentBottomHeight, 0f)
        targetLeftWidth = ta.getDimension(R.styleable.FilmShade_targetLeftWidth, 0f)
        targetRightWidth = ta.getDimension(R.styleable.FilmShade_targetRightWidth, 0f)
        targetTopHeight = ta.getDimension(R.styleable.FilmShade_targetTopHeight, 0f)
        targetBottomHeight = ta.getDimension(R.styleable.FilmShade_targetBottomHeight, 0f)
        ta.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // On the first frame after runToTargetPosition, the settled current rectangle is drawn,
        // then the animator is created and started.
        if (initShade) {
            initShade = false
            drawShade(-1, canvas)
            initDrawShadeAnimation()
        }
        // With action 1 and all changes at zero, this draws the same rectangle as the -1 call
        // above.
        drawShade(shadeAction, canvas)
    }

    /*
    * 左：0 -> currentLeftWidth
    * 右：width - currentRightWidth -> width
    * 上：0 -> currentTopHeight
    * 下：previewHeight - currentBottomHeight -> previewHeight
    * 当触发变化时:
    * 左：0 -> currentLeftWidth -> targetLeftWidth
    * 右：width -> width - currentRightWidth -> width - targetRightWidth
    * 上：0 -> currentTopHeight -> targetTopHeight
    * 下：previewHeight -> previewHeight - currentBottomHeight -> previewHeight - targetBottomHeight
    * */
    private fun drawShade(action: Int, canvas: Canvas?) {
        path.reset()
        // Example: current left 0, target left 100, fraction 0.25 gives changeLeftWith 25 and a
        // left edge of 25 under action 1.
        val leftWidth = when (action) {
            -1 -> currentLeftWidth
            0 -> targetLeftWidth + changeLeftWith
            1 -> currentLeftWidth + changeLeftWith
            else -> 0f
        }
        val topHeight = when (action) {
            -1 -> currentTopHeight
            0 -> targetTopHeight + changeTopHeight
            1 -> currentTopHeight + changeTopHeight
            else -> 0f
        }
        // Right and bottom insets are subtracted from the far edge, so larger values shrink the
        // clear area inward.
        val rightWidth = when (action) {
            -1 -> width - currentRightWidth
            0 -> width - (targetRightWidth + changeRightWith)
            1 -> width - (currentRightWidth + changeRightWith)
            else -> 0f
        }
        val bottomHeight = when (action) {
            -1 -> previewHeight - currentBottomHeight
            0 -> previewHeight - (targetBottomHeight + changeBottomHeight)
            1 -> previewHeight - (currentBottomHeight + changeBottomHeight)
            else -> 0f
        }
        // 将不需要渲染的区域(path)从画布中移去，并执行canvas.drawPaint(paint)则对非当前区域染色
        path.addRect(leftWidth, topHeight, rightWidth, bottomHeight, Path.Direction.CW)
        // Clipping out the rectangle makes the following drawPaint color only the area around it.
        canvas?.clipOutPath(path)
        canvas?.drawPaint(paint)
    }

    /*
    * currentLeftWidth = targetLeftWidth,currentRightWidth = targetRightWidth
    * currentTopHeight = targetTopHeight,currentBottomHeight = targetBottomHeight
    * */
    fun runToTargetPosition(animationDurationTime: Long = this.animationDurationTime) {
        // With no inset change, no redraw is requested and no animator starts.
        if (targetLeftWidth == currentLeftWidth &&
            targetRightWidth == currentRightWidth &&
            targetTopHeight == currentTopHeight &&
            targetBottomHeight == currentBottomHeight
        ) return
        initShade = true
        shadeAction = 1
        this.animationDurationTime = animationDurationTime
        // The animator is started from onDraw, not here, so nothing moves until the view is
        // redrawn.
        invalidate()
    }

    /*
    * 设置目标遮罩值，调用runToTargetPosition后生效
    * */
    fun setTargetValue(
        targetLeftWidth: Float,
        targetRightWidth: Float,
        targetTopHeight: Float,
        targetBottomHeight: Float
    ): FilmShade {
        // On Android, cancelling a running animator also calls onAnimationEnd, which copies the
        // old targets into the current insets before the new targets are stored.
        shadeAnimator?.cancel()
        // With -1, later frames draw the current insets, so the new targets are not shown until
        // runToTargetPosition runs.
        shadeAction = -1
        this.targetLeftWidth = targetLeftWidth
        this.targetRightWidth = targetRightWidth
        this.targetTopHeight = targetTopHeight
        this.targetBottomHeight = targetBottomHeight
        return this
    }

    //为代码添加默认变化AnimationListener
    private fun initDrawShadeAnimation() =
        setValueAnimator { f ->
            changeLeftWith = ((if (shadeAction == 1) targetLeftWidth else currentLeftWidth) -
                    (if (shadeAction == 1) currentLeftWidth else targetLeftWidth)) * f
            // Under action 1 each change is (target - current) times the fraction, so at fraction
            // 1 the drawn edge equals the target. Under any other action it is (current - target)
            // times the fraction.
            changeRightWith = ((if (shadeAction == 1) targetRightWidth else currentRightWidth) -
                    (if (shadeAction == 1) currentRightWidth else targetRightWidth)) * f
            changeTopHeight = ((if (shadeAction == 1) targetTopHeight else currentTopHeight) -
                    (if (shadeAction == 1) currentTopHeight else targetTopHeight)) * f
            changeBottomHeight = f * ((if (shadeAction == 1) targetBottomHeight else currentBottomHeight) -
                    (if (shadeAction == 1) currentBottomHeight else targetBottomHeight))
        }

    private fun setValueAnimator(
        block: (Float) -> Unit
    ) {
        shadeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animationDurationTime
            // A linear interpolator keeps each edge's speed constant for the whole duration.
            interpolator = LinearInterpolator()
            // Each tick updates the change fields before invalidate, so the next onDraw reads
            // them.
            addUpdateListener {
                block(it.animatedValue as Float)
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Copying targets into current while the change fields stay at their last
                    // value is harmless here, because -1 drawing ignores the change fields.
                    shadeAction = -1
                    currentLeftWidth = targetLeftWidth
                    currentRightWidth = targetRightWidth
                    currentTopHeight = targetTopHeight
                    currentBottomHeight = targetBottomHeight
                }
            })
            start()
        }
    }

    /**
     * Returns 1 while an animation is pending or running, and -1 after it ends or after
     * setTargetValue.
     */
    fun getAction(): Int {
        return shadeAction
    }
}
