/*
 * Builds the base capture request for panorama mode as a decorator over another RequestTemplate.
 * After the wrapped template has configured the builder, it sets 50 Hz antibanding, scene-mode
 * control, continuous-video autofocus with a video-record capture intent, auto white balance and
 * no colour effect. It then writes fixed values to a set of MCaptureRequest keys.
 */
package com.elletia.camera.mode.profession.panorama.request

import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest

import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

internal class PanoramaBaseRequestTemplate(requestTemplate: RequestTemplate) : RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        // super runs first, so every value below is written after the wrapped template's own
        // settings.
        super.onConfigTemplate(builder)

        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ)
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE)
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF)

        // These custom keys take typed values, such as a Byte here, an Int for the next three keys
        // and a Long for the ISO/exposure key.
        builder.set(MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA, 1.toByte())
        builder.set(MCaptureRequest.QCAMERA_SHARPNESS_CONTROL, 1)
        builder.set(MCaptureRequest.QCAMERA_SATURATION, 5)
        builder.set(MCaptureRequest.QCAMERA_EXPOSURE_METERING, 1)

        // The ISO/exposure, priority and instant-AEC keys are all set to zero.
        builder.set(MCaptureRequest.QCAMERA_ISO_EXP, 0L)
        builder.set(MCaptureRequest.QCAMERA_SELECT_PRIORITY, 0)
        builder.set(MCaptureRequest.QCAMERA_INSTANT_AEC_MODE, 0)
    }
}
