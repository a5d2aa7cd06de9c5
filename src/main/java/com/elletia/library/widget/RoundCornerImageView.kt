/*
 * Image view that bakes rounded corners into each bitmap given to setImageBitmap before passing it
 * to the RotatableImageView parent. The radius comes from the imageRadius attribute, defaults to
 * 0, and can be changed at runtime.
 */
package com.elletia.library.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet

import com.elletia.library.widget.rotatable.RotatableImageView

/**
 * 带圆角的ImageView
 * 仅适用于圆角
 */
open class RoundCornerImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RotatableImageView(
    context, attrs, defStyleAttr
) {
    //圆角
    var imageRadius = 0f
        set(radius) {
            // Changing the radius only redraws; a bitmap already set keeps its old corners until
            // setImageBitmap is called again.
            field = radius
            postInvalidate()
        }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView)
        imageRadius = array.getDimension(R.styleable.RoundCornerImageView_imageRadius, 0f)
        array.recycle()
    }

    //原始图像进行圆角处理
    override fun setImageBitmap(bm: Bitmap) {
        val bitmap = Bitmap.createBitmap(bm.width, bm.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val rect = Rect(0, 0, bm.width, bm.height)
        paint.isAntiAlias = true
        val rectF = RectF(rect)
        // The opaque rounded rectangle acts as a mask. SRC_IN then keeps the source bitmap's
        // pixels only where the mask was drawn, so the corners become transparent. The radius is
        // in bitmap pixels, so the visible rounding scales with the image.
        canvas.drawRoundRect(rectF, imageRadius, imageRadius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bm, rect, rect, paint)
        super.setImageBitmap(bitmap)
    }
}
