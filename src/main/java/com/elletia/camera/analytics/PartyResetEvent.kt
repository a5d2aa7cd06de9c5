/*
 * Records a party reset. Invoking the object sends a constant label with the hour bucket and
 * version code to onTeemoEvent. It then sends the same keys in a MiStatParams to
 * onMiStatTrackEvent under the shared "reset" first argument.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam.Param
import com.elletia.camera.analytics.Analytics.onMiStatPutLong
import com.elletia.camera.analytics.Analytics.onMiStatPutString
import com.elletia.camera.analytics.Analytics.onMiStatTrackEvent
import com.elletia.camera.analytics.Analytics.onTeemoEvent
import com.elletia.camera.analytics.AnalyticsHelper.getHourRange
import com.xiaomi.stat.MiStatParams

internal object PartyResetEvent : () -> Unit {
    private fun track() {
        val time: String = getHourRange(AnalyticsUtils.hourOfDay)
        val paramTime = Param("time", time)
        val paramVerCode = Param("version_code", AnalyticsHelper.versionCode.toString())
        // The label is fixed, so no stored value is read and only time and version vary between
        // calls.
        val paramReset = Param("reset_party", "派对重置")
        onTeemoEvent("party_reset", paramReset, paramTime, paramVerCode)

        val params = MiStatParams()
        onMiStatPutString(params, "reset_party", "派对重置")
        onMiStatPutString(params, "time", time)
        onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        onMiStatTrackEvent("reset", "party_reset", params)
    }

    override fun invoke() {
        track()
    }
}
