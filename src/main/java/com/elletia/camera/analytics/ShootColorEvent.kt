/*
 * Builds one "shoot_color" analytics event that describes the color and exposure state of a
 * capture, and sends it twice: first as a Teemo event made of string EventParam.Param values, then
 * as a MiStat event with typed puts. Each pass reads every value from Analytics by key again
 * instead of reusing the first read. So when a field is added or changed, both blocks must list
 * the same keys and apply the same gating. The front-camera flag and the sensor string decide
 * whether real readings or fixed placeholders are sent. The object is a no-argument function, so
 * callers just invoke it.
 */
package com.elletia.camera.analytics

import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.xiaomi.stat.MiStatParams

/**
 * Implementing () -> Unit lets the object be passed wherever a plain callback is expected, and run
 * as ShootColorEvent().
 */
internal object ShootColorEvent : () -> Unit {

    override fun invoke() {
        // The post-capture status wins when present; only a null from the after_camera_status
        // lookup falls back to camera_status.
        val cameraStatusParam = EventParam.Param(
            "camera_status",
            Analytics.getString("after_camera_status") ?: Analytics.getString("camera_status")
        )
        val sensorParam = EventParam.Param("sensor", Analytics.getString("sensor"))
        val flashFlagParam = EventParam.Param("flash_flag", Analytics.getString("flash_flag"))

        // Face and scene AWB values are only reported for the front camera; otherwise placeholders are sent
        val ccmUnitModeParam = if (AnalyticsHelper.isFrontCamera) {
            // Every Teemo value here is a string, so numeric readings go through toString(): a
            // Double such as 5000 is sent as "5000.0", and an Int such as 3 as "3".
            EventParam.Param("ccm_unit_mode", Analytics.getInt("ccm_unit_mode").toString())
        } else {
            // Numeric fields use "-1" as the rear-camera placeholder, while string-valued fields
            // such as face_awb_flag use the literal "无" instead.
            EventParam.Param("ccm_unit_mode", "-1")
        }

        // Color temperature is sent for both cameras, unlike the face and scene AWB values around
        // it.
        val colorTempValueParam = EventParam.Param("color_temp_value", Analytics.getDouble("color_temp_value").toString())

        val faceAwbFlagParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("face_awb_flag", Analytics.getString("face_awb_flag"))
        } else {
            EventParam.Param("face_awb_flag", "无")
        }

