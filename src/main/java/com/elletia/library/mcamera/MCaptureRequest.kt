/*
 * Wraps a camera2 CaptureRequest and its Builder so that every get and set on a metadata key first
 * passes MetadataSupportHelper.isSupport, and declares the custom vendor keys callers pass to
 * them. Values flow from Builder.set into the platform builder, and build() freezes them into a
 * CaptureRequest held by the new wrapper. The multishot JPEG date key is the exception: it never
 * reaches the platform builder but is stored in a field on the Builder. build() hands that field
 * to the wrapper's constructor, and both get methods answer that key from the field.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.CaptureRequest
import android.view.Surface

import com.elletia.library.mcamera.util.MetadataSupportHelper
import com.elletia.library.util.DeviceModel
import com.elletia.library.util.Logger

/**
 * captureRequest holds every value except the multishot JPEG date, which lives only in
 * multiShotJpegDate and stays null unless the builder set it before build().
 */
class MCaptureRequest internal constructor(internal val captureRequest: CaptureRequest, private var multiShotJpegDate: Long? = null) {
    /**
     * Each vendor key is made from a tag name and a value class; the class decides how camera2
     * converts the value, so it has to agree with the tag's type on the device.
     */
    companion object {
        val QCAMERA_SHARPNESS_CONTROL: CaptureRequest.Key<Int> =
            CaptureRequest.Key("org.codeaurora.qcamera3.sharpness.strength", Int::class.java)

        val QCAMERA_SATURATION: CaptureRequest.Key<Int> =
            CaptureRequest.Key("org.codeaurora.qcamera3.saturation.use_saturation", Int::class.java)

        val QCAMERA_EXPOSURE_METERING: CaptureRequest.Key<Int> =
            CaptureRequest.Key("org.codeaurora.qcamera3.exposure_metering.exposure_metering_mode", Int::class.java)

        val QCAMERA_SELECT_PRIORITY: CaptureRequest.Key<Int> =
            CaptureRequest.Key("org.codeaurora.qcamera3.iso_exp_priority.select_priority", Int::class.java)

        val QCAMERA_ISO_EXP: CaptureRequest.Key<Long> =
            CaptureRequest.Key("org.codeaurora.qcamera3.iso_exp_priority.use_iso_exp_priority", Long::class.java)

        val QCAMERA_INSTANT_AEC_MODE: CaptureRequest.Key<Int> =
            CaptureRequest.Key("org.codeaurora.qcamera3.instant_aec.instant_aec_mode", Int::class.java)

        val QCAMERA_AE_BRACKET_MODE: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("org.codeaurora.qcamera3.ae_bracket.mode", Byte::class.java)

        val MEITU_ASSERT_SYSTEM_CAMERA: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.sys_cam_flag", Byte::class.java)

        val MEITU_CAPTURE_MODE: CaptureRequest.Key<Int> =
            CaptureRequest.Key("vendor.meitu.capture_mode", Int::class.java)

        val MEITU_BODY_BEAUTY_PARAMS: CaptureRequest.Key<ByteArray> =
            CaptureRequest.Key("vendor.meitu.body_beauty", ByteArray::class.java)

        val MEITU_FACE_BEAUTY_PARAMS: CaptureRequest.Key<ByteArray> =
            CaptureRequest.Key("vendor.meitu.face_beauty", ByteArray::class.java)

        val MEITU_BODY_POSE_PARAMS: CaptureRequest.Key<FloatArray> =
            CaptureRequest.Key("vendor.meitu.bodypose", FloatArray::class.java)

        val MEITU_FILTER_PARAMS: CaptureRequest.Key<IntArray> =
            CaptureRequest.Key("vendor.meitu.filter", IntArray::class.java)

        val MEITU_PORTRAIT_PARAMS: CaptureRequest.Key<ByteArray> =
            CaptureRequest.Key("vendor.meitu.portrait", ByteArray::class.java)

        val MEITU_PORTRAIT_BLUR_ALPHA: CaptureRequest.Key<Int> =
            CaptureRequest.Key("vendor.meitu.portrait.blurAlpha", Int::class.java)

        val MEITU_ALGO_SETTING_PARAMS: CaptureRequest.Key<ByteArray> =
            CaptureRequest.Key("vendor.meitu.algo_setting", ByteArray::class.java)

        val MEITU_IMAGE_MIRROR: CaptureRequest.Key<Int> =
            CaptureRequest.Key("vendor.meitu.image_mirror", Int::class.java)

        val MEITU_LIGHT_DETECTION: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.fr_req_light_detection", Byte::class.java)

        // feature: set algo sdk on/off
        val MEITU_ALGO_DISABLE: CaptureRequest.Key<Boolean> =
            CaptureRequest.Key("vendor.meitu.algo_disable", Boolean::class.java)

        // feature: enable or disable continue shot
        val MEITU_CONTINUE_SHOT_ENABLE: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.continute_shot_enable", Byte::class.java)

        val MEITU_MULTI_SHOT_ACTIVE: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.multishot_active", Byte::class.java)

        val MEITU_MULTI_SHOT_JPEG_NAME: CaptureRequest.Key<ByteArray> =
            CaptureRequest.Key("vendor.meitu.multishot_jpg_path", ByteArray::class.java)

        // kept on the wrapper instead of the platform request
        val MEITU_MULTI_SHOT_JPEG_DATE: CaptureRequest.Key<Long> =
            CaptureRequest.Key("vendor.meitu.multishot_jpg_date", Long::class.java)

        // feature: enable or diable tuning mode for camera
        val MEITU_TUNING_MODE_ENABLE: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.tuning_mode", Byte::class.java)

        // feature: set face detection state
        val MEITU_FD_SETTING: CaptureRequest.Key<ByteArray> =
            CaptureRequest.Key("vendor.meitu.fd_setting", ByteArray::class.java)

        // feature: set party shot state
        val MEITU_PARTY_SHOT_TIMES: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.party_shot_times", Byte::class.java)

        // feature: start super night capture shot.
        val MEITU_SUPER_NIGHT_CAPTURE: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.super_night_capture", Byte::class.java)

        // feature: super night capture mode result.
        val MEITU_SUPER_NIGHT_RESULT_STATUS: CaptureRequest.Key<IntArray> =
            CaptureRequest.Key("vendor.meitu.super_hdr_result", IntArray::class.java)

        // feature: start close eye detect
        val MEITU_EYE_CLOSE_ENABLE: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.close_eye", Byte::class.java)

        // frame number of close eye capture
        val MEITU_EYE_CLOSE_FRAME_NUM: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.close_eye_frame_num", Byte::class.java)

        // feature: party shot brightness
        val MEITU_PARTY_BRIGHT: CaptureRequest.Key<ByteArray> =
            CaptureRequest.Key("vendor.meitu.party_bright", ByteArray::class.java)

        // front flash feature: front flash state
        val MEITU_FRONT_FLASH_STATE: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.front_flash_state", Byte::class.java)

        val MEITU_FRONT_FLASH_MODE: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.front_flash_mode", Byte::class.java)

        val MEITU_FRONT_FLASH_SETTING: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.front_flash_setting", Byte::class.java)

        val MEITU_CPU_PERF: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.cpu_perf", Byte::class.java)

        val MEITU_FRONT_AWB_RESET: CaptureRequest.Key<Byte> =
            CaptureRequest.Key("vendor.meitu.front_mtawb_reset", Byte::class.java)
    }
    /**
     * Wraps a platform builder created elsewhere; multiShotJpegDate shadows the one key that is
     * kept off that builder.
     */
    class Builder internal constructor(private val builder: CaptureRequest.Builder) {
        private var multiShotJpegDate: Long? = null
        fun addTarget(outputTarget: Surface) {
            Logger.d("MCaptureRequest.Builder", "addTarget($outputTarget)")
            builder.addTarget(outputTarget)
        }

