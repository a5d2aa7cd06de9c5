/*
 * Reports a movie reset with a fixed "reset_movie" label, the hour bucket and the version code,
 * through onTeemoEvent and as a MiStatParams bundle under category "reset".
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * 电影-重置。
 */
object MovieResetEvent : () -> Unit {

    override fun invoke() {
        val hourOfDay = AnalyticsUtils.hourOfDay
        val time = AnalyticsHelper.getHourRange(hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // The label is constant and repeated literally for MiStat below, so both reports carry the
        // same text on every call.
        val resetParam = EventParam.Param("reset_movie", "电影重置")
        Analytics.onTeemoEvent("movie_reset", resetParam, timeParam, versionCodeParam)

        val miParams = MiStatParams()
        Analytics.onMiStatPutString(miParams, "reset_movie", "电影重置")
        Analytics.onMiStatPutString(miParams, "time", time)
        Analytics.onMiStatPutLong(miParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("reset", "movie_reset", miParams)
    }
}
