/*
 * Records an ai_beauty_button event in Teemo and in MiStat under category aibeauty. Its extra
 * parameter is a fixed label string rather than a stored value, so only the hour-range bucket and
 * the app version code change from call to call.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object OnEventAiBeautyShotButton : () -> Unit {
    override fun invoke() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        // The same constant text goes to both sinks, so edit both copies together.
        val ai_beauty_button_click_1 = EventParam.Param("ai_beauty_button_click_1", "ai美颜icon的点击次数")
        Analytics.onTeemoEvent("ai_beauty_button", ai_beauty_button_click_1, timeParam, version_code)
        val miStatParams = MiStatParams()
        Analytics.onMiStatPutString(miStatParams, "ai_beauty_button_click_1", "ai美颜icon的点击次数")
        Analytics.onMiStatPutString(miStatParams, "time", time)
        Analytics.onMiStatPutLong(miStatParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("aibeauty", "ai_beauty_button", miStatParams)
    }
}
