/*
 * Reports a zoom event in both analytics reports, reading zoom_focus from the Analytics string
 * slots at call time, so other code must store it first. Each report also gets the hour bucket and
 * the version code. MiStat files the event under category and event name "zoom", and invoke calls
 * track.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

object ZoomEvent : () -> Unit {
    override fun invoke() {
        track()
    }

    fun track() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCode = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())

        val zoom_focus = EventParam.Param("zoom_focus", Analytics.getString("zoom_focus"))
        Analytics.onTeemoEvent("zoom", zoom_focus, timeParam, versionCode)
        val param = MiStatParams()
        Analytics.onMiStatPutString(param, "zoom_focus", Analytics.getString("zoom_focus"))
        Analytics.onMiStatPutString(param, "time", time)
        Analytics.onMiStatPutLong(param, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("zoom", "zoom", param)
    }


}
