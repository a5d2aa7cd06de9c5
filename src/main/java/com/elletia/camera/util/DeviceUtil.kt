/*
 * Holds device and window helpers: it sets the activity's brightness, and estimates the navigation
 * bar height from display metrics plus a resource looked up by reflection.
 */
package com.elletia.camera.util

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * device tool
 */
object DeviceUtil {



    /**
     * setBrightness
     */
    fun setBrightness(activity: Activity, brightness: Float) {
        val lp = activity.window.attributes
        // The window attributes must be assigned back, because changing the copy alone does not
        // update the window.
        lp.screenBrightness = brightness
        activity.window.attributes = lp
    }

    /**
     * getNavigationBarHeight
     */
    fun getNavigationBarHeight(context: Context): Int {
        // On Android 10 and later, the height is always reported as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return 0
        }
        var result = 0
        try {
            val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (isNavigationBarShow(manager)) {
                // The dimen id is read by reflection from the internal R class. Any failure is
                // caught below, and the method returns 0.
                val c = Class.forName("com.android.internal.R\$dimen")
                val obj = c.newInstance()
                val flie = c.getField("navigation_bar_height")
                val y = flie[obj].toString()
                val x = Integer.parseInt(y)
                result = context.resources.getDimensionPixelSize(x)
                // Values under 100 are scaled by 2.8; for example, 48 becomes 134.
                if (result < 100) {
                    result = (result * 2.8f).toInt()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * isNavigationBarShow
     */
    @TargetApi(17)
    fun isNavigationBarShow(windowManager: WindowManager): Boolean {
        val display = windowManager.defaultDisplay
        val realMetrics = DisplayMetrics()
        display.getRealMetrics(realMetrics)
        val realHeight = realMetrics.heightPixels
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // A bar counts as shown when the real display height exceeds the app's usable height; for
        // example, 2400 real against 2268 usable is shown.
        return realHeight - metrics.heightPixels > 0
    }


}
