/*
 * Builds the base capture-request template for time-lapse from an existing template. At
 * configuration time it fixes the standard camera2 controls for video recording: 50 Hz
 * antibanding, scene-mode control, continuous-video autofocus, auto white balance and no effect.
 * It then sets several vendor keys from MCaptureRequest and attaches the supplied fdSettings
 * bytes.
 */
package com.elletia.camera.mode.profession.timelapse.request

import android.hardware.camera2.CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ
import android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
import android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_AUTO
import android.hardware.camera2.CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_RECORD
import android.hardware.camera2.CameraMetadata.CONTROL_EFFECT_MODE_OFF
import android.hardware.camera2.CameraMetadata.CONTROL_MODE_USE_SCENE_MODE
import android.hardware.camera2.CaptureRequest.CONTROL_AE_ANTIBANDING_MODE
import android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE
import android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE
import android.hardware.camera2.CaptureRequest.CONTROL_CAPTURE_INTENT
import android.hardware.camera2.CaptureRequest.CONTROL_EFFECT_MODE
import android.hardware.camera2.CaptureRequest.CONTROL_MODE

import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_ASSERT_SYSTEM_CAMERA
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_EXPOSURE_METERING
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_INSTANT_AEC_MODE
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_ISO_EXP
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_SATURATION
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_SELECT_PRIORITY
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_SHARPNESS_CONTROL
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

/**
 * fdSettings is held as given and written into the builder each time onConfigTemplate runs.
 */
internal class TimeLapseBaseRequestTemplate(requestTemplate: RequestTemplate,
                                            private val fdSettings: ByteArray) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
        // super runs first, so each key set below overrides whatever the parent configuration put
        // there.
        builder[CONTROL_AE_ANTIBANDING_MODE] = CONTROL_AE_ANTIBANDING_MODE_50HZ
        builder[CONTROL_MODE] = CONTROL_MODE_USE_SCENE_MODE
        builder[CONTROL_AF_MODE] = CONTROL_AF_MODE_CONTINUOUS_VIDEO
        builder[CONTROL_CAPTURE_INTENT] = CONTROL_CAPTURE_INTENT_VIDEO_RECORD
        builder[CONTROL_AWB_MODE] = CONTROL_AWB_MODE_AUTO
        builder[CONTROL_EFFECT_MODE] = CONTROL_EFFECT_MODE_OFF
        // extend functionality
        builder[MEITU_ASSERT_SYSTEM_CAMERA] = 1.toByte()
        // Each vendor value is typed to match its key (Byte, Int or Long), and that type must be
        // kept when a value is changed.
        builder[QCAMERA_SHARPNESS_CONTROL] = 1
        builder[QCAMERA_SATURATION] = 5
        builder[QCAMERA_EXPOSURE_METERING] = 1
        builder[QCAMERA_ISO_EXP] = 0L
        builder[QCAMERA_SELECT_PRIORITY] = 0
        builder[QCAMERA_INSTANT_AEC_MODE] = 0
        // extra fd settings
        builder[MCaptureRequest.MEITU_FD_SETTING] = fdSettings
    }
}
