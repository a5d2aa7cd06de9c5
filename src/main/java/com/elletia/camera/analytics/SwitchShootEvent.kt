/*
 * Reports a shooting-switch event twice in one call: as EventParam values through
 * Analytics.onTeemoEvent, and as a MiStatParams bundle through onMiStatTrackEvent under category
 * "homepage". Both reports carry the stored switch_type, the hour bucket from getHourRange and the
 * version code. The Teemo copy sends version_code as text and the MiStat copy sends it as a Long.
 * invoke just calls track.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

object SwitchShootEvent : () -> Unit {
    override fun invoke() {
        track()
    }

    fun track() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val switchType = EventParam.Param("switch_type", Analytics.getString("switch_type"))
        val timeParam = EventParam.Param("time", time)
        val versionCode = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        Analytics.onTeemoEvent("switch_shoot", switchType, timeParam, versionCode)

        val param = MiStatParams()
        Analytics.onMiStatPutString(param, "switch_type", Analytics.getString("switch_type"))
        Analytics.onMiStatPutString(param, "time", time)
        Analytics.onMiStatPutLong(param, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("homepage", "switch_shoot", param)
    }
}
