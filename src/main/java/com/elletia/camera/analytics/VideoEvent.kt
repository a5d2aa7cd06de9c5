/*
 * Reports one finished video recording twice, taking most values from the string, int and long
 * slots that other code fills through Analytics before track runs. The first half builds
 * EventParam objects for Analytics.onTeemoEvent. The second half rebuilds the same fields into a
 * MiStatParams bundle sent under category "video", so each rule (flash blanking, frame-stat
 * fallback, beauty zeroing) appears twice and both copies must change together. After sending,
 * track writes state back: beauty levels go to VideoPreferences, the AnalyticsHelper frame sample
 * list is emptied and video_flash_change is rewritten.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.elletia.camera.preference.video.VideoPreferences
import com.xiaomi.stat.MiStatParams
import java.util.Collections

/**
 * The object implements () -> Unit so it can be passed as a no-argument callback; invoke and track
 * do the same work.
 */
object VideoEvent : () -> Unit {
    override fun invoke() {
        track()
    }

    fun track() {
        // The hour bucket is computed once and reused for both reports, so they cannot land in
        // different ranges if the hour changes during the call.
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param("time", time)
        val versionCode = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())
        val video_mode = EventParam.Param("video_mode", Analytics.getString("video_mode"))
        val video_status = EventParam.Param("video_status", Analytics.getString("video_status"))
        val video_way = EventParam.Param("video_way", Analytics.getString("video_way"))
        val video_flash: EventParam.Param
        val video_flash_change: EventParam.Param
        // If camera_status is "前置" or video_mode is "延时摄影", both flash fields are forced to "无"
        // and any stored video_flash value is ignored; the MiStat half repeats this exact test.
        if (Analytics.getString("camera_status").equals("前置") || Analytics.getString("video_mode").equals("延时摄影")) {
            video_flash = EventParam.Param("video_flash", "无")
            video_flash_change = EventParam.Param("video_flash_change", "无")
        } else {
            video_flash = EventParam.Param("video_flash", Analytics.getString("video_flash"))
            video_flash_change = EventParam.Param(
                "video_flash_change",
                Analytics.getString("video_flash_change")
            )
        }
        val video_mirror = EventParam.Param("video_mirror", Analytics.getString("video_mirror"))
        val video_voice = EventParam.Param("video_voice", Analytics.getString("video_voice"))
        // The focus way is taken from AnalyticsHelper directly, not from an Analytics slot.
        val video_focus = EventParam.Param("video_focus", AnalyticsHelper.videoFocusWay)
        val video_position =
            EventParam.Param("video_position", Analytics.getString("video_position"))
        val eis = EventParam.Param("eis", Analytics.getString("eis"))
        val video_battery = EventParam.Param("video_battery", Analytics.getString("video_battery"))
        val video_size = EventParam.Param("video_size", Analytics.getString("video_size"))
        val video_f_max: EventParam.Param
        val video_f_min: EventParam.Param
        val video_f_avg: EventParam.Param
        // Collections.max and min throw NoSuchElementException on an empty collection, so an empty
        // sample list reports "0" for all three statistics instead.
        if (AnalyticsHelper.videoFList.size > 0) {
            // toInt drops any fractional part before formatting; for example, a fractional maximum
            // sample of 29.9 would be sent as "29".
            video_f_max = EventParam.Param(
                "video_f_max",
                Collections.max(AnalyticsHelper.videoFList).toInt().toString()
            )
            video_f_min = EventParam.Param(
                "video_f_min",
                Collections.min(AnalyticsHelper.videoFList).toInt().toString()
            )
            // The average is whatever AnalyticsUtils.getAvg returns for the whole list, turned
            // into text.
            video_f_avg = EventParam.Param(
                "video_f_avg",
                AnalyticsUtils.getAvg(AnalyticsHelper.videoFList).toString()
            )
        } else {
            video_f_max = EventParam.Param("video_f_max", "0")
            video_f_min = EventParam.Param("video_f_min", "0")
            video_f_avg = EventParam.Param("video_f_avg", "0")
        }
        val video_filter = EventParam.Param("video_filter", Analytics.getString("video_filter"))
        val video_now_head: EventParam.Param
        val video_now_slimbody: EventParam.Param
        val video_now_leg: EventParam.Param
        val video_now_buff: EventParam.Param
        // Beauty levels are read only when video_mode is "视频"; every other mode reports "0" for
        // all four, whatever the slots hold.
        if (Analytics.getString("video_mode").equals("视频")) {
            video_now_head = EventParam.Param(
                "video_now_head",
                Analytics.getInt("video_now_head").toString()
            )
            video_now_slimbody = EventParam.Param(
                "video_now_slimbody",
                Analytics.getInt("video_now_slimbody").toString()
            )
            video_now_leg =
                EventParam.Param("video_now_leg", Analytics.getInt("video_now_leg").toString())
            video_now_buff =
                EventParam.Param("video_now_buff", Analytics.getInt("video_now_buff").toString())
        } else {
            video_now_head = EventParam.Param("video_now_head", "0")
            video_now_slimbody = EventParam.Param("video_now_slimbody", "0")
            video_now_leg = EventParam.Param("video_now_leg", "0")
            video_now_buff = EventParam.Param("video_now_buff", "0")
        }
        val slender_onoff =
            EventParam.Param("slender_onoff", Analytics.getString("slender_onoff"))
        val movie_video = EventParam.Param("movie_video", Analytics.getString("movie_video"))
        // video_time is read as a Long and sent as decimal text, while the MiStat copy below keeps
        // it numeric.
        val video_time = EventParam.Param("video_time", Analytics.getLong("video_time").toString())
        // Every EventParam built above goes out in this one call, with the shared time and
        // version_code at the end.
        Analytics.onTeemoEvent(
            "video",
            video_mode,
            video_status,
            video_way,
            video_flash,
            video_flash_change,
            video_mirror,
            video_voice,
            video_focus,
            video_position,
            eis,
            video_battery,
            video_size,
            video_f_max,
            video_f_min,
            video_f_avg,
            video_filter,
            video_now_buff,
            video_now_head,
            video_now_slimbody,
            video_now_leg,
            slender_onoff,
            movie_video,
            video_time,
            timeParam,
            versionCode
        )


