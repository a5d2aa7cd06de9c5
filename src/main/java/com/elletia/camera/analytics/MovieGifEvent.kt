/*
 * Reports the movie GIF event with the stored "movie_gif_time" Double, the hour bucket and the
 * version code, through onTeemoEvent and as a MiStatParams bundle under category "movie".
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * 电影-gif。
 */
object MovieGifEvent : () -> Unit {

    override fun invoke() {
        val hourOfDay = AnalyticsUtils.hourOfDay
        val time = AnalyticsHelper.getHourRange(hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // The Teemo param needs a string, so the Double is converted with toString; the MiStat
        // bundle reads the same key again and keeps it as a Double via onMiStatPutDouble.
        val gifTimeParam = EventParam.Param("movie_gif_time", Analytics.getDouble("movie_gif_time").toString())
        Analytics.onTeemoEvent("movie_gif", gifTimeParam, timeParam, versionCodeParam)

        val miParams = MiStatParams()
        Analytics.onMiStatPutDouble(miParams, "movie_gif_time", Analytics.getDouble("movie_gif_time"))
        Analytics.onMiStatPutString(miParams, "time", time)
        Analytics.onMiStatPutLong(miParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("movie", "movie_gif", miParams)
    }
}
