/*
 * Builds the still-capture request settings for the party wide-angle mode on top of a wrapped
 * template. It sets JPEG orientation, quality, thumbnail and GPS, and zero-shutter-lag, then
 * optional custom keys guarded by isSupport. Providers are read at configuration time, so
 * orientation and eye-mode state reflect the moment the request is built. The face beauty array is
 * modified in place before being written, and a JPEG name and date are generated from one
 * timestamp.
 */
package com.elletia.camera.mode.photo.party.partyFlash.request

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureRequest.CONTROL_ENABLE_ZSL
import android.util.Size
import com.elletia.camera.media.MediaManager
import com.elletia.camera.util.LocationManager
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraUtils.Companion.getJpegOrientation
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_ALGO_DISABLE
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_ALGO_SETTING_PARAMS
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_CAPTURE_MODE
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_FACE_BEAUTY_PARAMS
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_FILTER_PARAMS
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_MULTI_SHOT_ACTIVE
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_MULTI_SHOT_JPEG_DATE
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_MULTI_SHOT_JPEG_NAME
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper.isSupport
import com.elletia.library.mcamera.util.Provider

class PartyWideAngleCaptureRequestTemplate(requestTemplate: RequestTemplate, private val faceBeautyParams: ByteArray, private val filterParams: IntArray,
                                           private val faceAlgoParams: ByteArray, private val cameraCharacteristics: CameraCharacteristics,
                                           private val eyeModeProvider: Provider<Boolean>, private val faceDetectedProvider: Provider<Boolean>,
                                           private val deviceOrientation: Provider<Int>, private val thumbnailSize: Size,
                                           private val captureMode: Int? = null) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
        // Orientation is derived from the sensor characteristics and the device orientation read
        // now, not at construction.
        builder[CaptureRequest.JPEG_ORIENTATION] = getJpegOrientation(cameraCharacteristics, deviceOrientation.get())
        builder[CaptureRequest.JPEG_QUALITY] = 100.toByte()
        builder[CaptureRequest.JPEG_THUMBNAIL_SIZE] = thumbnailSize
        builder[CaptureRequest.JPEG_THUMBNAIL_QUALITY] = 80.toByte()
        builder[CONTROL_ENABLE_ZSL] = java.lang.Boolean.TRUE
        builder[CaptureRequest.JPEG_GPS_LOCATION] = LocationManager.getLocation()

        // With the default null capture mode this key is not written, leaving any value from the
        // parent template.
        if (captureMode != null) {
            builder[MEITU_CAPTURE_MODE] = captureMode
        }

        // The key is the inverse of the debug flag: with algorithms enabled it is set to false.
        if (isSupport(MEITU_ALGO_DISABLE)) {
            builder[MEITU_ALGO_DISABLE] = !DebugInfo.IS_MEITU_ALGORITHM_ENABLED
        }

        if (isSupport(MEITU_ALGO_SETTING_PARAMS)) {
            builder[MEITU_ALGO_SETTING_PARAMS] = faceAlgoParams
        }

        if (isSupport(MEITU_FACE_BEAUTY_PARAMS)) {
            // Byte 21 of the stored array is rewritten in place, so the change carries into later
            // passes. For example, eye mode on with a face gives 6 and without a face gives 1.
            // With eye mode off the byte keeps its last value.
            if (eyeModeProvider.get()) {
                if (faceDetectedProvider.get()) {
                    faceBeautyParams[21] = 6
                } else {
                    faceBeautyParams[21] = 1
                }
            }
            builder[MEITU_FACE_BEAUTY_PARAMS] = faceBeautyParams
        }

        if (isSupport(MEITU_FILTER_PARAMS)) {
            builder[MEITU_FILTER_PARAMS] = filterParams
        }

        if (isSupport(MEITU_MULTI_SHOT_ACTIVE)) {
            builder[MEITU_MULTI_SHOT_ACTIVE] = 1.toByte()
        }

        if (isSupport(MEITU_MULTI_SHOT_JPEG_NAME)) {
            // The photo time comes from the location fix if one exists, else the system clock, and
            // that one value feeds both the date key and the generated name.
            val location = LocationManager.getLocation()
            val timestamp = location?.time ?: System.currentTimeMillis()
            val name = MediaManager.generateSingleImageName(timestamp)
            builder[MEITU_MULTI_SHOT_JPEG_DATE] = timestamp
            // The generated name gets .jpg appended and is sent as its UTF-8 bytes.
            builder[MEITU_MULTI_SHOT_JPEG_NAME] = "$name.jpg".toByteArray()
        }
    }

    override fun toString(): String {
        return "PartyWideAngleCaptureRequestTemplate"
    }
}
