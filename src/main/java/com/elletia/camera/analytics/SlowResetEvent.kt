/*
 * Sends a "slow_reset" event to Teemo and then to MiStat under the "reset" category, with the hour
 * bucket and version code.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object SlowResetEvent : () -> Unit {

    override fun invoke() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // reset_slow is a fixed literal rather than a value read from Analytics, so every call
        // sends the same value.
        val resetSlowParam = EventParam.Param("reset_slow", "慢动作重置")

        Analytics.onTeemoEvent("slow_reset", resetSlowParam, timeParam, versionCodeParam)
        val params =  MiStatParams()
        Analytics.onMiStatPutString(params, "reset_slow", "慢动作重置")
        Analytics.onMiStatPutString(params, "time", time)
        Analytics.onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("reset", "slow_reset", params)
    }
}
