/*
 * Reports how the camera was stopped, from the stop_way_status key, along with the navigation bar
 * type, hour bucket and version code, to Teemo and to MiStat under the "stop" category.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object StopWayEvent : () -> Unit {

    override fun invoke() {
        // The bar type is read once and reused as guide_line on both paths, so the two events
        // agree even if the bar type changes in between.
        val guideLine = AnalyticsHelper.navigationBarType
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val stopWayStatusParam = EventParam.Param("stop_way_status", Analytics.getString("stop_way_status"))
        val guideLineParam = EventParam.Param("guide_line", guideLine)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())

        Analytics.onTeemoEvent("stop_way", stopWayStatusParam, guideLineParam, timeParam, versionCodeParam)
        val params =  MiStatParams()
        Analytics.onMiStatPutString(params, "stop_way_status", Analytics.getString("stop_way_status"))
        Analytics.onMiStatPutString(params, "guide_line", guideLine)
        Analytics.onMiStatPutString(params, "time", time)
        Analytics.onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)

        Analytics.onMiStatTrackEvent("stop", "stop_way", params)
    }
}
