package com.elletia.camera.util

import android.content.Context
import android.view.View

object DensityUtil {

    /**
     * Rounded to the nearest pixel.
     */
    fun dp2px(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}

/**
 * Not rounded, for sizes that are drawn.
 */
fun View.dpToPx(dp: Float): Float = dp * resources.displayMetrics.density
