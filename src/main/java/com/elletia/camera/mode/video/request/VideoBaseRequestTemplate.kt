/*
 * Builds the base capture-request setup for video. onConfigTemplate runs the parent's
 * configuration, then writes a fixed set of standard CaptureRequest controls and MCaptureRequest
 * vendor keys onto the same builder. The last of these writes is the fdSettings bytes passed to
 * the constructor.
 */
package com.elletia.camera.mode.video.request

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class VideoBaseRequestTemplate(
    requestTemplate: RequestTemplate,
    cameraId: String,
    private val fdSettings: ByteArray
) : RequestTemplate(requestTemplate) {
    /**
     * These writes come after super, so for any key the parent also sets, the value here is
     * written later than the parent's.
     */
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, 1)
        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, 1)
        builder.set(CaptureRequest.CONTROL_AF_MODE, 3)
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 3)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, 1)
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, 0)

        builder.set(CaptureRequest.CONTROL_MODE, 1)
        // Literal types differ per key: some values are given as Byte, one as Long and the rest as
        // Int.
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
