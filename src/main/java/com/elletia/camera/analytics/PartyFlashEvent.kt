/*
 * Reports a party-flash session. track reads three stored step values, a shock duration and a
 * shock value, and turns them into string Params for onTeemoEvent. It then sends the typed values
 * in a MiStatParams to onMiStatTrackEvent under "partyflash", the same first argument that
 * PartyFlashButtonEvent uses. Both sends carry the hour bucket and version code.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam.Param
import com.elletia.camera.analytics.Analytics.getDouble
import com.elletia.camera.analytics.Analytics.getString
import com.elletia.camera.analytics.Analytics.onMiStatPutDouble
import com.elletia.camera.analytics.Analytics.onMiStatPutLong
import com.elletia.camera.analytics.Analytics.onMiStatPutString
import com.elletia.camera.analytics.Analytics.onMiStatTrackEvent
import com.elletia.camera.analytics.Analytics.onTeemoEvent
import com.elletia.camera.analytics.AnalyticsHelper.getHourRange
import com.xiaomi.stat.MiStatParams

internal object PartyFlashEvent : () -> Unit {
    private fun track() {
        val time: String = getHourRange(AnalyticsUtils.hourOfDay)
        val paramTime = Param("time", time)
        val paramVerCode = Param("version_code", AnalyticsHelper.versionCode.toString())
        val paramFlashStep1 = Param("flash_step1", getString("flash_step1"))
        val paramFlashStep2 = Param("flash_step2", getString("flash_step2"))
        val paramFlashStep3 = Param("flash_step3", getString("flash_step3"))
        // The shock duration is the only numeric value: a stored 1.25 is sent as "1.25" here and
        // as a Double in the MiStat block.
        val paramShockTime = Param("shock_time", getDouble("shock_time").toString())
        val paramShock = Param("shock", getString("shock"))
        // Time and version code come first in this argument list, while the MiStat block adds them
        // last. Each Param carries its own key.
        onTeemoEvent(
            "party_flash",
            paramTime,
            paramVerCode,
            paramFlashStep1,
            paramFlashStep2,
            paramFlashStep3,
            paramShockTime,
            paramShock
        )

        val params = MiStatParams()
        onMiStatPutString(params, "flash_step1", getString("flash_step1"))
        onMiStatPutString(params, "flash_step2", getString("flash_step2"))
        onMiStatPutString(params, "flash_step3", getString("flash_step3"))
        onMiStatPutDouble(params, "shock_time", getDouble("shock_time"))
        onMiStatPutString(params, "shock", getString("shock"))
        onMiStatPutString(params, "time", time)
        onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        onMiStatTrackEvent("partyflash", "party_flash", params)
    }

    override fun invoke() {
        track()
    }
}
