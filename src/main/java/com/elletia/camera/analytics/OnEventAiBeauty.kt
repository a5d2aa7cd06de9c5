/*
 * Reports an ai_beauty event to two sinks in one call: a Teemo event built from EventParam pairs,
 * then a MiStat event under category aibeauty built with typed puts. Both carry the same
 * hour-range bucket, the app version code, and the iso and exp_time values read from Analytics.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object OnEventAiBeauty : () -> Unit {
    override fun invoke() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // Teemo params take strings, so the numbers are converted here, while the MiStat puts
        // below keep their int and double types.
        val iso = EventParam.Param("iso", Analytics.getInt("iso").toString())
        val exp_time = EventParam.Param("exp_time", Analytics.getDouble("exp_time").toString())
        Analytics.onTeemoEvent("ai_beauty", iso, exp_time, timeParam, version_code)
        val miStatParams = MiStatParams()
        Analytics.onMiStatPutString(miStatParams, "time", time)
        Analytics.onMiStatPutLong(miStatParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatPutInt(miStatParams, "iso", Analytics.getInt("iso"))
        Analytics.onMiStatPutDouble(miStatParams, "exp_time", Analytics.getDouble("exp_time"))
        Analytics.onMiStatTrackEvent("aibeauty", "ai_beauty", miStatParams)
    }

}