        val awbFaceWeightParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("awb_face_weight", Analytics.getDouble("awb_face_weight").toString())
        } else {
            EventParam.Param("awb_face_weight", "-1")
        }

        val awbFaceColorTempParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("awb_face_color_temp", Analytics.getDouble("awb_face_color_temp").toString())
        } else {
            EventParam.Param("awb_face_color_temp", "-1")
        }

        // awb_face_size is not gated on isFrontCamera, so the real reading is sent for rear shots
        // too; the MiStat block does the same.
        val awbFaceSizeParam = EventParam.Param("awb_face_size", Analytics.getDouble("awb_face_size").toString())

        val awbFaceBackgroundCctDiffParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param(
                "awb_face_background_cct_diff",
                Analytics.getDouble("awb_face_background_cct_diff").toString()
            )
        } else {
            EventParam.Param("awb_face_background_cct_diff", "-1")
        }

        val awbSaBlueSkyParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("awb_sa_blue_sky", Analytics.getString("awb_sa_blue_sky"))
        } else {
            EventParam.Param("awb_sa_blue_sky", "无")
        }

        val awbSaBlueSkyWeightParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("awb_sa_blue_sky_weight", Analytics.getDouble("awb_sa_blue_sky_weight").toString())
        } else {
            EventParam.Param("awb_sa_blue_sky_weight", "-1")
        }

        val awbSaGreenParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("awb_sa_green", Analytics.getString("awb_sa_green"))
        } else {
            EventParam.Param("awb_sa_green", "无")
        }

        val awbSaGreenWeightParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("awb_sa_green_weight", Analytics.getDouble("awb_sa_green_weight").toString())
        } else {
            EventParam.Param("awb_sa_green_weight", "-1")
        }

        val awbSaNightParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("awb_sa_night", Analytics.getString("awb_sa_night"))
        } else {
            EventParam.Param("awb_sa_night", "无")
        }

        val awbSaNightWeightParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("awb_sa_night_weight", Analytics.getDouble("awb_sa_night_weight").toString())
        } else {
            EventParam.Param("awb_sa_night_weight", "-1")
        }

        val awbLockFlagParam = if (AnalyticsHelper.isFrontCamera) {
            EventParam.Param("awb_lock_flag", Analytics.getString("awb_lock_flag"))
        } else {
            EventParam.Param("awb_lock_flag", "无")
        }

        // Lux, ADRC gain, exposure index, ISO and exposure time are reported for every shot,
        // whichever camera took it.
        val luxIndexParam = EventParam.Param("lux_index", Analytics.getDouble("lux_index").toString())
        val adrcGainParam = EventParam.Param("adrc_gain", Analytics.getDouble("adrc_gain").toString())
        val expIndexParam = EventParam.Param("exp_index", Analytics.getDouble("exp_index").toString())
        val isoParam = EventParam.Param("iso", Analytics.getInt("iso").toString())
        val expTimeParam = EventParam.Param("exp_time", Analytics.getDouble("exp_time").toString())

        // final_position carries a real value only when the sensor string equals "586"; any other
        // value, including null, gives "-1".
        val finalPositionParam = if (Analytics.getString("sensor") == "586") {
            EventParam.Param("final_position", Analytics.getInt("final_position").toString())
        } else {
            EventParam.Param("final_position", "-1")
        }
        // A null after_shoot_mode falls back to the literal "超级夜景"; this event never reads the
        // plain shoot_mode key that ShootHdrEvent checks.
        val shootModeParam = EventParam.Param("shoot_mode", Analytics.getString("after_shoot_mode") ?: "超级夜景")
        // The Teemo event is sent before any MiStat work starts, with its parameters in the order
        // they were built above.
        Analytics.onTeemoEvent(
            "shoot_color",
            cameraStatusParam,
            sensorParam,
            flashFlagParam,
            ccmUnitModeParam,
            colorTempValueParam,
            faceAwbFlagParam,
            awbFaceWeightParam,
            awbFaceColorTempParam,
            awbFaceSizeParam,
            awbFaceBackgroundCctDiffParam,
            awbSaBlueSkyParam,
            awbSaBlueSkyWeightParam,
            awbSaGreenParam,
            awbSaGreenWeightParam,
            awbSaNightParam,
            awbSaNightWeightParam,
            awbLockFlagParam,
            luxIndexParam,
            adrcGainParam,
            expIndexParam,
            isoParam,
            expTimeParam,
            finalPositionParam,
            shootModeParam
        )

        // The MiStat pass uses typed puts, so numbers go in as Int or Double rather than strings,
        // and rear-camera placeholders become -1 and -1.0.
        val params =  MiStatParams()
        Analytics.onMiStatPutString(params, "camera_status", Analytics.getString("after_camera_status") ?: Analytics.getString(
            "camera_status"))
        Analytics.onMiStatPutString(params, "sensor", Analytics.getString("sensor"))
        Analytics.onMiStatPutString(params, "flash_flag", Analytics.getString("flash_flag"))
        Analytics.onMiStatPutDouble(params, "color_temp_value", Analytics.getDouble("color_temp_value"))
        Analytics.onMiStatPutDouble(params, "awb_face_size", Analytics.getDouble("awb_face_size"))
        Analytics.onMiStatPutDouble(params, "lux_index", Analytics.getDouble("lux_index"))
        Analytics.onMiStatPutDouble(params, "adrc_gain", Analytics.getDouble("adrc_gain"))
        Analytics.onMiStatPutDouble(params, "exp_index", Analytics.getDouble("exp_index"))
        Analytics.onMiStatPutInt(params, "iso", Analytics.getInt("iso"))
        Analytics.onMiStatPutDouble(params, "exp_time", Analytics.getDouble("exp_time"))
        // This is the same front-camera split as the Teemo params, and both branches set the same
        // twelve keys, so the event carries the full key set either way.
        if (AnalyticsHelper.isFrontCamera) {
            Analytics.onMiStatPutInt(params, "ccm_unit_mode", Analytics.getInt("ccm_unit_mode"))
            Analytics.onMiStatPutString(params, "face_awb_flag", Analytics.getString("face_awb_flag"))
            Analytics.onMiStatPutDouble(params, "awb_face_weight", Analytics.getDouble("awb_face_weight"))
            Analytics.onMiStatPutDouble(params, "awb_face_color_temp", Analytics.getDouble("awb_face_color_temp"))
            Analytics.onMiStatPutDouble(params, "awb_face_background_cct_diff", Analytics.getDouble("awb_face_background_cct_diff"))
            Analytics.onMiStatPutString(params, "awb_sa_blue_sky", Analytics.getString("awb_sa_blue_sky"))
            Analytics.onMiStatPutDouble(params, "awb_sa_blue_sky_weight", Analytics.getDouble("awb_sa_blue_sky_weight"))
            Analytics.onMiStatPutString(params, "awb_sa_green", Analytics.getString("awb_sa_green"))
            Analytics.onMiStatPutDouble(params, "awb_sa_green_weight", Analytics.getDouble("awb_sa_green_weight"))
            Analytics.onMiStatPutString(params, "awb_sa_night", Analytics.getString("awb_sa_night"))
            Analytics.onMiStatPutDouble(params, "awb_sa_night_weight", Analytics.getDouble("awb_sa_night_weight"))
            Analytics.onMiStatPutString(params, "awb_lock_flag", Analytics.getString("awb_lock_flag"))
        } else {
            Analytics.onMiStatPutInt(params, "ccm_unit_mode", -1)
            Analytics.onMiStatPutString(params, "face_awb_flag", "无")
            Analytics.onMiStatPutDouble(params, "awb_face_weight", -1.0)
            Analytics.onMiStatPutDouble(params, "awb_face_color_temp", -1.0)
            Analytics.onMiStatPutDouble(params, "awb_face_background_cct_diff", -1.0)
            Analytics.onMiStatPutString(params, "awb_sa_blue_sky", "无")
            Analytics.onMiStatPutDouble(params, "awb_sa_blue_sky_weight", -1.0)
            Analytics.onMiStatPutString(params, "awb_sa_green", "无")
            Analytics.onMiStatPutDouble(params, "awb_sa_green_weight", -1.0)
            Analytics.onMiStatPutString(params, "awb_sa_night", "无")
            Analytics.onMiStatPutDouble(params, "awb_sa_night_weight", -1.0)
            Analytics.onMiStatPutString(params, "awb_lock_flag", "无")
        }
        // sensor is read again here and compared the same way as for the Teemo parameter.
        if (Analytics.getString("sensor") == "586") {
            Analytics.onMiStatPutInt(params, "final_position", Analytics.getInt("final_position"))
        } else {
            Analytics.onMiStatPutInt(params, "final_position", -1)
        }
        Analytics.onMiStatPutString(params, "shoot_mode", Analytics.getString("after_shoot_mode") ?: "超级夜景")
        // This uses the two-argument form with no category, unlike the other events in this
        // package, which pass one such as "homepage".
        Analytics.onMiStatTrackEvent("shoot_color", params)
    }
}
