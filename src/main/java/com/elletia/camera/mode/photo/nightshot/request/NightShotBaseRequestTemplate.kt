/*
 * Fills a night-shot request with fixed 3A settings and then a block of vendor keys. Two byte
 * arrays given at construction are forwarded as vendor payloads.
 */
package com.elletia.camera.mode.photo.nightshot.request

import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper

class NightShotBaseRequestTemplate(
    requestTemplate: RequestTemplate,
    private val portraitParams: ByteArray,
    private val fdSettings: ByteArray,
) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        // The parent configuration runs first, so the base settings are in place before these keys
        // are added.
        super.onConfigTemplate(builder)

        // Antibanding is fixed at 50 Hz rather than left to automatic detection.
        builder[CaptureRequest.CONTROL_AE_ANTIBANDING_MODE] =
            CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ
        // Face detection statistics are requested only when the debug flag is on; otherwise this
        // key is not written here.
        if (DebugInfo.IS_FACE_DETECT_ENABLED) {
            builder[CaptureRequest.STATISTICS_FACE_DETECT_MODE] =
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE
        }

        builder[CaptureRequest.CONTROL_AF_MODE] =
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        builder[CaptureRequest.CONTROL_AWB_MODE] = CameraMetadata.CONTROL_AWB_MODE_AUTO
        builder[CaptureRequest.CONTROL_EFFECT_MODE] = CameraMetadata.CONTROL_EFFECT_MODE_OFF
        builder[CaptureRequest.CONTROL_MODE] = CameraMetadata.CONTROL_MODE_AUTO

        // The portrait payload is attached only on devices that report support for its key,
        // whereas fdSettings is written unconditionally below.
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_PORTRAIT_PARAMS)) {
            builder[MCaptureRequest.MEITU_PORTRAIT_PARAMS] = portraitParams
        }
        // The literals below differ in type (Byte, Int, Long), so changing a suffix such as the L
        // on the ISO value changes the type written.
        builder[MCaptureRequest.MEITU_CAPTURE_MODE] = 7
        builder[MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA] = 1.toByte()
        builder[MCaptureRequest.QCAMERA_SHARPNESS_CONTROL] = 1
        builder[MCaptureRequest.QCAMERA_SATURATION] = 5
        builder[MCaptureRequest.QCAMERA_EXPOSURE_METERING] = 1
        builder[MCaptureRequest.QCAMERA_ISO_EXP] = 0L
        builder[MCaptureRequest.QCAMERA_SELECT_PRIORITY] = 0
        builder[MCaptureRequest.QCAMERA_INSTANT_AEC_MODE] = 0
        builder[MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE] = 0.toByte()
        builder[MCaptureRequest.MEITU_FD_SETTING] = fdSettings
    }
}
