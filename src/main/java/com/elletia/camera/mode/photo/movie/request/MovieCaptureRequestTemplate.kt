/*
 * Builds the still-capture request for the movie photo mode on top of a wrapped RequestTemplate.
 * Once the parent has configured the builder, it sets JPEG orientation, quality, thumbnail, ZSL
 * and GPS location. It then adds custom algorithm, filter, multi-shot and portrait keys, each only
 * when MetadataSupportHelper reports that key as supported. Device orientation and location are
 * read each time onConfigTemplate runs, so every capture uses their current values.
 */
package com.elletia.camera.mode.photo.movie.request

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Size

import com.elletia.camera.media.MediaManager
import com.elletia.camera.util.LocationManager
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper
import com.elletia.library.mcamera.util.Provider

class MovieCaptureRequestTemplate(
    requestTemplate: RequestTemplate,
    private val portraitParams: ByteArray,
    private val faceBeautyParams: ByteArray,
    private val filterParams: IntArray,
    private val faceAlgoParams: ByteArray,
    private val cameraCharacteristics: CameraCharacteristics,
    private val deviceOrientation: Provider<Int>, // Device orientation, not sensor orientation.
    private val thumbnailSize: Size
): RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder) // First call super function. Then the set() will override the older value.

        // Picture quality.

        builder.set(CaptureRequest.JPEG_ORIENTATION, MCameraUtils.getJpegOrientation(cameraCharacteristics, deviceOrientation.get()))
            .also { builder.set(CaptureRequest.JPEG_QUALITY, 100) }
            .also { builder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, thumbnailSize) }
            .also { builder.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, 80) }
            .also { builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true) }
            .also { builder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationManager.getLocation()) }

        // Meitu picture profile.

        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_DISABLE)) {
            // The flag is inverted: with the algorithm debug flag true, the disable key is set to
            // false.
            builder.set(MCaptureRequest.MEITU_ALGO_DISABLE, !DebugInfo.IS_MEITU_ALGORITHM_ENABLED)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS, faceBeautyParams)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FILTER_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_FILTER_PARAMS, filterParams)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_SETTING_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_ALGO_SETTING_PARAMS, faceAlgoParams)
        }

        // Picture & multi-shot.

        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE)) {
            builder.set(MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE, 1.toByte())
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME)) {
            val location = LocationManager.getLocation()
            // Uses the location fix's timestamp when there is one, and the current time otherwise.
            val dateMs = location?.time ?: System.currentTimeMillis()
            // One dateMs feeds both the date key and the generated name, so the two always agree.
            val imageName = MediaManager.generateSingleImageName(dateMs)
            // The file name gets ".jpg" appended and is sent as UTF-8 bytes, because the key
            // carries a byte array rather than a string.
            builder.set(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_DATE, dateMs) // long dateMs
                .also { builder.set(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME, "${imageName}.jpg".toByteArray(Charsets.UTF_8)) }
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_PORTRAIT_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_PORTRAIT_PARAMS, portraitParams)
        }
    }
}
