/*
 * Builds one capture_flash event from three strings held in Analytics (flash, flash_status,
 * flash_change) and sends it to Teemo and to MiStat, where the category and the name are both
 * capture_flash. Each sink also gets the hour-range bucket and the version code. The three keys
 * are only read here, never written, so whatever was last stored under them is what gets reported.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object OnEventCaptureFlash : () -> Unit {
    override fun invoke() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val version_code = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        val flash = EventParam.Param("flash", Analytics.getString("flash"))
        val flash_status = EventParam.Param("flash_status", Analytics.getString("flash_status"))
        val flash_change = EventParam.Param("flash_change", Analytics.getString("flash_change"))
        Analytics.onTeemoEvent("capture_flash", flash, flash_status, flash_change, timeParam, version_code)
        val miStatParams = MiStatParams()
        // Each key is read a second time for MiStat instead of reusing the Teemo values.
        Analytics.onMiStatPutString(miStatParams, "flash", Analytics.getString("flash"))
        Analytics.onMiStatPutString(miStatParams, "flash_status", Analytics.getString("flash_status"))
        Analytics.onMiStatPutString(miStatParams, "flash_change", Analytics.getString("flash_change"))
        Analytics.onMiStatPutString(miStatParams, "time", time)
        Analytics.onMiStatPutLong(miStatParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("capture_flash", "capture_flash", miStatParams)
    }
}
