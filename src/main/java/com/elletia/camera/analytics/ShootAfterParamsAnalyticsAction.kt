/*
 * Reads capture metadata from EXIF tags after a shot and passes it to analytics. Camera id and
 * shoot type go through AnalyticsHelper. Face gender counts, a single face age, an owner-based
 * fr_on flag and the face count go straight to Analytics. Each missing or unparsable value maps to
 * a fixed default instead of failing.
 */
package com.elletia.camera.analytics

import com.elletia.lib.exif.ExifInterface

/**
 * Shoot after params analytics action.
 */
class ShootAfterParamsAnalyticsAction internal constructor(private val exifInterface: ExifInterface) : () -> Unit {
    override fun invoke() {
        AnalyticsHelper.putSensorStatus(exifInterface.getTagIntValue(ExifInterface.TAG_MT_CAMERA_ID))

        AnalyticsHelper.putShootMode(exifInterface.getTagIntValue(ExifInterface.TAG_MT_TYPE))

        // EXIF string values may be padded with NUL characters
        val gender = exifInterface.getTagStringValue(ExifInterface.TAG_MT_GENDER)?.trim('\u0000')
        if (gender == null) {
            Analytics.putAnalyzeInt("male", 0)
            Analytics.putAnalyzeInt("female", 0)
        } else {
            // The comma-separated gender list is passed to getNumberCount with code "0" for male
            // and "1" for female.
            val split = gender.split(",")
            Analytics.putAnalyzeInt("male", AnalyticsUtils.getNumberCount(split, "0"))
            Analytics.putAnalyzeInt("female", AnalyticsUtils.getNumberCount(split, "1"))
        }

        val ages = exifInterface.getTagStringValue(ExifInterface.TAG_MT_FACES_AGE)?.trim('\u0000')
        if (ages == null) {
            Analytics.putAnalyzeInt("age", -1)
        } else {
            val split = ages.split(",")
            // Age is reported only when there is one entry. Several comma-separated ages, or a
            // value that does not parse as an integer, record -1.
            if (split.size > 1) {
                Analytics.putAnalyzeInt("age", -1)
            } else {
                try {
                    Analytics.putAnalyzeInt("age", split[0].toInt())
                } catch (e: Exception) {
                    Analytics.putAnalyzeInt("age", -1)
                }

            }
        }

        // Elvis binds tighter than >=, so a missing or non-integer owner becomes -1 and sets fr_on
        // off. An owner of 0 or more sets it on.
        if (exifInterface.getTagStringValue(ExifInterface.TAG_MT_OWNER)?.trim('\u0000')?.toIntOrNull() ?: -1 >= 0) {
            Analytics.putAnalyzeString("fr_on", "开")
        } else {
            Analytics.putAnalyzeString("fr_on", "关")
        }

        // A missing face tag records 0.
        Analytics.putAnalyzeInt("face", exifInterface.getTagIntValue(ExifInterface.TAG_MT_FACE) ?: 0)
    }
}
