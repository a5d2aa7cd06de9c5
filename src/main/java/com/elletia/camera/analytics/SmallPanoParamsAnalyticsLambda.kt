/*
 * Builds a single "smallpano" event from values already stored in Analytics, plus the current hour
 * range and the app version code, and sends it twice. The first send passes EventParam pairs to
 * Analytics.onTeemoEvent; the second fills a MiStatParams bag and tracks it with
 * onMiStatTrackEvent. The object holds no state of its own, so each invoke reports whatever the
 * shared keys hold at that moment, and the code that sets those keys must run first.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

internal object SmallPanoParamsAnalyticsLambda : () -> Unit {
    override fun invoke() {
        // The hour range is computed once and reused by both sends, so they report the same bucket
        // even if the hour changes between them.
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val timeParam = EventParam.Param(
                "time",
                time
        )
        // The version code is sent as a string here but as a long at the MiStat send below.
        val param_versionCode = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())

        // Int keys become strings for Teemo but go to MiStat as ints, under the same key names.
        val smallpanoWidthParam = EventParam.Param("smallpano_width", Analytics.getInt(
                "smallpano_width").toString())
        // A missing smallpano_advance_end falls back to a fixed label, repeated at the MiStat send
        // so both report the same value.
        val smallpanoAdvanceEndParam = EventParam.Param("smallpano_advance_end", Analytics.getString(
                "smallpano_advance_end") ?: "\u5426")
        val faceParam = EventParam.Param("face", Analytics.getInt(
                "face").toString())
        // The remaining string keys have no fallback and are passed exactly as Analytics.getString
        // returns them.
        val smallpanoVoiceParam = EventParam.Param("smallpano_voice", Analytics.getString(
                "smallpano_voice"))
        val smallpanoPositionParam = EventParam.Param("smallpano_position", Analytics.getString(
            "smallpano_position"))
        val smallpanoMirrorParam = EventParam.Param("smallpano_mirror", Analytics.getString(
            "smallpano_mirror"))
        val smallpanoBatteryParam = EventParam.Param("smallpano_battery", Analytics.getString(
            "smallpano_battery"))
        val smallpanoWayParam = EventParam.Param("smallpano_way", Analytics.getString(
            "smallpano_way"))
        val partyStyleParam = EventParam.Param("party_style", Analytics.getString(
            "party_style"))
        val partyStyleFilterDegreeParam = EventParam.Param("party_style_filter_degree", Analytics.getString(
            "party_style_filter_degree"))

        val buffParam = EventParam.Param("buff", Analytics.getInt(
                "buff").toString())

        //Teemo上报

        Analytics.onTeemoEvent(
                "smallpano",
                smallpanoWidthParam, smallpanoAdvanceEndParam, faceParam, timeParam, param_versionCode,
                smallpanoVoiceParam, smallpanoPositionParam,smallpanoMirrorParam,smallpanoBatteryParam,smallpanoWayParam,partyStyleParam,partyStyleFilterDegreeParam,buffParam
        )

        //xiaomi_stat上报
        val params = MiStatParams()
        // Each MiStat put repeats a Teemo parameter above, so a key added to one send must also be
        // added to the other for the two to stay in step.
        Analytics.onMiStatPutInt(params, "smallpano_width", Analytics.getInt(
                "smallpano_width"))
        Analytics.onMiStatPutString(params, "smallpano_advance_end", Analytics.getString(
                "smallpano_advance_end") ?: "\u5426")
        Analytics.onMiStatPutString(params, "time",
            time
        )
        Analytics.onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        Analytics.onMiStatPutInt(params, "face", Analytics.getInt("face"))
        Analytics.onMiStatPutString(params, "smallpano_voice", Analytics.getString(
            "smallpano_voice"))
        Analytics.onMiStatPutString(params, "smallpano_position", Analytics.getString(
            "smallpano_position"))
        Analytics.onMiStatPutString(params, "smallpano_mirror", Analytics.getString(
            "smallpano_mirror"))
        Analytics.onMiStatPutString(params, "smallpano_battery", Analytics.getString(
            "smallpano_battery"))
        Analytics.onMiStatPutString(params, "smallpano_way", Analytics.getString(
            "smallpano_way"))
        Analytics.onMiStatPutString(params, "party_style",Analytics.getString(
            "party_style"))
        Analytics.onMiStatPutString(params, "party_style_filter_degree",Analytics.getString(
            "party_style_filter_degree"))
        Analytics.onMiStatPutInt(params, "buff", Analytics.getInt(
                "buff"))
        // The same event name is passed for both of the first two arguments.
        Analytics.onMiStatTrackEvent("smallpano", "smallpano", params)
    }
}
