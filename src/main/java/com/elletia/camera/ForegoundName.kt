package com.elletia.camera

import android.app.ActivityManager
import android.content.Context

/**
 * Package name of the app whose task is on top, or null when none is visible to this app.
 */
fun getForegoundName(context: Context): String? {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return activityManager.getRunningTasks(1).firstOrNull()?.topActivity?.packageName
}
