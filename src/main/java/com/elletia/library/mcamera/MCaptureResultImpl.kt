/*
 * Wraps a platform CaptureResult so that every read passes a support check, and two multi-shot
 * JPEG keys are served from fields that callers set. The frame number and request are forwarded
 * from the wrapped result, and the request is wrapped anew on each read.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.CaptureResult

import com.elletia.library.mcamera.util.MetadataSupportHelper

open class MCaptureResultImpl(private val captureResult: CaptureResult) : MCaptureResult {

    /**
     * 自定义多帧合成jpeg路径
     */
    private var multiShotJpegName: String? = null

    fun getMultiShotJpegName() = multiShotJpegName
    override fun setMultiShotJpegName(multiShotJpegName: String?) {
        this.multiShotJpegName = multiShotJpegName
    }

    private var multiShotJpegDate: Long? = null

    fun getMultiShotJpegDate() = multiShotJpegDate
    override fun setMultiShotJpegDate(multiShotJpegDate: Long?) {
        this.multiShotJpegDate = multiShotJpegDate
    }

    // Multi-shot jpeg keys are answered from the locally stored values instead of the capture result.
    override operator fun <T> get(key: CaptureResult.Key<T>): T? {
        // Only keys the helper accepts are looked up. Any other key yields null without touching
        // the wrapped result, and that includes the two multi-shot keys.
        return if (MetadataSupportHelper.isSupport(key)) {
            when (key) {
                // when compares keys by equality. Until a setter runs, these keys return null even
                // if the camera published a value.
                MEITU_MULTI_SHOT_JPEG_NAME -> multiShotJpegName as T?
                MEITU_MULTI_SHOT_JPEG_DATE -> multiShotJpegDate as T?
                else -> captureResult[key]
            }
        } else {
            null
        }
    }

    override val request
        get() = MCaptureRequest(captureResult.request)
    override val frameNumber
        get() = captureResult.frameNumber

    companion object {

        /**
         * 自定义多帧合成jpeg路径
         */
        private val MEITU_MULTI_SHOT_JPEG_NAME: CaptureResult.Key<String> =
            CaptureResult.Key("vendor.meitu.multishot_jpg_path", String::class.java)

        /**
         * 自定义多帧合成jpeg生成时间
         */
        private val MEITU_MULTI_SHOT_JPEG_DATE: CaptureResult.Key<Long> =
            CaptureResult.Key("vendor.meitu.multishot_jpg_date", Long::class.java)

    }
}
