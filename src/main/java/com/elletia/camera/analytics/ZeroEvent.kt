/*
 * Reports the zero event in both analytics reports, with a fixed beauty_clear string, the hour
 * bucket from getHourRange and the version code. Teemo gets every value as text, while MiStat gets
 * version_code as a Long, under category "b_adjust" and event name "zero". invoke just calls
 * track.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

object ZeroEvent : () -> Unit {
    override fun invoke() {
        track()
    }

    fun track() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCode = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())

        val beauty_clear = EventParam.Param("beauty_clear", "美颜面板一键清零点击次数")
        Analytics.onTeemoEvent("zero", beauty_clear, timeParam, versionCode)
        val param = MiStatParams()
        Analytics.onMiStatPutString(param, "beauty_clear", "美颜面板一键清零点击次数")
        Analytics.onMiStatPutString(param, "time", time)
        Analytics.onMiStatPutLong(param, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("b_adjust", "zero", param)
    }
}