        // The MiStat report is built from fresh Analytics reads rather than from the EventParam
        // objects, so numeric fields go in as Int or Long instead of text.
        val param = MiStatParams()
        Analytics.onMiStatPutString(param, "video_mode", Analytics.getString("video_mode"))
        Analytics.onMiStatPutString(param, "video_status", Analytics.getString("video_status"))
        Analytics.onMiStatPutString(param, "video_way", Analytics.getString("video_way"))

        // 相机前置或延时摄影，闪光灯无
        if (Analytics.getString("camera_status").equals("前置") || Analytics.getString("video_mode").equals(
                "延时摄影"
            )
        ) {
            Analytics.onMiStatPutString(param, "video_flash", "无")
            Analytics.onMiStatPutString(param, "video_flash_change", "无")
        } else {
            Analytics.onMiStatPutString(param, "video_flash", Analytics.getString("video_flash"))
            Analytics.onMiStatPutString(
                param,
                "video_flash_change",
                Analytics.getString("video_flash_change")
            )
        }
        Analytics.onMiStatPutString(param, "video_mirror", Analytics.getString("video_mirror"))
        Analytics.onMiStatPutString(param, "video_voice", Analytics.getString("video_voice"))
        Analytics.onMiStatPutString(param, "video_focus", AnalyticsHelper.videoFocusWay)
        Analytics.onMiStatPutString(param, "video_position", Analytics.getString("video_position"))
        Analytics.onMiStatPutString(param, "eis", Analytics.getString("eis"))
        Analytics.onMiStatPutString(param, "video_battery", Analytics.getString("video_battery"))
        Analytics.onMiStatPutString(param, "video_size", Analytics.getString("video_size"))
        // This is the same empty-list guard as in the Teemo half; here the truncated Int values
        // are put in directly.
        if (AnalyticsHelper.videoFList.size > 0) {
            Analytics.onMiStatPutInt(
                param,
                "video_f_max",
                Collections.max(AnalyticsHelper.videoFList).toInt()
            )
            Analytics.onMiStatPutInt(
                param,
                "video_f_min",
                Collections.min(AnalyticsHelper.videoFList).toInt()
            )
            Analytics.onMiStatPutInt(
                param,
                "video_f_avg",
                AnalyticsUtils.getAvg(AnalyticsHelper.videoFList)
            )


        } else {
            Analytics.onMiStatPutInt(param, "video_f_max", 0)
            Analytics.onMiStatPutInt(param, "video_f_min", 0)
            Analytics.onMiStatPutInt(param, "video_f_avg", 0)
        }
        Analytics.onMiStatPutString(param, "video_filter", Analytics.getString("video_filter"))
        // This mirrors the "视频" test used for the Teemo beauty fields, so non-video modes send 0
        // in both reports.
        if (Analytics.getString("video_mode").equals("视频")) {
            Analytics.onMiStatPutInt(param, "video_now_head", Analytics.getInt("video_now_head"))
            Analytics.onMiStatPutInt(
                param,
                "video_now_slimbody",
                Analytics.getInt("video_now_slimbody")
            )
            Analytics.onMiStatPutInt(param, "video_now_leg", Analytics.getInt("video_now_leg"))
            Analytics.onMiStatPutInt(param, "video_now_buff", Analytics.getInt("video_now_buff"))
        } else {
            Analytics.onMiStatPutInt(param, "video_now_head", 0)
            Analytics.onMiStatPutInt(param, "video_now_slimbody", 0)
            Analytics.onMiStatPutInt(param, "video_now_leg", 0)
            Analytics.onMiStatPutInt(param, "video_now_buff", 0)
        }
        Analytics.onMiStatPutString(param, "slender_onoff", Analytics.getString("slender_onoff"))
        Analytics.onMiStatPutString(param, "movie_video", Analytics.getString("movie_video"))
        Analytics.onMiStatPutLong(param, "video_time", Analytics.getLong("video_time"))
        // time and version_code are added last, with version_code as a Long rather than the string
        // used in the Teemo copy.
        Analytics.onMiStatPutString(param, "time", time)
        Analytics.onMiStatPutLong(param, "version_code", AnalyticsHelper.versionCode)
        // The bundle is sent with category "video" and event name "video".
        Analytics.onMiStatTrackEvent("video", "video", param)


        // The reported beauty levels are written back to VideoPreferences only in "视频" mode, the
        // same mode in which they were read. These writes come after both reports, so saving them
        // cannot change what was sent.
        if (Analytics.getString("video_mode").equals("视频")) {
            VideoPreferences.beautyBuff.set(Analytics.getInt("video_now_buff"))
            VideoPreferences.beautyHead.set(Analytics.getInt("video_now_head"))
            VideoPreferences.beautySlimbody.set(Analytics.getInt("video_now_slimbody"))
            VideoPreferences.beautyLeg.set(Analytics.getInt("video_now_leg"))
        }
        // Emptying the frame sample list means every statistic must be read before this line; a
        // second track call before new samples arrive falls into the "0" branch.
        AnalyticsHelper.videoFList.clear()
        // video_flash_change is overwritten with the current video_flash joined to itself by "-",
        // so a flash value X becomes "X-X". The next report carries that value unless other code
        // stores a new one.
        Analytics.putString(
            "video_flash_change",
            Analytics.getString("video_flash") + "-" + Analytics.getString("video_flash")
        )
    }
}
