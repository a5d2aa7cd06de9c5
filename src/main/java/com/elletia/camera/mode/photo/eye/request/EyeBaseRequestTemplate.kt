/*
 * Sets up shared capture requests for this mode. It runs the inherited configuration first, then
 * sets fixed camera2 controls: 50 Hz antibanding, simple face detection, continuous-picture
 * autofocus, auto white balance, no effect and auto control mode. After that it writes vendor
 * keys, two of which carry the byte arrays passed in at construction.
 */
package com.elletia.camera.mode.photo.eye.request

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper

class EyeBaseRequestTemplate(
        requestTemplate: RequestTemplate,
        private val portraitParams: ByteArray,
        private val fdSettings: ByteArray
) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ)
        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE)
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF)
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        val key = MCaptureRequest.MEITU_PORTRAIT_PARAMS
        // The portrait byte array is written only when the metadata helper reports the key as
        // supported; on other devices the key stays out of the request.
        if (MetadataSupportHelper.isSupport(key)) {
            builder.set(key, portraitParams)
        }

        // Unlike the portrait key, these vendor keys are set with no support check, and their
        // values are passed through as literals.
        builder.set(MCaptureRequest.MEITU_CAPTURE_MODE, 10)
        builder.set(MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA, 1.toByte())

        builder.set(MCaptureRequest.QCAMERA_SHARPNESS_CONTROL, 1)
        builder.set(MCaptureRequest.QCAMERA_SATURATION, 5)
        builder.set(MCaptureRequest.QCAMERA_EXPOSURE_METERING, 1)
        builder.set(MCaptureRequest.QCAMERA_ISO_EXP, 0L)
        builder.set(MCaptureRequest.QCAMERA_SELECT_PRIORITY, 0)
        builder.set(MCaptureRequest.QCAMERA_INSTANT_AEC_MODE, 0)

        builder.set(MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE, 0.toByte())
        builder.set(MCaptureRequest.MEITU_FD_SETTING, fdSettings)
    }
}
