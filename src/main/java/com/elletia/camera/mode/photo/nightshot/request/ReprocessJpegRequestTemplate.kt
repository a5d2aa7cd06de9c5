/*
 * Configures the JPEG reprocess request with a fixed beauty payload and a filter payload whose
 * first entry depends on scene lux, plus orientation, quality, thumbnail, ZSL and GPS location.
 * Both payload arrays are fields that are reused and rewritten on every call, so the values sent
 * reflect the lux at that moment.
 */
package com.elletia.camera.mode.photo.nightshot.request

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Size
import com.elletia.camera.util.LocationManager
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger

class ReprocessJpegRequestTemplate(
    requestTemplate: RequestTemplate,
    private val cameraCharacteristics: CameraCharacteristics,
    private val aecLuxProvider: Provider<Float>,
    private val deviceOrientation: Provider<Int>,
    private val thumbnailSize: Size,
) : RequestTemplate(requestTemplate) {


    /**
     * Only index 0 changes at runtime; the other entries stay 100, 0, 0.
     */
    private val filterParams: IntArray = intArrayOf(1000, 100, 0, 0)

    /**
     * Holds 27 zero bytes; onConfigTemplate sets two indices, and the remaining bytes stay zero.
     */
    private val faceBeautyParams: ByteArray = ByteArray(27)

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        faceBeautyParams[21] = 5
        faceBeautyParams[19] = 2

        // Filter id depends on the scene brightness reported by AEC
        if (aecLuxProvider.get() < 200) {
            // For example, a lux of 150 selects 1001, while a lux of exactly 200 or more selects
            // 1000, so the threshold of 200 itself falls in the upper branch.
            filterParams[0] = 1001
        } else {
            filterParams[0] = 1000
        }
        Logger.d(TAG, "filterParams: ${filterParams[0]}")

        // Each payload is attached only when the device supports its key.
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS)) {
            builder[MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS] = faceBeautyParams
        }

        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FILTER_PARAMS)) {
            builder[MCaptureRequest.MEITU_FILTER_PARAMS] = filterParams
        }

        // The orientation comes from the provider's current value at configuration time.
        builder[CaptureRequest.JPEG_ORIENTATION] = MCameraUtils.getJpegOrientation(
            cameraCharacteristics,
            deviceOrientation.get(),
        )
        builder[CaptureRequest.JPEG_QUALITY] = 100.toByte()
        builder[CaptureRequest.JPEG_THUMBNAIL_SIZE] = thumbnailSize
        builder[CaptureRequest.JPEG_THUMBNAIL_QUALITY] = 80.toByte()
        builder[CaptureRequest.CONTROL_ENABLE_ZSL] = true


        // The location may be null when no fix is available.
        builder[CaptureRequest.JPEG_GPS_LOCATION] = LocationManager.getLocation()
    }

    companion object {
        private const val TAG: String = "ReprocessJpegRequestTemplate"
    }
}
