/*
 * Copies metadata from one captured photo, read through the given ExifInterface, into Analytics
 * fields each time the action is invoked as a no-argument function. Each tag is read and passed
 * straight to a put call in a fixed order, and nothing is kept between calls. Missing numeric tags
 * are recorded as -1 or -1.0, while missing yes/no tags follow the branch rules noted below.
 */
package com.elletia.camera.analytics

import com.elletia.lib.exif.ExifInterface

internal class AwbParamsAnalyticsAction(private val exifInterface: ExifInterface) : Function0<Unit> {
    override fun invoke() {
        // Camera id and shoot type go to AnalyticsHelper exactly as read, possibly null; unlike
        // the fields below, they get no -1 default here.
        AnalyticsHelper.putSensorStatus(exifInterface.getTagIntValue(ExifInterface.TAG_MT_CAMERA_ID))
        AnalyticsHelper.putShootMode(exifInterface.getTagIntValue(ExifInterface.TAG_MT_TYPE))
        when {
            // The flash counts as on only when TAG_FLASH reads exactly 9 or 25, so any other value
            // or a missing tag records "否".
            exifInterface.getTagIntValue(ExifInterface.TAG_FLASH)?.equals(9) == true || exifInterface.getTagIntValue(ExifInterface.TAG_FLASH)?.equals(25) == true -> {
                //闪光灯打开
                Analytics.putAnalyzeString("flash_flag", "是")
            }
            else -> Analytics.putAnalyzeString("flash_flag", "否")

        }
        // Rational tags are converted to Double as they stand, with no unit conversion, and a
        // missing tag falls back to -1 or -1.0.
        Analytics.putAnalyzeInt("ccm_unit_mode", exifInterface.getTagIntValue(ExifInterface.TAG_MT_CCM_MODE) ?: -1)
        Analytics.putAnalyzeDouble("color_temp_value", exifInterface.getTagRationalValue(ExifInterface.TAG_MT_AWB__COLOR_TEMP_VALUE)?.toDouble() ?: -1.0)
        // Only an explicit 0 records "否". A missing tag makes the safe call yield null, `== true`
        // then fails, and the else branch records "是". The same rule holds for the blue sky,
        // green, night and lock flags below.
        if (exifInterface.getTagIntValue(ExifInterface.TAG_MT_AWB_FACE_FLAG)?.equals(0) == true) {
            //false
            Analytics.putAnalyzeString("face_awb_flag", "否")
        } else {
            //true
            Analytics.putAnalyzeString("face_awb_flag", "是")
        }
        Analytics.putAnalyzeDouble("awb_face_weight", exifInterface.getTagRationalValue(ExifInterface.TAG_MT_AWB_FACE_WEIGHT)?.toDouble() ?: -1.0)
        Analytics.putAnalyzeDouble("awb_face_color_temp", exifInterface.getTagRationalValue(ExifInterface.TAG_MT_AWB_FACE_COLOR_TEMP)?.toDouble() ?: -1.0)
        Analytics.putAnalyzeDouble("awb_face_size", exifInterface.getTagRationalValue(ExifInterface.TAG_MT_AWB_FACE_SIZE)?.toDouble() ?: -1.0)
        Analytics.putAnalyzeDouble("awb_face_background_cct_diff", exifInterface.getTagRationalValue(ExifInterface.TAG_MT_AWB_FACE_BACKGROUND_CCT_DIFF)?.toDouble() ?: -1.0)
        if (exifInterface.getTagIntValue(ExifInterface.TAG_MT_AWB_SA_BLUE_SKY)?.equals(0) == true) {
            //false
            Analytics.putAnalyzeString("awb_sa_blue_sky", "否")
        } else {
            //true
            Analytics.putAnalyzeString("awb_sa_blue_sky", "是")

        }
        Analytics.putAnalyzeDouble(
            "awb_sa_blue_sky_weight",
            exifInterface.getTagRationalValue(ExifInterface.TAG_MT_AWB_SA_BLUE_SKY_WEIGHT)?.toDouble() ?: -1.0
        )
        if (exifInterface.getTagIntValue(ExifInterface.TAG_MT_AWB_SA_GREEN)?.equals(0) == true) {
            //false
            Analytics.putAnalyzeString("awb_sa_green", "否")
        } else {
            //true
            Analytics.putAnalyzeString("awb_sa_green", "是")
        }
        Analytics.putAnalyzeDouble("awb_sa_green_weight", exifInterface.getTagRationalValue(ExifInterface.TAG_MT_AWB_SA_GREEN_WEIGHT)?.toDouble() ?: -1.0)

        if (exifInterface.getTagIntValue(ExifInterface.TAG_MT_AWB_SA_NIGHT)?.equals(0) == true) {
            //false
            Analytics.putAnalyzeString("awb_sa_night", "否")
        } else {
            //true
            Analytics.putAnalyzeString("awb_sa_night", "是")

        }
        Analytics.putAnalyzeDouble("awb_sa_night_weight", exifInterface.getTagRationalValue(ExifInterface.TAG_MT_AWB_SA_NIGHT_WEIGHT)?.toDouble() ?: -1.0)

        // As with the other flags, a missing lock tag is recorded as "是", not "否".
        if (exifInterface.getTagIntValue(ExifInterface.TAG_MT_AWB_LOCK_FLAG)?.equals(0) == true) {
            //false
            Analytics.putAnalyzeString("awb_lock_flag", "否")
        } else {
            //true
            Analytics.putAnalyzeString("awb_lock_flag", "是")
        }
        Analytics.putAnalyzeDouble("lux_index", exifInterface.getTagRationalValue(ExifInterface.TAG_MT_LUX_EXPOSURE_INDEX_TRIGGER)?.toDouble() ?: -1.0)
        Analytics.putAnalyzeDouble("adrc_gain", exifInterface.getTagStringValue(ExifInterface.TAG_MT_ADRC)?.run { trim('\u0000').toDouble() } ?: -1.0)
        Analytics.putAnalyzeDouble("exp_index", exifInterface.getTagRationalValue(ExifInterface.TAG_MT_LUX_EXP_INDEX)?.toDouble() ?: -1.0)
        // Absent iso and final_position are recorded as -1 too. Exposure time below is converted
        // from seconds to ms, e.g. 1/50 s gives 20.0.
        Analytics.putAnalyzeInt("iso", exifInterface.getTagIntValue(ExifInterface.TAG_ISO_SPEED_RATINGS) ?: -1)
        //单位 ms
        exifInterface.getTagRationalValue(ExifInterface.TAG_EXPOSURE_TIME)?.let { Analytics.putAnalyzeDouble("exp_time", it.toDouble() * 1000) }
            ?: Analytics.putAnalyzeDouble("exp_time", -1.0)
        Analytics.putAnalyzeInt("final_position", exifInterface.getTagIntValue(ExifInterface.TAG_MT_AF_FINAL_POSITION) ?: -1)
    }
}
