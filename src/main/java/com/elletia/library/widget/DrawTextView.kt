/*
 * Custom view that draws a single line of bold, shadowed text centred horizontally. Text, colour
 * and size come from the DrawTextView styleable attributes at construction, defaulting to empty,
 * black and 36sp. onMeasure sizes the view to the text when it is not given an exact size, and
 * onDraw positions the baseline from the font metrics. setText swaps the text and triggers a new
 * layout and a redraw.
 */
package com.elletia.library.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.abs

class DrawTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(
    context,
    attrs,
    defStyle
) {
    companion object {
        /**
         * Black at alpha 0x19 of 0xFF, used as a faint glow around the glyphs with a blur radius
         * of 15.
         */
        private val SHADOW_COLOR = Color.argb(0x19, 0, 0, 0)
    }

    private val mTextPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var mTitleTextSize = 0
    private val mBound = Rect()

    /**
     * 展示的文字
     */
    private var mTitleText: String? = null

    /**
     * 文字颜色
     */
    private var mTitleTextColor = 0

    init {
        val a: TypedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.DrawTextView, defStyle, 0)
        // The elvis fallback keeps the text non-null, which the !! uses in onMeasure and onDraw
        // rely on.
        mTitleText = a.getString(R.styleable.DrawTextView_titleText) ?: ""
        mTitleTextColor = a.getColor(
            R.styleable.DrawTextView_titleTextColor,
            Color.BLACK
        )
        // The default size of 36sp is converted to pixels with the current display metrics and
        // applies only when the attribute is absent.
        mTitleTextSize = a.getDimensionPixelSize(
            R.styleable.DrawTextView_titleTextSize, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 36F, resources.getDisplayMetrics()
            ).toInt()
        )
        a.recycle()
        mTextPaint.setColor(mTitleTextColor)
        mTextPaint.setTextSize(mTitleTextSize.toFloat())
        mTextPaint.setFakeBoldText(true)
        mTextPaint.setShadowLayer(15f, 0f, 0f, SHADOW_COLOR)
        mTextPaint.setAlpha(0xFF)
        mTextPaint.setTypeface(Typeface.DEFAULT)

        if (!mTitleText.isNullOrEmpty()) {
            mTextPaint.getTextBounds(mTitleText, 0, mTitleText!!.length, mBound)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure Width
        val widthMode: Int = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode: Int = MeasureSpec.getMode(heightMeasureSpec)
        val widthSize: Int = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize: Int = MeasureSpec.getSize(heightMeasureSpec)

        val width: Int
        var height: Int
        // Any mode other than EXACTLY, including AT_MOST, takes the text width plus horizontal
        // padding without capping it at widthSize.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize
        } else {
            mTextPaint.setTextSize(mTitleTextSize.toFloat())
            mTextPaint.getTextBounds(mTitleText, 0, mTitleText!!.length, mBound)
            val textWidth: Float = mTextPaint.measureText(mTitleText)
            width = (paddingLeft + textWidth + paddingRight).toInt()
        }

        // Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize
        } else {
            mTextPaint.setTextSize(mTitleTextSize.toFloat())
            mTextPaint.getTextBounds(mTitleText, 0, mTitleText!!.length, mBound)
            // Height comes from the font's full top-to-bottom extent rather than the glyph bounds,
            // so it is the same for any text at this size.
            val textHeight = abs(
                mTextPaint.fontMetrics.bottom - mTextPaint.fontMetrics.top
            )
            height = (paddingTop + textHeight + paddingBottom).toInt()
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas?) {
        if (mTitleText.isNullOrEmpty()) {
            return
        }
        mTextPaint.setColor(mTitleTextColor)
        // Centres the measured text width; width / 2 is integer division done before the float
        // subtraction.
        val x = width / 2 - mTextPaint.measureText(mTitleText) / 2
        val fontMetrics: Paint.FontMetricsInt = mTextPaint.getFontMetricsInt()

        // Baseline from the view middle and the font metrics. For height 100, top -40, bottom 10
        // and descent 8, y = 50 - 8 + 25 = 67.
        val y: Float = height / 2 -
                fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2f
        canvas?.drawText(mTitleText!!, x, y, mTextPaint)
    }

    /**
     * Returns false and skips the re-measure and redraw when the text is unchanged.
     */
    fun setText(text: String): Boolean {
        // Equal text returns early, so repeated calls cost no layout pass.
        if (text == mTitleText) {
            return false
        }
        mTitleText = text
        if (!mTitleText.isNullOrEmpty()) {
            mTextPaint.getTextBounds(text, 0, text.length, mBound)
        }
        // requestLayout is needed because the measured size depends on the text; invalidate
        // redraws the new text.
        requestLayout()
        invalidate()
        return true
    }
}
