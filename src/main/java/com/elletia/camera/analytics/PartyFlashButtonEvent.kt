/*
 * Records taps on the party-flash mode button. Each invocation sends a fixed label plus the hour
 * bucket and version code through onTeemoEvent. It then sends the same keys through a MiStatParams
 * to onMiStatTrackEvent.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam.Param
import com.elletia.camera.analytics.Analytics.onMiStatPutLong
import com.elletia.camera.analytics.Analytics.onMiStatPutString
import com.elletia.camera.analytics.Analytics.onMiStatTrackEvent
import com.elletia.camera.analytics.Analytics.onTeemoEvent
import com.elletia.camera.analytics.AnalyticsHelper.getHourRange
import com.xiaomi.stat.MiStatParams

internal object PartyFlashButtonEvent : () -> Unit {
    private fun track() {
        val time: String = getHourRange(AnalyticsUtils.hourOfDay)
        val paramTime = Param("time", time)
        val paramVerCode = Param("version_code", AnalyticsHelper.versionCode.toString())
        // The label is a constant string, so every call sends the same value for this key and no
        // stored state is consulted.
        val paramFlashButton = Param("party_flash_button", "打闪模式按钮的点击次数")
        onTeemoEvent("party_flash_button", paramFlashButton, paramTime, paramVerCode)

        val params = MiStatParams()
        onMiStatPutString(params, "party_flash_button", "打闪模式按钮的点击次数")
        onMiStatPutString(params, "time", time)
        onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        onMiStatTrackEvent("partyflash", "party_flash_button", params)
    }

    override fun invoke() {
        track()
    }
}
