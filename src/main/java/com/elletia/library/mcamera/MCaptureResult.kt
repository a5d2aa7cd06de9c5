/*
 * Declares a camera result abstraction and a set of typed keys for vendor metadata tags. Each key
 * pairs a tag name string with the class its value is read as, so get returns that type or null.
 * Callers read values through the indexing operator. The setters let outside code supply a
 * multi-shot JPEG name and date, which the implementation in this package returns for the matching
 * keys instead of the camera's own values.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.CaptureResult

interface MCaptureResult {

    companion object {
        /**
         * Keys are created once in the companion and shared. The type argument decides what get
         * hands back, here an Int.
         */
        val QCAMERA_CCT_CONTROL: CaptureResult.Key<Int> =
            CaptureResult.Key("org.quic.camera2.statsconfigs.AWBFrameControlCCT", Int::class.java)

        /**
         * Face information arrives as an opaque byte array, and these declarations impose no
         * layout on it.
         */
        val MEITU_STATISTICS_FACES: CaptureResult.Key<ByteArray> =
            CaptureResult.Key("vendor.meitu.face_info", ByteArray::class.java)
        val MEITU_FR_GLASS_FRFLAG: CaptureResult.Key<IntArray> =
            CaptureResult.Key("vendor.meitu.fr_ret_glass_frflag", IntArray::class.java)
        val MEITU_FR_ROTATE: CaptureResult.Key<FloatArray> =
            CaptureResult.Key("vendor.meitu.fr_ret_rotate", FloatArray::class.java)

        val MEITU_LIGHT_BV: CaptureResult.Key<Float> =
            CaptureResult.Key("vendor.meitu.fr_ret_light_bv", Float::class.java)

        val MEITU_FR_ATTRIBUTE: CaptureResult.Key<Float> =
            CaptureResult.Key("vendor.meitu.fr_ret_attribute", Float::class.java)
        val MEITU_FR_GENDER_AGE: CaptureResult.Key<ByteArray> =
            CaptureResult.Key("vendor.meitu.fr_ret_gender_age", ByteArray::class.java)
        val MEITU_FR_CAP_INFO: CaptureResult.Key<FloatArray> =
            CaptureResult.Key("vendor.meitu.fr_ret_cap_info", FloatArray::class.java)
        val MEITU_HDR_DETECTED_ENABLE: CaptureResult.Key<Boolean> =
            CaptureResult.Key("vendor.meitu.predetect_enable", Boolean::class.java)
        val MEITU_MULTI_QUEUE_COUNT: CaptureResult.Key<Int> =
            CaptureResult.Key("vendor.meitu.multishot_queued_cnt", Int::class.java)
        /**
         * MCaptureResultImpl answers this key and the date key below from values stored through
         * the setters, not from the camera result.
         */
        val MEITU_MULTI_SHOT_JPEG_NAME: CaptureResult.Key<String> =
            CaptureResult.Key("vendor.meitu.multishot_jpg_path", String::class.java)
        val MEITU_MULTI_SHOT_JPEG_DATE: CaptureResult.Key<Long> =
            CaptureResult.Key("vendor.meitu.multishot_jpg_date", Long::class.java)
        val MEITU_FRAME_EXPINDEX: CaptureResult.Key<Float> =
            CaptureResult.Key("vendor.meitu.frame_expindex", Float::class.java)
        val AEC_SAT_LUXINDEX: CaptureResult.Key<Float> =
            CaptureResult.Key("com.qti.chi.statsaec.AecLux", Float::class.java)

        val MEITU_NIGHTSHOT_ISO_VALUE: CaptureResult.Key<Int> =
            CaptureResult.Key("vendor.meitu.frame_iso", Int::class.java)
        val MEITU_PREVIEW_ADRC_GAIN: CaptureResult.Key<Float> =
            CaptureResult.Key("vendor.meitu.preview_adrc_gain", Float::class.java)
        val MEITU_CLOSE_EYE_FACE_INFO: CaptureResult.Key<ByteArray> =
            CaptureResult.Key("vendor.meitu.close_eye_face_info", ByteArray::class.java)
        val MEITU_PORTRAIT_RTB_STATUS: CaptureResult.Key<Int> =
            CaptureResult.Key("vendor.meitu.rtbstatus", Int::class.java)
        val MEITU_FRONT_MTAWB_STATE: CaptureResult.Key<Byte> =
            CaptureResult.Key("vendor.meitu.front_mtawb_state", Byte::class.java)
        val MEITU_CURRENT_LUT_WEIGHT: CaptureResult.Key<FloatArray> =
            CaptureResult.Key("vendor.meitu.current_lut_weight", FloatArray::class.java)


        val MEITU_FACE_POINT_ANGLE: CaptureResult.Key<FloatArray> =
            CaptureResult.Key("vendor.meitu.face_attitude", FloatArray::class.java)
    }

    /**
     * The request that produced this result, exposed as the library's wrapper type rather than the
     * platform one.
     */
    val request: MCaptureRequest

    val frameNumber: Long

    /**
     * Returns null instead of throwing when a value is unavailable, and an implementation may also
     * refuse some keys outright.
     */
    operator fun <T> get(key: CaptureResult.Key<T>): T?

    fun setMultiShotJpegName(multiShotJpegName: String?)

    /**
     * Passing null clears a stored date, so later reads of the date key yield null.
     */
    fun setMultiShotJpegDate(multiShotJpegDate: Long?)
}
