/*
 * Records one open-blur action. Invoking the object first sends a fixed label with the hour bucket
 * and version code through onTeemoEvent. It then sends the same keys in a MiStatParams through
 * onMiStatTrackEvent.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam.Param
import com.elletia.camera.analytics.Analytics.onMiStatPutLong
import com.elletia.camera.analytics.Analytics.onMiStatPutString
import com.elletia.camera.analytics.Analytics.onMiStatTrackEvent
import com.elletia.camera.analytics.Analytics.onTeemoEvent
import com.elletia.camera.analytics.AnalyticsHelper.getHourRange
import com.xiaomi.stat.MiStatParams

internal object OpenBlurEvent : () -> Unit {
    private fun track() {
        val time: String = getHourRange(AnalyticsUtils.hourOfDay)
        val paramTime = Param("time", time)
        val paramVerCode = Param("version_code", AnalyticsHelper.versionCode.toString())
        // The value is a constant label, not a stored count, so calls differ only in time bucket
        // and version code.
        val paramOpenBlur = Param("open_blur", "次数")
        onTeemoEvent("open_blur", paramOpenBlur, paramTime, paramVerCode)

        val params = MiStatParams()
        onMiStatPutString(params, "open_blur", "次数")
        onMiStatPutString(params, "time", time)
        onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        onMiStatTrackEvent("list", "open_blur", params)
    }

    override fun invoke() {
        track()
    }
}
