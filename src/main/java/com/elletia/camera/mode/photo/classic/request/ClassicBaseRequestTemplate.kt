/*
 * Builds the base request for classic photo mode by setting fixed camera2 keys and vendor keys on
 * top of a wrapped template. The constructor takes a template to copy from and two byte arrays,
 * portrait parameters and face detection settings. onConfigTemplate writes both arrays unchanged
 * into the builder. Everything else it sets is a constant, except face detection, which depends on
 * a debug flag.
 */
package com.elletia.camera.mode.photo.classic.request

import android.hardware.camera2.CaptureRequest

import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class ClassicBaseRequestTemplate(
        requestTemplate: RequestTemplate,
        private val portraitParams: ByteArray,
        private val fdSettings: ByteArray,
        cameraId: String,
        beautyProfilePath: String = ""
) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        // The parent configures the builder first, and the keys below are set after it.
        super.onConfigTemplate(builder)

        // 配置通用默认参数
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ)
        // Face detection statistics are requested only when this debug flag is on. When it is off,
        // this template never sets the key.
        if (DebugInfo.IS_FACE_DETECT_ENABLED) {
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE)
        }
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF)
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false)
        builder.set(MCaptureRequest.MEITU_PORTRAIT_PARAMS, portraitParams)
        builder.set(MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA, 1.toByte())
        builder.set(MCaptureRequest.QCAMERA_SHARPNESS_CONTROL, 1)
        builder.set(MCaptureRequest.QCAMERA_SATURATION, 5)
        builder.set(MCaptureRequest.QCAMERA_EXPOSURE_METERING, 1)
        builder.set(MCaptureRequest.QCAMERA_ISO_EXP, 0L)
        builder.set(MCaptureRequest.QCAMERA_SELECT_PRIORITY, 0)
        builder.set(MCaptureRequest.QCAMERA_INSTANT_AEC_MODE, 0)

        // 设置联拍相关参数
        builder.set(MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE, 0.toByte())

        // 人脸检测setting
        builder.set(MCaptureRequest.MEITU_FD_SETTING, fdSettings)
    }

    override fun toString(): String {
        return "ClassicBaseRequestTemplate"
    }
}
