/*
 * Adds still-capture JPEG settings on top of a wrapped template: orientation, full quality,
 * thumbnail size and quality, zero-shutter-lag, GPS location, and an optional vendor algorithm
 * switch. Device orientation and location are read when onConfigTemplate runs, not when the
 * template is constructed.
 */
package com.elletia.camera.mode.intent.photo.request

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

class IntentPhotoCaptureRequestTemplate(requestTemplate: RequestTemplate,
                                        private val cameraCharacteristics: CameraCharacteristics,
                                        private val deviceOrientation: Provider<Int>,
                                        private val thumbnailSize: Size) :
    RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        // Combines the sensor characteristics with the provider's current device orientation, so a
        // rotated device yields a matching JPEG rotation.
        val jpegOrientation = MCameraUtils.getJpegOrientation(
            cameraCharacteristics,
            deviceOrientation.get())
        builder[CaptureRequest.JPEG_ORIENTATION] = jpegOrientation
        // JPEG_QUALITY is a Byte key with a range of 1 to 100, so 100 is maximum quality.
        builder[CaptureRequest.JPEG_QUALITY] = 100.toByte()
        builder[CaptureRequest.JPEG_THUMBNAIL_SIZE] = thumbnailSize
        builder[CaptureRequest.JPEG_THUMBNAIL_QUALITY] = 80.toByte()

        // ZSL post-processing enable.
        builder[CaptureRequest.CONTROL_ENABLE_ZSL] = true

        builder[CaptureRequest.JPEG_GPS_LOCATION] = LocationManager.getLocation()

        // The vendor key is set only when the metadata helper reports it as supported.
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_DISABLE)) {
            builder.set(MCaptureRequest.MEITU_ALGO_DISABLE, true)
        }
    }
}
