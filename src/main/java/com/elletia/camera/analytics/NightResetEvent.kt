/*
 * Reports a night-scene reset with a fixed "reset_night" label, the hour bucket and the version
 * code, through onTeemoEvent and as a MiStatParams bundle under category "reset".
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * 超级夜景-重置。
 */
object NightResetEvent : () -> Unit {

    override fun invoke() {
        val hourOfDay = AnalyticsUtils.hourOfDay
        val time = AnalyticsHelper.getHourRange(hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // The label is a constant repeated literally for MiStat below; only "time" changes from
        // one call to the next.
        val resetNightParam = EventParam.Param("reset_night", "超级夜景重置")
        Analytics.onTeemoEvent("night_reset", resetNightParam, timeParam, versionCodeParam)

        val miParams = MiStatParams()
        Analytics.onMiStatPutString(miParams, "reset_night", "超级夜景重置")
        Analytics.onMiStatPutString(miParams, "time", time)
        Analytics.onMiStatPutLong(miParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("reset", "night_reset", miParams)
    }
}
