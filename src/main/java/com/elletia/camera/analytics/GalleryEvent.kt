/*
 * Reports a gallery entry: it gathers stored strings ("enter_gallery", "origin_mode") and
 * AnalyticsHelper values (pending capture count, galleryCount, memory), sends them through
 * onTeemoEvent and as a MiStatParams bundle under category "gallery", then clears galleryCount.
 * Call order matters because the counter is read by both reports before it is reset.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * 相册。
 */
object GalleryEvent : () -> Unit {

    override fun invoke() {
        val hourOfDay = AnalyticsUtils.hourOfDay
        val time = AnalyticsHelper.getHourRange(hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCodeParam = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        val enterParam = EventParam.Param("enter_gallery", Analytics.getString("enter_gallery"))
        // Numeric values become strings for the Teemo report; the MiStat bundle below keeps them
        // as Int via onMiStatPutInt.
        val pendingParam = EventParam.Param("pending_captures", AnalyticsHelper.pendingCaptures.toString())
        val realParam = EventParam.Param("real_enter", AnalyticsHelper.galleryCount.toString())
        val memoryParam = EventParam.Param("memory", AnalyticsHelper.memory)
        val modeParam = EventParam.Param("origin_mode", Analytics.getString("origin_mode"))
        Analytics.onTeemoEvent(
            "gallery",
            enterParam, pendingParam, realParam, memoryParam,
            modeParam, timeParam, versionCodeParam
        )

        val miParams = MiStatParams()
        Analytics.onMiStatPutString(miParams, "enter_gallery", Analytics.getString("enter_gallery"))
        Analytics.onMiStatPutInt(miParams, "pending_captures", AnalyticsHelper.pendingCaptures)
        Analytics.onMiStatPutInt(miParams, "real_enter", AnalyticsHelper.galleryCount)
        Analytics.onMiStatPutString(miParams, "memory", AnalyticsHelper.memory)
        Analytics.onMiStatPutString(miParams, "origin_mode", Analytics.getString("origin_mode"))
        Analytics.onMiStatPutString(miParams, "time", time)
        Analytics.onMiStatPutLong(miParams, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("gallery", "gallery", miParams)

        // Reset comes after both reports have read galleryCount as "real_enter", so each report
        // carries the count since the previous one, e.g. 3 is sent and the next report starts from
        // 0.
        AnalyticsHelper.galleryCount = 0
    }
}
