/*
 * Draws one line of text turned a quarter turn clockwise, so it reads from top to bottom. Its
 * text, color and size come from styled attributes read once at construction. onMeasure uses the
 * text's horizontal width as the view's height and its line height as the view's width, and onDraw
 * rotates the canvas to match. setText replaces the string and requests both a new layout and a
 * redraw.
 */
package com.elletia.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.elletia.camera.R

class VerticalTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr) {
    private var mTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var mTitleText: String? = null
    private var mTitleTextColor = Color.WHITE
    private var mTitleTextSize = 0
    private var textSpecWidth = 0
    private var textSpecHeight = 0

    init {
        // DrawTextView attributes: 0 = text, 1 = text color, 2 = text size
        context.theme.obtainStyledAttributes(attrs, R.styleable.DrawTextView, defStyleAttr, 0).apply {
            mTitleText = getString(0)
            // The color falls back to black when the attribute is unset, so the white field
            // initializer never survives construction.
            mTitleTextColor = getColor(1, Color.BLACK)
            // Without a size attribute, 15.3sp is converted to whole pixels for this display.
            mTitleTextSize = getDimensionPixelSize(2,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15.3f,
                            this@VerticalTextView.resources.displayMetrics).toInt())
            recycle()
        }

        mTextPaint.apply{
            color = mTitleTextColor
            textSize = mTitleTextSize.toFloat()
            isFakeBoldText = true
            alpha = 0xff
            typeface = Typeface.DEFAULT
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)


        mTextPaint.apply {
            textSize = mTitleTextSize.toFloat()
            val textWidth = this.measureText(mTitleText ?: "")
            textSpecWidth = (textWidth + paddingLeft + paddingRight).toInt()

            val fontMetrics = this.fontMetricsInt
            // Line height runs from the font's top to its bottom metric plus vertical padding, so
            // even with no text the view keeps one line's thickness.
            textSpecHeight = Math.abs(fontMetrics.bottom - fontMetrics.top) + paddingTop + paddingBottom
        }
        //根据计算的结果设置控件的高度或宽度
        setMeasuredDimension(if (widthSpecMode == MeasureSpec.EXACTLY) widthSpecSize else textSpecHeight,
                if (heightSpecMode == MeasureSpec.EXACTLY) heightSpecSize else textSpecWidth)
    }

    override fun onDraw(canvas: Canvas?) {
        if (TextUtils.isEmpty(mTitleText)) {
            return
        }

        //因字体大小而发生的变化
        mTextPaint.apply {
            //依照宽度和高度的百分比并且在这个百分比基础上还需要对画笔的宽和高进行偏移。
            var x = height / 2 - mTextPaint.measureText(mTitleText) / 2
            val fontMetrics: Paint.FontMetricsInt = mTextPaint.fontMetricsInt
            // x centers the text along the view's height; y, negative here, centers the line box
            // across the view's width, and subtracting descent places the baseline.
            var y = Math.abs(fontMetrics.bottom - fontMetrics.top) / 2.0F - width / 2 - fontMetrics.descent
            color = mTitleTextColor

            // rotate(90) turns clockwise about the origin, so drawing x runs down the view and a
            // more negative y lands further right.
            canvas?.rotate(90.0F)
            canvas?.drawText(mTitleText!!, x, y, mTextPaint)
        }
    }


    /**
     * 设置 文本.
     * 修改文本后，需要重新绘制.
     */
    fun setText(text: String): Boolean {
        // An unchanged string returns false and skips both layout and redraw.
        if (text == mTitleText) {
            return false
        }
        mTitleText = text
        // A layout is needed because the measured size depends on the text's width.
        requestLayout()
        invalidate()
        return true
    }

    /**
     * 获取 文本
     *
     * @return text of this view
     */
    val text: String?
        get() = mTitleText
}
