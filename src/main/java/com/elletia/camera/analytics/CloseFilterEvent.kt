/*
 * Reports the close-filter event: reads the stored "close_filter" value, the navigation bar type
 * and the current hour bucket, then sends them once through onTeemoEvent and again as a
 * MiStatParams bundle under category "list". Once both reports are sent, it stores "屏幕" again.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * 关闭滤镜属性。
 * 未记录时默认为“屏幕”，上报后重置为“屏幕”。
 */
object CloseFilterEvent : () -> Unit {

    override fun invoke() {
        val navigationBar = AnalyticsHelper.navigationBarType
        val hourOfDay = AnalyticsUtils.hourOfDay
        val time = AnalyticsHelper.getHourRange(hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        val closeFilterParam = EventParam.Param("close_filter", Analytics.getString("close_filter") ?: "屏幕")
        val barParam = EventParam.Param("guide_bar", navigationBar)
        Analytics.onTeemoEvent("close_filter", closeFilterParam, barParam, timeParam, versionCodeParam)

        val miParams = MiStatParams()
        Analytics.onMiStatPutString(miParams, "close_filter", Analytics.getString("close_filter") ?: "屏幕")
        Analytics.onMiStatPutString(miParams, "guide_bar", navigationBar)
        Analytics.onMiStatPutString(miParams, "time", time)
        Analytics.onMiStatPutLong(miParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("list", "close_filter", miParams)

        // Must stay after both reads, or both reports would send "屏幕"; the next call reports "屏幕"
        // unless a new value is stored before it.
        Analytics.putAnalyzeString("close_filter", "屏幕")
    }
}
