/*
 * Emits a beauty event to Teemo and to MiStat under category b_adjust. The beauty_seek parameter
 * is a fixed label string, not a measured value, so the hour-range bucket and the version code are
 * the only parts that vary between calls.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object OnEventBeauty : () -> Unit {
    override fun invoke() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        val beauty_seek = EventParam.Param("beauty_seek", "美颜Button点击次数")
        Analytics.onTeemoEvent("beauty", beauty_seek, timeParam, version_code)
        val miStatParams = MiStatParams()
        Analytics.onMiStatPutString(miStatParams, "beauty_seek", "美颜Button点击次数")
        Analytics.onMiStatPutString(miStatParams, "time", time)
        Analytics.onMiStatPutLong(miStatParams, "version_code", AnalyticsHelper.versionCode)
        // The b_adjust category is shared with the beauty_reset event.
        Analytics.onMiStatTrackEvent("b_adjust", "beauty", miStatParams)
    }
}
