/*
 * Sends an ai_beauty_shot event to Teemo and to MiStat under category aibeauty. Each carries the
 * hour-range bucket, the app version code and the ai_beauty_from string read from Analytics. The
 * MiStat params are built fresh on every call, so nothing carries over between invocations.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object OnEventAiBeautyShot : () -> Unit {
    override fun invoke() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // ai_beauty_from is read here and read again for MiStat rather than reused.
        val ai_beauty_from = EventParam.Param("ai_beauty_from", Analytics.getString("ai_beauty_from"))
        Analytics.onTeemoEvent("ai_beauty_shot", ai_beauty_from, timeParam, version_code)
        val miStatParams = MiStatParams()
        Analytics.onMiStatPutString(miStatParams, "ai_beauty_from", Analytics.getString("ai_beauty_from"))
        Analytics.onMiStatPutString(miStatParams, "time", time)
        Analytics.onMiStatPutLong(miStatParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("aibeauty", "ai_beauty_shot", miStatParams)
    }
}
