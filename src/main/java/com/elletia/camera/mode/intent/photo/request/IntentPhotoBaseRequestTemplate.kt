/*
 * Builds the fixed base settings for intent photo requests on top of a wrapped template. The
 * parent's configuration runs first, then this class writes face detection, auto control,
 * continuous-picture autofocus, auto white balance, no color effect, and a group of vendor keys
 * into the same builder.
 */
package com.elletia.camera.mode.intent.photo.request

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class IntentPhotoBaseRequestTemplate(requestTemplate: RequestTemplate) : RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        // Runs before the assignments below, so these values are written after whatever the
        // wrapped template chain set.
        super.onConfigTemplate(builder)

        // In SIMPLE mode, capture results report face rectangles and scores only.
        builder[CaptureRequest.STATISTICS_FACE_DETECT_MODE] =
            CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE

        // Request template, control mode auto.
        builder[CaptureRequest.CONTROL_MODE] = CaptureRequest.CONTROL_MODE_AUTO

        // Request AF mode.
        builder[CaptureRequest.CONTROL_AF_MODE] =
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE

        // Request AWB mode.
        builder[CaptureRequest.CONTROL_AWB_MODE] = CaptureRequest.CONTROL_AWB_MODE_AUTO

        // Request effect mode.
        builder[CaptureRequest.CONTROL_EFFECT_MODE] = CaptureRequest.CONTROL_EFFECT_MODE_OFF

        // Vendor-specific camera parameters
        builder[MCaptureRequest.QCAMERA_SHARPNESS_CONTROL] = 1
        // Vendor values are written as given, and each literal's type must match its key's type:
        // Int here, Long for the ISO/exposure key, and Byte for the continue-shot key.
        builder[MCaptureRequest.QCAMERA_SATURATION] = 5
        builder[MCaptureRequest.QCAMERA_EXPOSURE_METERING] = 1

        builder[MCaptureRequest.QCAMERA_ISO_EXP] = 0L
        builder[MCaptureRequest.QCAMERA_SELECT_PRIORITY] = 0

        builder[MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE] = 0.toByte()

        // Instant AEC disable.
        builder[MCaptureRequest.QCAMERA_INSTANT_AEC_MODE] = 0
    }
}
