/*
 * Records a classic reset. Invoking the object sends a constant label with the hour bucket and
 * version code to onTeemoEvent. It then sends the same keys in a MiStatParams to
 * onMiStatTrackEvent, using "reset" as both the first argument and the event name.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam.Param
import com.elletia.camera.analytics.Analytics.onMiStatPutLong
import com.elletia.camera.analytics.Analytics.onMiStatPutString
import com.elletia.camera.analytics.Analytics.onMiStatTrackEvent
import com.elletia.camera.analytics.Analytics.onTeemoEvent
import com.elletia.camera.analytics.AnalyticsHelper.getHourRange
import com.xiaomi.stat.MiStatParams

internal object ResetEvent : () -> Unit {
    private fun track() {
        val time: String = getHourRange(AnalyticsUtils.hourOfDay)
        val paramTime = Param("time", time)
        val paramVerCode = Param("version_code", AnalyticsHelper.versionCode.toString())
        // The label is a constant, so every call sends the same value for this key.
        val paramReset = Param("reset_classic", "经典重置")
        onTeemoEvent("reset", paramReset, paramTime, paramVerCode)

        val params = MiStatParams()
        onMiStatPutString(params, "reset_classic", "经典重置")
        onMiStatPutString(params, "time", time)
        onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        onMiStatTrackEvent("reset", "reset", params)
    }

    override fun invoke() {
        track()
    }
}
