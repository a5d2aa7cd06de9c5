/*
 * Reports close_beauty to Teemo and to MiStat under category list, with the navigation bar type as
 * guide_bar alongside the hour-range bucket and the version code. The close_beauty value comes
 * from Analytics and falls back to a fixed default string when it is null. After both sends, the
 * default is written back under close_beauty.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object OnEventCloseBeauty : () -> Unit {
    override fun invoke() {
        // The bar type is read once and shared by both sinks.
        val bar = AnalyticsHelper.navigationBarType
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        val close_beauty = EventParam.Param(
            "close_beauty",
            Analytics.getString("close_beauty") ?: "屏幕"
        )
        val guide_bar = EventParam.Param("guide_bar", bar)
        Analytics.onTeemoEvent("close_beauty", close_beauty, guide_bar, timeParam, version_code)
        val miStatParams = MiStatParams()
        Analytics.onMiStatPutString(
            miStatParams,
            "close_beauty",
            Analytics.getString("close_beauty") ?: "屏幕"
        )
        Analytics.onMiStatPutString(miStatParams, "guide_bar", bar)
        Analytics.onMiStatPutString(miStatParams, "time", time)
        Analytics.onMiStatPutLong(miStatParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("list", "close_beauty", miStatParams)
        // This resets the key to the fallback value, so a later call reports the default unless
        // close_beauty is set again first.
        Analytics.putAnalyzeString("close_beauty", "屏幕")
    }

}
