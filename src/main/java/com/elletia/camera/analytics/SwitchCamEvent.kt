/*
 * Reports the switch_type value from Analytics, with the hour bucket and version code, as a
 * "switch_cam" event, first to Teemo and then to MiStat.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object SwitchCamEvent : () -> Unit {

    override fun invoke() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val switchTypeParam = EventParam.Param("switch_type", Analytics.getString("switch_type"))
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())

        Analytics.onTeemoEvent("switch_cam", switchTypeParam, timeParam, versionCodeParam)
        val params =  MiStatParams()
        Analytics.onMiStatPutString(params, "switch_type", Analytics.getString("switch_type"))
        Analytics.onMiStatPutString(params, "time", time)
        // version_code is typed Long here, but the Teemo parameter above sends it as a string.
        Analytics.onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)

        // This event shares the "homepage" MiStat category with ShootHdrEvent.
        Analytics.onMiStatTrackEvent("homepage", "switch_cam", params)
    }
}