        /**
         * The support check comes first, so a rejected key and value pair is dropped silently,
         * leaving only the opening debug log.
         */
        operator fun <T> set(key: CaptureRequest.Key<T>, value: T) {
            Logger.d("MCaptureRequest.Builder", "will set(${key.name}, $value) model(${DeviceModel.currentModel()})")

            if (!MetadataSupportHelper.isSupport(key, value)) {
                return
            }

            if (key == MEITU_MULTI_SHOT_JPEG_DATE) {
                // Kept here instead of on the platform builder; build() passes it to the wrapper
                // constructor, which is the only way it reaches the built request.
                multiShotJpegDate = value as Long
            } else {
                // The current value is read first and the write is skipped when it is equal. For
                // array-typed keys, != compares references, so a new array with the same contents
                // is still written.
                if (builder.get(key) != value) {
                    Logger.d("MCaptureRequest.Builder", "set(${key.name}, $value)")
                    builder.set(key, value)
                }
            }
        }

        /**
         * Returns null both when the key is rejected and when it has no value, so callers cannot
         * tell the two apart. The cast to T? is unchecked, so a wrong stored type only fails where
         * the caller uses the result.
         */
        @Suppress("UNCHECKED_CAST")
        operator fun <T> get(key: CaptureRequest.Key<T>): T? {
            if (!MetadataSupportHelper.isSupport(key)) {
                return null
            }
            val result: Any? = if (key == MEITU_MULTI_SHOT_JPEG_DATE) {
                multiShotJpegDate
            } else {
                builder.get(key)
            }
            Logger.d("MCaptureRequest.Builder", "get(${key.name}) returns value = $result")
            return result as T?
        }

        /**
         * The tag is carried onto the built request and is what the wrapper's tag property reads
         * back.
         */
        fun setTag(tag: Any) {
            Logger.d("MCaptureRequest.Builder", "setTag($tag)")
            builder.setTag(tag)
        }

        /**
         * Each call builds a fresh platform request from the builder's current state and passes
         * the date along with it. Later set calls therefore do not change wrappers that were
         * already built.
         */
        fun build(): MCaptureRequest {
            Logger.d("MCaptureRequest.Builder", "build() called")
            return MCaptureRequest(builder.build(), multiShotJpegDate)
        }
    }

    /**
     * Same lookup as the builder's get, but it reads from the built request. For example, after
     * set on the date key with 5L and then build(), this returns 5L, while captureRequest itself
     * has no entry for that key.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: CaptureRequest.Key<T>): T? {
        if (!MetadataSupportHelper.isSupport(key)) {
            return null
        }
        val result: Any? = if (key == MEITU_MULTI_SHOT_JPEG_DATE) {
            multiShotJpegDate
        } else {
            captureRequest.get(key)
        }
        Logger.d("MCaptureRequest", "get(${key.name}) returns value = $result")
        return result as T?
    }

    /**
     * Read straight from the built request, so it is whatever setTag last stored before build(),
     * or null if setTag was never called.
     */
    val tag: Any?
        get() = captureRequest.tag

    /**
     * Equality and hash both come from the wrapped platform request. The other object must be a
     * wrapper, and its wrapped request is compared.
     */
    override fun equals(other: Any?): Boolean {
        return other is MCaptureRequest && captureRequest == other.captureRequest
    }

    /**
     * Delegates to the wrapped request to match equals, so hash-based collections treat two
     * wrappers around the same request as one entry; the date field takes no part in either.
     */
    override fun hashCode(): Int {
        return captureRequest.hashCode()
    }

}
