/*
 * Image overlay that changes the activity's screen brightness. show paints a fixed warm background
 * and makes the view visible. brighten maps an alpha value to a brightness and applies it through
 * DeviceUtil, and hide passes -1 to DeviceUtil and removes the view from layout. It consumes every
 * touch, so nothing beneath it reacts.
 */
package com.elletia.camera.widget

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.ralvilia.cam.R
import com.elletia.camera.util.DeviceUtil

class SplashScreenView : ImageView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val textPainter = Paint().apply {
            color = Color.BLUE
            textSize = 50f
        }
        scaleType = ScaleType.CENTER
        setImageResource(R.drawable.ic_photo_splash_screen_flash)
    }

    fun show(isPhoto: Boolean) {
        setBackgroundColor(Color.parseColor("#fef3dd"))
        visibility = View.VISIBLE
    }

    fun brighten(activity: Activity, alpha: Float) {
        val y = calculateBrightness(alpha)
        DeviceUtil.setBrightness(activity, y)
    }

    fun hide(activity: Activity) {
        DeviceUtil.setBrightness(activity, -1f)
        visibility = View.GONE
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    /**
     * Piecewise: 1 below 0.03, 0.4 above 0.2, and between them a line falling from about 1.0 to
     * 0.4. For example, alpha 0.1 gives -35.29 + 110.59 = 75.29, which becomes 0.753.
     */
    private fun calculateBrightness(alpha: Float): Float {
        return when {
            // below 0.03
            alpha < 0.03f -> 1f
            // [0.03, 0.2]
            alpha in 0.03..0.2 -> {
                val b = 110.588234f
                val k = -352.94116f
                val y = k * alpha + b
                y / 100f
            }
            // above 0.2
            else -> 0.4f
        }
    }

}
