/*
 * Reports the cam_usetime long stored in Analytics as a cam_usetime event to Teemo and to MiStat,
 * where both the category and the event name are cam_usetime. Teemo receives the value as a string
 * and MiStat as a long, each with the hour-range bucket and the version code.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object OnEventCamUsetime : () -> Unit {
    override fun invoke() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // The value is read separately for each sink.
        val cam_usetime = EventParam.Param("cam_usetime", Analytics.getLong("cam_usetime").toString())
        Analytics.onTeemoEvent("cam_usetime", cam_usetime, timeParam, version_code)
        val miStatParams = MiStatParams()
        Analytics.onMiStatPutLong(miStatParams, "cam_usetime", Analytics.getLong("cam_usetime"))
        Analytics.onMiStatPutString(miStatParams, "time", time)
        Analytics.onMiStatPutLong(miStatParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("cam_usetime", "cam_usetime", miStatParams)
    }
}
