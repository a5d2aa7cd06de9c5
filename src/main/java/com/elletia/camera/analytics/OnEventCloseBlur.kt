/*
 * Reports close_blur to Teemo and to MiStat under category list, with the navigation bar type as
 * guide_bar plus the hour-range bucket and the version code. The close_blur value comes from
 * Analytics and falls back to a fixed default string when it is null. That default is stored back
 * under the key after sending.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object OnEventCloseBlur : () -> Unit {
    override fun invoke() {
        // Read once so both sinks get the same bar type.
        val bar = AnalyticsHelper.navigationBarType

        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        val close_blur =
            EventParam.Param("close_blur", Analytics.getString("close_blur") ?: "屏幕")
        val guide_bar = EventParam.Param("guide_bar", bar)
        Analytics.onTeemoEvent("close_blur", close_blur, guide_bar, timeParam, version_code)

        val miStatParams = MiStatParams()
        Analytics.onMiStatPutString(
            miStatParams,
            "close_blur",
            Analytics.getString("close_blur") ?: "屏幕"
        )
        Analytics.onMiStatPutString(miStatParams, "guide_bar", bar)
        Analytics.onMiStatPutString(miStatParams, "time", time)
        Analytics.onMiStatPutLong(miStatParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("list", "close_blur", miStatParams)
        // This resets close_blur to the fallback, so the next call reports the default unless the
        // key is set again before it.
        Analytics.putAnalyzeString("close_blur", "屏幕")
    }
}
