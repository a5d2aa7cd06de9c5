/*
 * Reports a click on the movie GIF button with a fixed "movie_gif_click" label, the hour bucket
 * and the version code, through onTeemoEvent and as a MiStatParams bundle under category "movie".
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * 电影-gif-点击。
 */
object MovieGifClickEvent : () -> Unit {

    override fun invoke() {
        val hourOfDay = AnalyticsUtils.hourOfDay
        val time = AnalyticsHelper.getHourRange(hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // The constant label is repeated literally in the MiStat bundle; changing one without the
        // other makes the two reports differ.
        val gifParam = EventParam.Param("movie_gif_click", "点击gif按钮")
        Analytics.onTeemoEvent("movie_gif_click", gifParam, timeParam, versionCodeParam)

        val miParams = MiStatParams()
        Analytics.onMiStatPutString(miParams, "movie_gif_click", "点击gif按钮")
        Analytics.onMiStatPutString(miParams, "time", time)
        Analytics.onMiStatPutLong(miParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("movie", "movie_gif_click", miParams)
    }
}
