/*
 * Fills a capture request builder with fixed slow-motion video settings on top of the wrapped
 * template's setup. It picks the autofocus mode from a recording-state provider, which it reads
 * each time the template is configured.
 */
package com.elletia.camera.mode.profession.slowmotion.request

import android.hardware.camera2.CaptureRequest
import android.util.Range
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.Provider

class SlowMotionBaseRequestTemplate(
    requestTemplate: RequestTemplate,
    cameraId: String,
    fdSettings: ByteArray,
    private val isRecordingState: Provider<Boolean>
) :
    RequestTemplate(requestTemplate) {
    /**
     * Runs the parent configuration first, so each key written below is set after it.
     */
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
        builder[CaptureRequest.CONTROL_AE_ANTIBANDING_MODE] =
            CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ
        // While recording, AF_MODE_AUTO only moves focus when triggered; outside recording the
        // preview uses continuous video focus. The provider is read only here, so a state change
        // applies the next time the template is configured.
        if (isRecordingState.get()) {
            builder[CaptureRequest.CONTROL_AF_MODE] = CaptureRequest.CONTROL_AF_MODE_AUTO;
        } else {
            builder[CaptureRequest.CONTROL_AF_MODE] =
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        }
        builder[CaptureRequest.CONTROL_AWB_MODE] = CaptureRequest.CONTROL_AWB_MODE_AUTO;
        builder[CaptureRequest.CONTROL_CAPTURE_INTENT] =
            CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD
        builder[CaptureRequest.CONTROL_EFFECT_MODE] = CaptureRequest.CONTROL_MODE_OFF
        builder[MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA] = 1.toByte()
        builder[MCaptureRequest.QCAMERA_SHARPNESS_CONTROL] = 1
        builder[MCaptureRequest.QCAMERA_SATURATION] = 5
        builder[MCaptureRequest.QCAMERA_EXPOSURE_METERING] = 1
        builder[MCaptureRequest.QCAMERA_ISO_EXP] = 0L
        builder[MCaptureRequest.QCAMERA_SELECT_PRIORITY] = 0
        // Both ends of the range are equal, so auto-exposure keeps the frame rate pinned at 120
        // fps.
        builder[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE] = Range(120, 120)
    }


}
