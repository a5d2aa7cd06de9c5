/*
 * Wraps a nullable MCaptureRequest.Builder and a capture callback into one request value that can
 * be logged, compared and hashed. Request.Builder collects parameters, output surfaces and any
 * number of callbacks, then build() fans those callbacks into a single CaptureCallbackBroadcaster.
 * The Request keeps the same builder reference that Request.Builder wrote to, so both see later
 * changes. A null builder is tolerated throughout: writes are dropped and reads yield null.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.CaptureRequest
import android.view.Surface

import com.elletia.library.mcamera.callback.CaptureCallbackBroadcaster

import java.util.Arrays

/**
 * 拍照请求所带的参数，对 MCaptureRequest.Builder 进行封装
 *
 * @param captureRequestBuilder 拍照请求实体
 * @param captureCallback 拍照命令执行过程中的状态回调
 */
class Request(
        val captureRequestBuilder: MCaptureRequest.Builder?,
        val captureCallback: MCameraCaptureSession.CaptureCallback
) {

    /**
     * Dumps standard capture parameters, then vendor keys, one "name = value" line each, for
     * logging; with a null builder every value prints as "null".
     */
    override fun toString(): String {
        // This key's value is decoded from bytes as UTF-8 so it prints as text rather than as an
        // array identity.
        val magicSpell: String? = captureRequestBuilder?.get(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME)?.toString(Charsets.UTF_8)

        // trimMargin drops the blank first line and strips up to each "|", so the output starts
        // with one empty line; array values go through contentToString or Arrays.toString so their
        // elements are printed.
        return """
            |
            |-----------------------------------------------Android Parameters-----------------------------------------------------
            |${CaptureRequest.CONTROL_MODE.name} = ${captureRequestBuilder?.get(CaptureRequest.CONTROL_MODE)}
            |${CaptureRequest.CONTROL_AE_MODE.name} = ${captureRequestBuilder?.get(CaptureRequest.CONTROL_AE_MODE)}
            |${CaptureRequest.CONTROL_AF_MODE.name} = ${captureRequestBuilder?.get(CaptureRequest.CONTROL_AF_MODE)}
            |${CaptureRequest.CONTROL_AWB_MODE.name} = ${captureRequestBuilder?.get(CaptureRequest.CONTROL_AWB_MODE)}
            |${CaptureRequest.FLASH_MODE.name} = ${captureRequestBuilder?.get(CaptureRequest.FLASH_MODE)}
            |${CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER.name} = ${captureRequestBuilder?.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER)}
            |${CaptureRequest.CONTROL_AF_TRIGGER.name} = ${captureRequestBuilder?.get(CaptureRequest.CONTROL_AF_TRIGGER)}
            |${CaptureRequest.CONTROL_EFFECT_MODE.name} = ${captureRequestBuilder?.get(CaptureRequest.CONTROL_EFFECT_MODE)}
            |${CaptureRequest.CONTROL_ENABLE_ZSL.name} = ${captureRequestBuilder?.get(CaptureRequest.CONTROL_ENABLE_ZSL)}
            |${CaptureRequest.STATISTICS_FACE_DETECT_MODE.name} = ${captureRequestBuilder?.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE)}
            |${CaptureRequest.JPEG_QUALITY.name} = ${captureRequestBuilder?.get(CaptureRequest.JPEG_QUALITY)}
            |${CaptureRequest.JPEG_ORIENTATION.name} = ${captureRequestBuilder?.get(CaptureRequest.JPEG_ORIENTATION)}
            |${CaptureRequest.JPEG_GPS_LOCATION.name} = ${captureRequestBuilder?.get(CaptureRequest.JPEG_GPS_LOCATION)}
            |${CaptureRequest.JPEG_THUMBNAIL_SIZE.name} = ${captureRequestBuilder?.get(CaptureRequest.JPEG_THUMBNAIL_SIZE)}
            |${CaptureRequest.JPEG_THUMBNAIL_QUALITY.name} = ${captureRequestBuilder?.get(CaptureRequest.JPEG_THUMBNAIL_QUALITY)}
            |-----------------------------------------------Vendor Parameters------------------------------------------------------
            |${MCaptureRequest.MEITU_IMAGE_MIRROR.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_IMAGE_MIRROR)}
            |${MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA)}
            |${MCaptureRequest.MEITU_ALGO_DISABLE.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_ALGO_DISABLE)}
            |${MCaptureRequest.MEITU_FRONT_FLASH_STATE.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_FRONT_FLASH_STATE)}
            |${MCaptureRequest.MEITU_FRONT_FLASH_MODE.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_FRONT_FLASH_MODE)}
            |${MCaptureRequest.MEITU_FRONT_FLASH_SETTING.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_FRONT_FLASH_SETTING)}
            |${MCaptureRequest.MEITU_CAPTURE_MODE.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_CAPTURE_MODE)}
            |${MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME.name} = $magicSpell
            |${MCaptureRequest.MEITU_PARTY_SHOT_TIMES.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_PARTY_SHOT_TIMES)}
            |${MCaptureRequest.MEITU_PARTY_BRIGHT.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_PARTY_BRIGHT)?.contentToString()}
            |${MCaptureRequest.MEITU_FILTER_PARAMS.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_FILTER_PARAMS)?.contentToString()}
            |${MCaptureRequest.MEITU_SUPER_NIGHT_CAPTURE.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_SUPER_NIGHT_CAPTURE)}
            |${MCaptureRequest.MEITU_FD_SETTING.name} = ${Arrays.toString(captureRequestBuilder?.get(MCaptureRequest.MEITU_FD_SETTING))}
            |${MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE)}
            |${MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE.name} = ${captureRequestBuilder?.get(MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE)}
            """.trimMargin()
    }

    /**
     * Two requests are equal when both the builder and the callback compare equal, so the result
     * depends on how those types define equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Request) return false

        if (captureRequestBuilder != other.captureRequestBuilder) return false
        if (captureCallback != other.captureCallback) return false

        return true
    }

    /**
     * Kept consistent with equals by hashing the same two fields.
     */
    override fun hashCode(): Int {
        // A null builder counts as 0, so with a callback hash of 7 the result is 31 * 0 + 7 = 7.
        var result = captureRequestBuilder?.hashCode() ?: 0
        result = 31 * result + captureCallback.hashCode()
        return result
    }

    /**
     * Every setter here writes straight into the wrapped builder, so values set after build()
     * still show up in requests already built from it.
     */
    class Builder(private val captureRequestBuilder: MCaptureRequest.Builder?) {
        /**
         * A set, so adding the same callback twice registers it once; iteration keeps insertion
         * order.
         */
        private val captureCallbacks = mutableSetOf<MCameraCaptureSession.CaptureCallback>()

        fun addCaptureCallback(captureCallback: MCameraCaptureSession.CaptureCallback) {
            captureCallbacks.add(captureCallback)
        }

        /**
         * Returns this so calls can be chained; does nothing when the wrapped builder is null.
         */
        operator fun <T> set(key: CaptureRequest.Key<T>, value: T): Builder {
            captureRequestBuilder?.set(key, value)
            return this
        }

        /**
         * Returns null both when the key is unset and when there is no wrapped builder.
         */
        operator fun <T> get(key: CaptureRequest.Key<T>): T? {
            return captureRequestBuilder?.get(key)
        }

        /**
         * Silently ignored when the wrapped builder is null.
         */
        fun addTarget(target: Surface) {
            captureRequestBuilder?.addTarget(target)
        }

        fun build(): Request {
            // toList copies the callbacks, so callbacks added after this call reach only later
            // builds, not this Request.
            return Request(captureRequestBuilder, CaptureCallbackBroadcaster(captureCallbacks.toList()))
        }
    }
}
