/*
 * Emits a beauty_reset event to Teemo and to MiStat under the same b_adjust category as the beauty
 * event. Its beauty_reset_def parameter is a constant label string, so only the hour-range bucket
 * and the version code change between calls.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object OnEventBeautyReset : () -> Unit {
    override fun invoke() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // This literal is repeated in the MiStat put below.
        val beauty_reset_def = EventParam.Param("beauty_reset_def", "美颜面板恢复默认点击次数")
        Analytics.onTeemoEvent("beauty_reset", beauty_reset_def, timeParam, version_code)
        val miStatParams = MiStatParams()
        Analytics.onMiStatPutString(miStatParams, "beauty_reset_def", "美颜面板恢复默认点击次数")
        Analytics.onMiStatPutString(miStatParams, "time", time)
        Analytics.onMiStatPutLong(miStatParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("b_adjust", "beauty_reset", miStatParams)
    }
}
