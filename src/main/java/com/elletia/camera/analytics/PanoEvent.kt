/*
 * Reports a panorama capture. track reads stored panorama settings and measurements, plus the
 * focus mode from AnalyticsHelper.videoFocusWay. It sends them twice: first as string Params to
 * onTeemoEvent, then as typed entries in a MiStatParams to onMiStatTrackEvent. Both sends are
 * tagged with the hour bucket and version code. The object implements () -> Unit, so callers
 * invoke it like a function.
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

internal object PanoEvent : () -> Unit {
    private fun track() {
        val time: String = getHourRange(AnalyticsUtils.hourOfDay)
        val paramDirection = Param("direction", getString("direction"))
        val paramPano = Param("pano_way", getString("pano_way"))
        val paramVoice = Param("pano_voice", getString("pano_voice"))
        // The focus value comes from AnalyticsHelper rather than from the stored values read by
        // getString. The MiStat block reads the same property a second time.
        val paramFocus = Param("pano_focus", AnalyticsHelper.videoFocusWay)
        val paramPosition = Param("pano_position", getString("pano_position"))
        val paramBattery = Param("pano_battery", getString("pano_battery"))
        val paramTime = Param("time", time)
        val paramVerCode = Param("version_code", AnalyticsHelper.versionCode.toString())
        // Duration and width are turned into text for the Teemo send, so a width of 4096 is sent
        // as "4096". The MiStat block passes the Double and Int unchanged.
        val paramPanoTime = Param("pano_time", getDouble("pano_time").toString())
        val paramPanoWidth = Param("pano_width", getInt("pano_width").toString())
        onTeemoEvent(
            "pano",
            paramDirection,
            paramPano,
            paramVoice,
            paramFocus,
            paramPosition,
            paramBattery,
            paramTime,
            paramVerCode,
            paramPanoTime,
            paramPanoWidth
        )

        val params = MiStatParams()
        onMiStatPutString(params, "direction", getString("direction"))
        onMiStatPutString(params, "pano_way", getString("pano_way"))
        onMiStatPutString(params, "pano_voice", getString("pano_voice"))
        onMiStatPutString(params, "pano_focus", AnalyticsHelper.videoFocusWay)
        onMiStatPutString(params, "pano_position", getString("pano_position"))
        onMiStatPutString(params, "pano_battery", getString("pano_battery"))
        onMiStatPutString(params, "time", time)
        onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        onMiStatPutDouble(params, "pano_time", getDouble("pano_time"))
        onMiStatPutInt(params, "pano_width", getInt("pano_width"))
        // Both the first argument and the event name are "pano" here.
        onMiStatTrackEvent("pano", "pano", params)
    }

    override fun invoke() {
        track()
    }
}
