/*
 * Draws a horizontally centered row of rounded page markers, with one highlighted marker that can
 * slide between positions. Size, gap, colors and count come from XML attributes at construction.
 * Each setter changes them and triggers a redraw, and onDraw recomputes the layout from current
 * state on each pass.
 */
package com.elletia.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.elletia.camera.R

class PagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    companion object {
        private val DEFAULT_COLOR = Color.argb(0x01, 0x02, 0x03, 0x04)
    }

    private var index = 0
    private var offset = 0f
    private var count: Int = 0
    private var normalColor: Int = 0
    private var selectorColor: Int = 0
    private var padding: Int = 0
    private var indicatorWidth: Int = 0

    private var paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        context.obtainStyledAttributes(attrs, R.styleable.PagerIndicator).apply {
            // When an attribute is missing, the defaults are 10 px width, a 5 px gap,
            // DEFAULT_COLOR for both colors and a count of 1, and a count of 1 draws nothing.
            indicatorWidth = getDimensionPixelOffset(R.styleable.PagerIndicator_indicator_width, 10)
            padding = getDimensionPixelOffset(R.styleable.PagerIndicator_indicator_padding, 5)
            normalColor = getColor(R.styleable.PagerIndicator_indicator_normal_color, DEFAULT_COLOR)
            selectorColor = getColor(R.styleable.PagerIndicator_indicator_selector_color, DEFAULT_COLOR)
            count = getInteger(R.styleable.PagerIndicator_indicator_count, 1)
            recycle()
        }
    }

    fun setColor(normal: Int, selector: Int) {
        this.normalColor = normal
        this.selectorColor = selector
        invalidate()
    }

    fun setCurrent(i: Int, offset: Float) {
        // Index is capped at count - 1 and offset at 1, with no lower bound, so negative values
        // pass through unchanged.
        this.index = Math.min(i, count - 1)
        this.offset = Math.min(1f, offset)
        invalidate()
    }

    fun setCount(count: Int) {
        this.count = count
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (count <= 1) {
            return
        }
        // Corner radius is half the height, at least 1 px, so markers have fully rounded ends.
        val radii = Math.max(height / 2f, 1f)
        val segment = padding + indicatorWidth
        // Example: width 200, count 3, padding 5 and marker width 10 give segment 15 and start 100
        // - 22.5 + 2.5 = 80. Markers sit at 80, 95 and 110, spanning 80 to 120 around the center
        // 100.
        val start = width / 2f - count / 2f * segment + padding / 2f
        var left = start
        paint.color = normalColor
        for (i in 0 until count) {
            canvas.drawRoundRect(
                left,
                0f,
                left + indicatorWidth,
                height.toFloat(),
                radii,
                radii,
                paint
            )
            left += segment
        }
        paint.color = selectorColor
        // Drawn over the normal row, shifted by a fraction of one segment per unit of offset. In
        // the example above, index 1 with offset 0.5 starts at 80 + 15 + 7.5 = 102.5.
        left = start + segment * index + segment * offset
        canvas.drawRoundRect(
            left,
            0f,
            left + indicatorWidth,
            height.toFloat(),
            radii,
            radii,
            paint
        )
    }
}
