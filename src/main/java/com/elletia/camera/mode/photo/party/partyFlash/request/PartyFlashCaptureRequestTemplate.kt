/*
 * Configures still-capture requests with JPEG orientation, quality, thumbnail, zero-shutter-lag
 * and GPS location. It then adds vendor keys for shot count, algorithm switches, beauty,
 * brightness, filters and multi-shot naming, each written only when MetadataSupportHelper reports
 * support. Providers are read when the template is configured, so orientation and shot count
 * reflect the state at request build time. A shot count of 2 adds the bright params and picks the
 * provided party filter over the default one.
 */
package com.elletia.camera.mode.photo.party.partyFlash.request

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

class PartyFlashCaptureRequestTemplate(
    requestTemplate: RequestTemplate,
    private val faceBeautyParams: ByteArray,
    private val partyFilterParamsProvider: Provider<IntArray>,
    private val faceAlgoParams: ByteArray,
    private val brightParams: ByteArray,
    private val cameraCharacteristics: CameraCharacteristics,
    private val deviceOrientation: Provider<Int>,
    private val shotTimes: Provider<Int>,
    private val thumbnailSize: Size
) : RequestTemplate(requestTemplate) {
    override fun toString() = "PartyFlashCaptureRequestTemplate"

    /**
     * Filter params sent whenever the shot count is anything other than 2.
     */
    private val defaultFilterParams = intArrayOf(400, 0, 0, 0)


    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        val orientation = MCameraUtils.getJpegOrientation(
            cameraCharacteristics,
            deviceOrientation.get()
        )
        builder[CaptureRequest.JPEG_ORIENTATION] = orientation
        // These Camera2 JPEG keys take Byte values, hence the conversions: full quality for the
        // image, 80 for the thumbnail.
        builder[CaptureRequest.JPEG_QUALITY] = 100.toByte()
        builder[CaptureRequest.JPEG_THUMBNAIL_SIZE] = thumbnailSize
        builder[CaptureRequest.JPEG_THUMBNAIL_QUALITY] = 80.toByte()
        builder[CaptureRequest.CONTROL_ENABLE_ZSL] = true
        builder[CaptureRequest.JPEG_GPS_LOCATION] = LocationManager.getLocation()

        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_PARTY_SHOT_TIMES)) {
            builder.set(MCaptureRequest.MEITU_PARTY_SHOT_TIMES, shotTimes.get().toByte())
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_DISABLE)) {
            // The key is a disable flag, so it carries the negation of the debug switch; enabled
            // algorithms send false.
            builder.set(MCaptureRequest.MEITU_ALGO_DISABLE, !DebugInfo.IS_MEITU_ALGORITHM_ENABLED)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_SETTING_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_ALGO_SETTING_PARAMS, faceAlgoParams)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS, faceBeautyParams)
        }
        if (shotTimes.get() == 2 && MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_PARTY_BRIGHT)) {
            builder.set(MCaptureRequest.MEITU_PARTY_BRIGHT, brightParams)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FILTER_PARAMS)) {
            builder.set(
                MCaptureRequest.MEITU_FILTER_PARAMS,
                if (shotTimes.get() == 2) {
                    partyFilterParamsProvider.get()
                } else defaultFilterParams
            )
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE)) {
            builder.set(MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE, 1.toByte())
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME)) {
            val jpegLocation = LocationManager.getLocation()
            // Uses the location fix time when a location exists, else the current time. The same
            // value feeds both the date key and the generated name, so the two agree.
            val jpegDate = jpegLocation?.time ?: System.currentTimeMillis()
            val singleImageName = MediaManager.generateSingleImageName(jpegDate)
            builder.set(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_DATE, jpegDate)
            builder.set(
                MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME,
                (singleImageName + ".jpg").toByteArray()
            )
        }
    }
}
