/*
 * Records a panorama reset. Invoking the object sends a constant label, the hour bucket and the
 * version code to onTeemoEvent. It then sends the same keys in a MiStatParams to
 * onMiStatTrackEvent, under the "reset" first argument that the other reset events also use.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam.Param
import com.elletia.camera.analytics.Analytics.onMiStatPutLong
import com.elletia.camera.analytics.Analytics.onMiStatPutString
import com.elletia.camera.analytics.Analytics.onMiStatTrackEvent
import com.elletia.camera.analytics.Analytics.onTeemoEvent
import com.elletia.camera.analytics.AnalyticsHelper.getHourRange
import com.xiaomi.stat.MiStatParams

internal object PanoResetEvent : () -> Unit {
    private fun track() {
        val time: String = getHourRange(AnalyticsUtils.hourOfDay)
        val paramTime = Param("time", time)
        val paramVerCode = Param("version_code", AnalyticsHelper.versionCode.toString())
        // This is a constant label; no stored value is read, so the content varies only by time
        // bucket and version.
        val paramReset = Param("reset_pano", "全景重置")
        onTeemoEvent("pano_reset", paramReset, paramTime, paramVerCode)

        val params = MiStatParams()
        onMiStatPutString(params, "reset_pano", "全景重置")
        onMiStatPutString(params, "time", time)
        onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        onMiStatTrackEvent("reset", "pano_reset", params)
    }

    override fun invoke() {
        track()
    }
}
