/*
 * Builds the base capture request for the party panorama variant, keeping the fdSettings byte
 * array it was given at construction. It differs from the plain panorama base in three ways:
 * autofocus is turned off rather than continuous, no capture intent is set, and simple face
 * detection is requested when a DebugInfo flag is on. It writes the same fixed MCaptureRequest
 * values and then writes fdSettings as the last key.
 */
package com.elletia.camera.mode.profession.panorama.request

import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest

import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

/*
  全景相机基础请求结构
 */
internal class PartyPanoramaBaseRequestTemplate (requestTemplate: RequestTemplate, private val fdSettings: ByteArray) : RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        // The wrapped template configures the builder first, so the values below are written after
        // its settings.
        super.onConfigTemplate(builder)
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ)

        // When the flag is false this method does not write the face-detect key at all.
        if (DebugInfo.IS_FACE_DETECT_ENABLED) {
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE)
        }
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE)
        // Autofocus is off here, unlike the continuous-video mode used by the plain panorama base.
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF)

        builder.set(MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA, 1.toByte())
        builder.set(MCaptureRequest.QCAMERA_SHARPNESS_CONTROL, 1)
        builder.set(MCaptureRequest.QCAMERA_SATURATION, 5)
        builder.set(MCaptureRequest.QCAMERA_EXPOSURE_METERING, 1)

        builder.set(MCaptureRequest.QCAMERA_ISO_EXP, 0L)
        builder.set(MCaptureRequest.QCAMERA_SELECT_PRIORITY, 0)
        builder.set(MCaptureRequest.QCAMERA_INSTANT_AEC_MODE, 0)
        // fdSettings is written exactly as it was passed to the constructor.
        builder.set(MCaptureRequest.MEITU_FD_SETTING, fdSettings)
    }
}
