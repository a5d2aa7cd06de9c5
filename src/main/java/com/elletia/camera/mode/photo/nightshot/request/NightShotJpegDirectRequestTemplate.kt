/*
 * Configures a direct JPEG night-shot capture with optional vendor beauty, algorithm and filter
 * payloads, normal capture mode, JPEG orientation, quality and thumbnail, ZSL, GPS location and
 * multi-shot naming. Device orientation and location are read when each request is configured, not
 * at construction.
 */
package com.elletia.camera.mode.photo.nightshot.request

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.util.Size
import com.elletia.camera.media.MediaManager
import com.elletia.camera.util.LocationManager
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper
import com.elletia.library.mcamera.util.Provider

class NightShotJpegDirectRequestTemplate(
    requestTemplate: RequestTemplate,
    private val faceBeautyParams: ByteArray,
    private val faceAlgoParams: ByteArray,
    private val cameraCharacteristics: CameraCharacteristics,
    private val deviceOrientation: Provider<Int>,
    private val thumbnailSize: Size,
) : RequestTemplate(requestTemplate) {

    /**
     * Fixed four-int filter payload that this class never modifies, unlike the array in the
     * reprocess template.
     */
    private val filterParams: IntArray = intArrayOf(400, 100, 0, 0)

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        // Each vendor payload is attached only when MetadataSupportHelper reports its key as
        // supported; otherwise the key is simply left out.
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS, faceBeautyParams)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_SETTING_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_ALGO_SETTING_PARAMS, faceAlgoParams)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FILTER_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_FILTER_PARAMS, filterParams)
        }

        Log.d(TAG, "MEITU_CAPTURE_MODE_NORMAL")
        // This template writes 0 to the capture mode key, while NightShotBaseRequestTemplate
        // writes 7.
        builder.set(MCaptureRequest.MEITU_CAPTURE_MODE, 0)

        // The orientation is computed from the sensor characteristics and the device orientation
        // that the provider currently returns.
        builder[CaptureRequest.JPEG_ORIENTATION] = MCameraUtils.getJpegOrientation(
            cameraCharacteristics,
            deviceOrientation.get(),
        )
        // The main image is encoded at quality 100 and the thumbnail at 80.
        builder[CaptureRequest.JPEG_QUALITY] = 100.toByte()
        builder[CaptureRequest.JPEG_THUMBNAIL_SIZE] = thumbnailSize
        builder[CaptureRequest.JPEG_THUMBNAIL_QUALITY] = 80.toByte()
        builder[CaptureRequest.CONTROL_ENABLE_ZSL] = true


        // getLocation can return null, as the null-safe read below shows, and that null is passed
        // to the builder unchanged.
        builder[CaptureRequest.JPEG_GPS_LOCATION] = LocationManager.getLocation()

        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE)) {
            builder[MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE] = 1.toByte()
        }

        // Name the JPEG after the capture time, taken from the location fix when there is one
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME)) {
            val location = LocationManager.getLocation()
            // With no location fix, the current wall-clock time is used instead. The same
            // dateTaken value feeds both the name and the date key, so the two always agree.
            val dateTaken = location?.time ?: System.currentTimeMillis()
            val jpegName = MediaManager.generateSingleImageName(dateTaken)
            builder[MCaptureRequest.MEITU_MULTI_SHOT_JPEG_DATE] = dateTaken
            // The name gets a .jpg suffix and is sent as bytes in UTF-8, the default charset of
            // Kotlin's toByteArray.
            builder[MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME] =
                "$jpegName.jpg".toByteArray()
        }
    }

    companion object {
        private const val TAG: String = "NightShotJpegDirectRequestTemplate"
    }
}
