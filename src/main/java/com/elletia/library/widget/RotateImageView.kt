/*
 * Image view that draws a stored bitmap rotated about its centre and stretched to fill the view.
 * setImageBitmap records the bitmap and angle. onDraw moves the origin to the view centre, builds
 * a destination rectangle around it, rotates the canvas and draws only that bitmap.
 */
package com.elletia.library.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class RotateImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(
    context,
    attrs,
    defStyle
) {
    private var bitmap: Bitmap? = null
    private var rotation = 0
    private var srcRect: Rect? = null
    private var dstRect: Rect? = null

    fun setImageBitmap(bitmap: Bitmap?, rotation: Int) {
        this.bitmap = bitmap
        this.rotation = rotation
        // The bitmap must be non-null because of the !!; the source rect covers the whole bitmap.
        srcRect = Rect(0, 0, bitmap!!.width, bitmap.height)
        dstRect = Rect()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.save()
        canvas?.translate(getWidth() / 2f, getHeight() / 2f)
        // For quarter turns, the destination's width and height are swapped so the rotated image
        // still fills the view. A 200x100 view at 90 degrees gets (-50,-100,50,100), which spans
        // 200x100 after rotation.
        if (rotation == 90 || rotation == 270) {
            dstRect?.set(
                -getHeight() / 2,
                -getWidth() / 2,
                getHeight() / 2,
                getWidth() / 2
            )
        } else {
            dstRect?.set(
                -getWidth() / 2,
                -getHeight() / 2,
                getWidth() / 2,
                getHeight() / 2
            )
        }
        canvas?.rotate(rotation.toFloat())
        // If setImageBitmap was never called, both bitmap and dstRect are null and nothing is
        // drawn.
        bitmap?.let { canvas?.drawBitmap(it, srcRect, dstRect, null) }
        canvas?.restore()
    }
}
