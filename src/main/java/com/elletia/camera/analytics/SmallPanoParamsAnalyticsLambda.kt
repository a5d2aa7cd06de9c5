package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * Sends the same smallpano event to two sinks, Teemo and MiStat, built from the same values read
 * out of Analytics.
 */
internal object SmallPanoParamsAnalyticsLambda : () -> Unit {
    override fun invoke() {
        // Computed once and shared, so both reports carry the same hour range even if the hour
        // rolls over between them.
        val time = AnalyticsHelper.getHourRange(AnalyticsUtils.hourOfDay)
        val param = EventParam.Param(
                "time",
                time
        )
        // The version code goes to Teemo as text and to MiStat as a long.
        val param_versionCode = EventParam.Param("version_code", AnalyticsHelper.versionCode.toString())

        // Teemo params hold text, so int values are converted with toString. The MiStat calls
        // below put them as ints.
        val param1 = EventParam.Param("smallpano_width", Analytics.getInt(
                "smallpano_width").toString())
        // A fixed fallback is used when nothing is stored, and the MiStat call uses the same
        // fallback so the sinks agree. The other string params pass getString's result through as
        // is.
        val param2 = EventParam.Param("smallpano_advance_end", Analytics.getString(
                "smallpano_advance_end") ?: "\u5426")
        val param3 = EventParam.Param("face", Analytics.getInt(
                "face").toString())
        val param4 = EventParam.Param("smallpano_voice", Analytics.getString(
                "smallpano_voice"))
        val param5 = EventParam.Param("smallpano_position", Analytics.getString(
            "smallpano_position"))
        val param6 = EventParam.Param("smallpano_mirror", Analytics.getString(
            "smallpano_mirror"))
        val param7 = EventParam.Param("smallpano_battery", Analytics.getString(
            "smallpano_battery"))
        val param8 = EventParam.Param("smallpano_way", Analytics.getString(
            "smallpano_way"))
        val param9 = EventParam.Param("party_style", Analytics.getString(
            "party_style"))
        val param10 = EventParam.Param("party_style_filter_degree", Analytics.getString(
            "party_style_filter_degree"))

        val param11 = EventParam.Param("buff", Analytics.getInt(
                "buff").toString())

        //Teemo上报

        Analytics.onTeemoEvent(
                "smallpano",
                param1, param2, param3, param, param_versionCode,
                param4, param5,param6,param7,param8,param9,param10,param11
        )

        //xiaomi_stat上报
        val params = MiStatParams()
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
        Analytics.onMiStatTrackEvent("smallpano", "smallpano", params)
    }
}
