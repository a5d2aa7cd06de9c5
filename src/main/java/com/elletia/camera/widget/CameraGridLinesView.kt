/*
 * Draws an evenly spaced grid of N horizontal and N vertical lines across the view, with an
 * optional outline around each line. The style attributes are read once at construction, and the
 * setters change the color, count or width and then invalidate. On each draw, mLinePoints is
 * filled with four floats per line, horizontals first and then verticals. The same Paint then
 * draws that array three times: outline, clear, and line.
 */
package com.elletia.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

import com.ralvilia.cam.R
import com.elletia.camera.R.styleable

class CameraGridLinesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mGridLinesColor: Int
    private var mGridLinesWidth: Float
    private var mGridLinesNumber: Int
    private val mGridLinesOutlineColor: Int
    private val mGridLinesOutlineWidth: Float
    private var mLinePoints: FloatArray
    private val clearXfermode: PorterDuffXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    init {
        val array = context.obtainStyledAttributes(attrs, styleable.CameraGridLinesView)
        mGridLinesColor = array.getColor(0, Color.WHITE)
        mGridLinesWidth = array.getDimension(4, 2f)
        mGridLinesNumber = array.getInt(1, 3)
        mGridLinesOutlineColor = array.getColor(2, 0)
        mGridLinesOutlineWidth = array.getDimension(3, 0f)
        array.recycle()
        mPaint.style = Paint.Style.STROKE
        // Each of the N horizontal and N vertical lines needs x0, y0, x1, y1, so the array holds
        // 8N floats; the default of 3 lines gives 24.
        mLinePoints = FloatArray(mGridLinesNumber * 2 * 4)
    }

    fun setGridLinesColor(gridLinesColor: Int) {
        mGridLinesColor = gridLinesColor
        invalidate()
    }

    fun setGridLinesNumber(gridLinesNumber: Int) {
        mGridLinesNumber = gridLinesNumber
        mLinePoints = FloatArray(mGridLinesNumber * 2 * 4)
        invalidate()
    }

    fun setGridLinesWidth(gridLinesWidth: Float) {
        mGridLinesWidth = gridLinesWidth
        invalidate()
    }



    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width
        // A view at least as tall as the common preview height minus 200 px uses a fixed 25 px
        // bottom inset in place of its own paddingBottom.
        val paddingBottom = if (height.toFloat() >= context.resources.getDimension(R.dimen.common_preview_height) - 200) {
            25
        } else {
            paddingBottom
        }
        val height = height - paddingBottom
        var i = 0
        // Integer division: a height of 1000 with 3 lines gives 250, so lines fall at y 250, 500
        // and 750, and any remainder is added to the last gap.
        val itemHeight = height / (mGridLinesNumber + 1)
        while (++i <= mGridLinesNumber) {
            mLinePoints[(i - 1) * 4 + 0] = 0F
            mLinePoints[(i - 1) * 4 + 1] = i * itemHeight.toFloat()
            mLinePoints[(i - 1) * 4 + 2] = width.toFloat()
            mLinePoints[(i - 1) * 4 + 3] = i * itemHeight.toFloat()
        }
        var j = 0
        val itemWidth = width / (mGridLinesNumber + 1)
        while (++j <= mGridLinesNumber) {
            // Vertical lines are stored after the 4N floats of the horizontal lines.
            mLinePoints[(j - 1) * 4 + 0 + mGridLinesNumber * 4] = j * itemWidth.toFloat()
            mLinePoints[(j - 1) * 4 + 1 + mGridLinesNumber * 4] = 0F
            mLinePoints[(j - 1) * 4 + 2 + mGridLinesNumber * 4] = j * itemWidth.toFloat()
            mLinePoints[(j - 1) * 4 + 3 + mGridLinesNumber * 4] = height.toFloat()
        }
        mPaint.color = mGridLinesOutlineColor
        // The outline pass uses a stroke widened by the outline width on each side, so a 2 px line
        // with a 1 px outline is first drawn 4 px wide.
        mPaint.strokeWidth = mGridLinesWidth + mGridLinesOutlineWidth * 2
        canvas.drawLines(mLinePoints, mPaint)
        mPaint.color = mGridLinesColor
        mPaint.strokeWidth = mGridLinesWidth
        // The CLEAR pass erases the pixels under the inner stroke, so the line color is drawn onto
        // cleared pixels rather than over the outline.
        mPaint.xfermode = clearXfermode
        canvas.drawLines(mLinePoints, mPaint)
        // The Paint is shared across passes and frames, so the xfermode must be reset or the next
        // outline pass would clear as well.
        mPaint.xfermode = null
        canvas.drawLines(mLinePoints, mPaint)
    }

}
