/*
 * Reports details of a finished shot. track reads stored counts, age, the fr_on value and mode
 * values, and sends them as string Params to onTeemoEvent. It then sends them as typed entries in
 * a MiStatParams to onMiStatTrackEvent under "homepage". Shoot mode and camera status prefer the
 * stored "after_" values and fall back to the plain keys.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam.Param
import com.elletia.camera.analytics.Analytics.getInt
import com.elletia.camera.analytics.Analytics.getString
import com.elletia.camera.analytics.Analytics.onMiStatPutInt
import com.elletia.camera.analytics.Analytics.onMiStatPutLong
import com.elletia.camera.analytics.Analytics.onMiStatPutString
import com.elletia.camera.analytics.Analytics.onMiStatTrackEvent
import com.elletia.camera.analytics.Analytics.onTeemoEvent
import com.elletia.camera.analytics.AnalyticsHelper.getHourRange
import com.xiaomi.stat.MiStatParams

internal object ShootAfterEvent : () -> Unit {
    private fun track() {
        val time: String = getHourRange(AnalyticsUtils.hourOfDay)
        val paramTime = Param("time", time)
        val paramVerCode = Param("version_code", AnalyticsHelper.versionCode.toString())
        // Counts are turned into text for the Teemo send, so a male count of 2 is sent as "2". The
        // MiStat block keeps the Int.
        val paramMale = Param("male", getInt("male").toString())
        val paramFemale = Param("female", getInt("female").toString())
        // The elvis operator reads "shoot_mode" only when getString("after_shoot_mode") returns
        // null, so a non-null after_ value always wins.
        val paramShootMode = Param("shoot_mode", getString("after_shoot_mode")
            ?: getString("shoot_mode"))
        // This uses the same fallback rule as shoot mode: "camera_status" is read only when the
        // after_ key yields null.
        val paramCameraStatus = Param("camera_status", getString("after_camera_status")
            ?: getString("camera_status"))
        val paramAge = Param("age", getInt("age").toString())
        val paramFr = Param("fr_on", getString("fr_on"))
        val paramFace = Param("face", getInt("face").toString())
        onTeemoEvent(
            "shoot_after",
            paramMale,
            paramFemale,
            paramShootMode,
            paramCameraStatus,
            paramAge,
            paramFr,
            paramFace,
            paramTime,
            paramVerCode
        )

        val params = MiStatParams()
        onMiStatPutInt(params, "male", getInt("male"))
        onMiStatPutInt(params, "female", getInt("female"))
        // The fallback is repeated here with fresh reads rather than reusing the value chosen for
        // the Teemo Param above.
        onMiStatPutString(
            params,
            "shoot_mode",
            getString("after_shoot_mode") ?: getString("shoot_mode")
        )
        onMiStatPutString(
            params,
            "camera_status",
            getString("after_camera_status") ?: getString("camera_status")
        )
        onMiStatPutInt(params, "age", getInt("age"))
        onMiStatPutString(params, "fr_on", getString("fr_on"))
        onMiStatPutInt(params, "face", getInt("face"))
        onMiStatPutString(params, "time", time)
        onMiStatPutLong(params, "version_code", AnalyticsHelper.versionCode)
        onMiStatTrackEvent("homepage", "shoot_after", params)
    }

    override fun invoke() {
        track()
    }
}
