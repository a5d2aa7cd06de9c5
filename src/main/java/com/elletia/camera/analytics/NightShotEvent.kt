/*
 * Reports a night-shot capture to two analytics back ends. The object is itself a no-argument
 * function, so invoking it runs track. track reads the stored night-mode values and sends them as
 * string Params through onTeemoEvent. It then sends the same keys with typed values in a
 * MiStatParams through onMiStatTrackEvent. Both sends carry the hour bucket and the version code.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam.Param
import com.elletia.camera.analytics.Analytics.getDouble
import com.elletia.camera.analytics.Analytics.getInt
import com.elletia.camera.analytics.Analytics.getString
import com.elletia.camera.analytics.Analytics.onMiStatPutDouble
import com.elletia.camera.analytics.Analytics.onMiStatPutInt
import com.elletia.camera.analytics.Analytics.onMiStatPutLong
import com.elletia.camera.analytics.Analytics.onMiStatPutString
import com.elletia.camera.analytics.Analytics.onMiStatTrackEvent
import com.elletia.camera.analytics.Analytics.onTeemoEvent
import com.elletia.camera.analytics.AnalyticsHelper.getHourRange
import com.xiaomi.stat.MiStatParams

internal object NightShotEvent : () -> Unit {
    private fun track() {
        // The hour bucket is computed once, so both sends carry the same bucket even if the clock
        // crosses an hour boundary between them.
        val time: String = getHourRange(AnalyticsUtils.hourOfDay)
        val paramTime = Param("time", time)
        val paramVerCode = Param("version_code", AnalyticsHelper.versionCode.toString())
        // Teemo Params take strings, so numbers go through toString: a stored 3.5 is sent as
        // "3.5". The MiStat block below keeps the Double.
        val paramNightTime = Param("night_time", getDouble("night_time").toString())
        val paramNightPageTime = Param("night_page_time", getInt("night_page_time").toString())
        val paramNightAspectRatio = Param("night_aspect_ratio", getString("night_aspect_ratio"))
        val paramNightRotate = Param("night_rotate", getString("night_rotate"))
        val paramAdvanceClick = Param("advance_click", getInt("advance_click").toString())
        onTeemoEvent(
            "night_shot",
            paramNightTime,
            paramNightPageTime,
            paramNightAspectRatio,
            paramNightRotate,
            paramAdvanceClick,
            paramTime,
            paramVerCode
        )

        // Each stored value is read again here instead of being taken from the Params built above.
        val params = MiStatParams()
        onMiStatPutDouble(params, "night_time", getDouble("night_time"))
        onMiStatPutInt(params, "night_page_time", getInt("night_page_time"))
        onMiStatPutString(params, "night_aspect_ratio", getString("night_aspect_ratio"))
        onMiStatPutString(params, "night_rotate", getString("night_rotate"))
        onMiStatPutInt(params, "advance_click", getInt("advance_click"))
        onMiStatPutString(params, "time", time)
        onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        // The first argument is "night" here, while each event name matches the one passed to
        // onTeemoEvent.
        onMiStatTrackEvent("night", "night_shot", params)
    }

    override fun invoke() {
        track()
    }

}
