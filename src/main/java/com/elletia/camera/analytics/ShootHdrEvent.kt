/*
 * Reports the HDR mode, an hour-of-day bucket and the app version code to both Teemo and MiStat,
 * but only for shots whose shoot_mode equals "经典"; any other mode, or null, sends nothing.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object ShootHdrEvent : () -> Unit {

    override fun invoke() {
        if (Analytics.getString("shoot_mode") == "经典") {
            val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
            val timeParam = EventParam.Param("time", time)
            val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
            val hdrModeParam = EventParam.Param("hdr_mode", Analytics.getString("hdr_mode"))

            Analytics.onTeemoEvent("shoot_hdr", hdrModeParam, timeParam, versionCodeParam)
            val params =  MiStatParams()
            Analytics.onMiStatPutString(params, "hdr_mode", Analytics.getString("hdr_mode"))
            Analytics.onMiStatPutString(params, "time", time)
            // version_code goes to MiStat as a Long but to Teemo as its string form.
            Analytics.onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
            Analytics.onMiStatTrackEvent("homepage", "shoot_hdr", params)
        }
    }
}
