/*
 * Sets the default capture settings for intent video recording. onConfigTemplate first lets the
 * parent RequestTemplate configure the builder, then writes fixed values over it. Standard camera2
 * keys turn on automatic control, continuous-video focus and automatic white balance, and turn
 * effects off. Vendor keys from MCaptureRequest set sharpness, saturation, metering, ISO, priority
 * and instant AEC.
 */
package com.elletia.camera.mode.intent.video.request

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class IntentVideoBaseRequestTemplate(
        requestTemplate: RequestTemplate,
        private val cameraId: String
) : RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        builder[CaptureRequest.CONTROL_MODE] = CaptureRequest.CONTROL_MODE_AUTO
        builder[CaptureRequest.CONTROL_AF_MODE] = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
        builder[CaptureRequest.CONTROL_AWB_MODE] = CaptureRequest.CONTROL_AWB_MODE_AUTO
        builder[CaptureRequest.CONTROL_EFFECT_MODE] = CaptureRequest.CONTROL_EFFECT_MODE_OFF

        // Simple face detection is set only when the camera id string is exactly "1"; for any
        // other id this key is left unchanged here.
        if (cameraId == "1") {
            builder[CaptureRequest.STATISTICS_FACE_DETECT_MODE] = CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE
        }

        // 配置 sharpness
        builder[MCaptureRequest.QCAMERA_SHARPNESS_CONTROL] = 1

        // 配置 saturation
        builder[MCaptureRequest.QCAMERA_SATURATION] = 5

        // 配置 exposure metering
        builder[MCaptureRequest.QCAMERA_EXPOSURE_METERING] = 1

        // 配置 ISO
        builder[MCaptureRequest.QCAMERA_ISO_EXP] = 0L

        // 配置 select priority
        builder[MCaptureRequest.QCAMERA_SELECT_PRIORITY] = 0

        // 配置 instant AEC
        builder[MCaptureRequest.QCAMERA_INSTANT_AEC_MODE] = 0
    }
}
