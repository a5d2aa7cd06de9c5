package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object StartWayEvent : () -> Unit {

    override fun invoke() {
        // The hour range is computed once so that Teemo and MiStat receive the same time bucket.
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val p0 = EventParam.Param("start_way_status", Analytics.getString("start_way_status"))
        val p1 = EventParam.Param("time", time)
        val p2 = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())

        Analytics.onTeemoEvent("start_1", p0, p1, p2)
        val params =  MiStatParams()
        Analytics.onMiStatPutString(params, "start_way_status", Analytics.getString("start_way_status"))
        Analytics.onMiStatPutString(params, "time", time)
        Analytics.onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        // The Teemo event name "start_1" is reused as the MiStat event name under the category
        // "start".
        Analytics.onMiStatTrackEvent("start", "start_1", params)
    }
}
