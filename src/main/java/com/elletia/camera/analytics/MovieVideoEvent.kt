/*
 * Reports the movie video event with the stored "movie_video_time" Double, the hour bucket and the
 * version code, through onTeemoEvent and as a MiStatParams bundle under category "movie".
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * 电影-video。
 */
object MovieVideoEvent : () -> Unit {

    override fun invoke() {
        val hourOfDay = AnalyticsUtils.hourOfDay
        val time = AnalyticsHelper.getHourRange(hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // Both reports use the event name "movie_video_1"; the Double is sent as a string here and
        // as a Double to MiStat.
        val videoParam = EventParam.Param("movie_video_time", Analytics.getDouble("movie_video_time").toString())
        Analytics.onTeemoEvent("movie_video_1", videoParam, timeParam, versionCodeParam)

        val miParams = MiStatParams()
        Analytics.onMiStatPutDouble(miParams, "movie_video_time", Analytics.getDouble("movie_video_time"))
        Analytics.onMiStatPutString(miParams, "time", time)
        Analytics.onMiStatPutLong(miParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("movie", "movie_video_1", miParams)
    }
}
