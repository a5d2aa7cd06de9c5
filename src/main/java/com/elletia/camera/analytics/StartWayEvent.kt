/*
 * Reports how the camera was started, read from the start_way_status key, along with the hour
 * bucket and version code, to Teemo and to MiStat under the "start" category.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object StartWayEvent : () -> Unit {

    override fun invoke() {
        // The hour bucket is computed once, so both paths send the same string.
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val startWayStatusParam = EventParam.Param("start_way_status", Analytics.getString("start_way_status"))
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())

        // The event name is "start_1" on both paths.
        Analytics.onTeemoEvent("start_1", startWayStatusParam, timeParam, versionCodeParam)
        val params =  MiStatParams()
        Analytics.onMiStatPutString(params, "start_way_status", Analytics.getString("start_way_status"))
        Analytics.onMiStatPutString(params, "time", time)
        Analytics.onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("start", "start_1", params)
    }
}
