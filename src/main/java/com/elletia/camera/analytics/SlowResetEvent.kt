package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object SlowResetEvent : () -> Unit {

    override fun invoke() {
        // The hour range is computed once, so both sinks record the same bucket even if the hour
        // rolls over between the two calls.
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val p0 = EventParam.Param("time", time)
        val p1 = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // reset_slow always carries this fixed label and reads no stored value.
        val p2 = EventParam.Param("reset_slow", "慢动作重置")

        Analytics.onTeemoEvent("slow_reset", p2, p0, p1)
        val params =  MiStatParams()
        Analytics.onMiStatPutString(params, "reset_slow", "慢动作重置")
        Analytics.onMiStatPutString(params, "time", time)
        Analytics.onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("reset", "slow_reset", params)
    }
}
