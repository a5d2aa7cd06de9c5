/*
 * Reads a photo's EXIF tags and, only for the listed MT types, turns the HDR status tag into "开"
 * or "关", stores it in AnalyticsHelper.hdrStatus and sends it through onTeemoEvent and a
 * MiStatParams bundle under category "hdr". For any other type nothing is stored or reported.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.elletia.lib.exif.ExifInterface
import com.xiaomi.stat.MiStatParams

/**
 * HDR。
 * 条件：MT 类型为 0、1、5
 * 取值：
 * 开 —— HDR
 * 关 —— 其它
 */
class HdrEvent(private val exifInterface: ExifInterface) : () -> Unit {

    override fun invoke() {
        val type = exifInterface.getTagIntValue(ExifInterface.TAG_MT_TYPE)
        // Only types 0, 1 and 5 pass; for any other value the method returns without touching
        // hdrStatus, which keeps its previous value.
        if (type == 0
            || type == 1
            || type == 5
        ) {
            val status = exifInterface.getTagStringValue(ExifInterface.TAG_MT_HDR_STATUS)?.trim('\u0000')
            val mtHdrStatus = if (status == "HDR") "开" else "关"
            // The value goes through shared AnalyticsHelper state and is read back from there for
            // both reports below.
            AnalyticsHelper.hdrStatus = mtHdrStatus

            val hourOfDay = AnalyticsUtils.hourOfDay
            val time = AnalyticsHelper.getHourRange(hourOfDay)
            val timeParam = EventParam.Param("time", time)
            val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
            val hdrParam = EventParam.Param("hdr_status", AnalyticsHelper.hdrStatus)
            Analytics.onTeemoEvent("hdr", hdrParam, timeParam, versionCodeParam)

            val miParams = MiStatParams()
            Analytics.onMiStatPutString(miParams, "hdr_status", AnalyticsHelper.hdrStatus)
            Analytics.onMiStatPutString(miParams, "time", time)
            Analytics.onMiStatPutLong(miParams, "version_code", AnalyticsHelper.versionCode)
            Analytics.onMiStatTrackEvent("hdr", "hdr", miParams)
        }
    }
}
