/*
 * Reports a video reset in both analytics reports. reset_video is a fixed string, so the only
 * fields that vary are the hour bucket from getHourRange and the version code. MiStat receives the
 * event under category "reset" with event name "video_reset", and invoke simply calls track.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

object VideoResetEvent : () -> Unit {
    override fun invoke() {
        track()
    }

    fun track() {
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCode = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())

        val reset_video = EventParam.Param("reset_video", "视频重置")
        Analytics.onTeemoEvent("video_reset", reset_video, timeParam, versionCode)
        val param = MiStatParams()
        Analytics.onMiStatPutString(param, "reset_video", "视频重置")
        Analytics.onMiStatPutString(param, "time", time)
        Analytics.onMiStatPutLong(param, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatTrackEvent("reset", "video_reset", param)
    }
}
