/*
 * Reports the contrast event with the stored "contrast_time" value, the hour bucket and the
 * version code, sent once through onTeemoEvent and once as a MiStatParams bundle under category
 * "b_adjust".
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * 对比度。
 */
object ContrastEvent : () -> Unit {

    override fun invoke() {
        val hourOfDay = AnalyticsUtils.hourOfDay
        val time = AnalyticsHelper.getHourRange(hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // Teemo params take strings, so the Long is converted with toString here, while the MiStat
        // bundle below gets it as a Long through onMiStatPutLong.
        val contrastParam = EventParam.Param("contrast_time", Analytics.getLong("contrast_time").toString())
        Analytics.onTeemoEvent("contrast", contrastParam, timeParam, versionCodeParam)

        val miParams = MiStatParams()
        Analytics.onMiStatPutLong(miParams, "contrast_time", Analytics.getLong("contrast_time"))
        Analytics.onMiStatPutString(miParams, "time", time)
        Analytics.onMiStatPutLong(miParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("b_adjust", "contrast", miParams)
    }
}
