/*
 * Sets the shared defaults for tuning requests on top of a wrapped template. It turns on ZSL and
 * sets 50 Hz antibanding, continuous-picture AF, auto AWB, no effect and auto control mode, then
 * writes a fixed set of vendor keys. Face detection is requested only when the debug flag is on.
 * The scene mode comes from a provider read while onConfigTemplate runs, and a supported scene
 * switches the control mode to scene mode.
 */
package com.elletia.camera.mode.tuning.request

import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper
import com.elletia.library.mcamera.util.Provider

/**
 * sceneModeProvider must return a non-null value whenever this template is configured, because it
 * is dereferenced with !!.
 */
class TuningBaseRequestTemplate(requestTemplate: RequestTemplate, private val sceneModeProvider: Provider<Int>) :
    RequestTemplate(requestTemplate) {

    /**
     * 配置图像处理模块信息
     */
    override fun onConfigTemplate(builder: Request.Builder) {
        // The wrapped template's configuration runs first, and every key below is written after
        // it.
        super.onConfigTemplate(builder)

        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true)
        builder.set(
            CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
            CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ
        )

        if (DebugInfo.IS_FACE_DETECT_ENABLED) {
            builder.set(
                CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE
            )
        }

        // 默认AF模式
        builder.set(
            CaptureRequest.CONTROL_AF_MODE,
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )

        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)

        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF)
        // This AUTO value is only a default: a supported scene changes it to USE_SCENE_MODE below,
        // and camera2 applies CONTROL_SCENE_MODE only in that control mode.
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)

        // If the provider returns null, !! throws a NullPointerException and the rest of the
        // configuration is skipped.
        var scene = sceneModeProvider.get()!!
        // Example: if the helper reports the provided scene as unsupported, CONTROL_MODE stays
        // AUTO and no scene key is written.
        if (MetadataSupportHelper.isSupport(CaptureRequest.CONTROL_SCENE_MODE, scene)) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, scene)
        }

        builder.set(MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA, 1.toByte())

        // These vendor keys are written without a support check and with fixed values, unlike the
        // tuning-mode key below.
        builder.set(MCaptureRequest.QCAMERA_SHARPNESS_CONTROL, 1)
        builder.set(MCaptureRequest.QCAMERA_SATURATION, 5)
        builder.set(MCaptureRequest.QCAMERA_EXPOSURE_METERING, 1)
        builder.set(MCaptureRequest.QCAMERA_ISO_EXP, 0L)
        builder.set(MCaptureRequest.QCAMERA_SELECT_PRIORITY, 0)
        builder.set(MCaptureRequest.QCAMERA_INSTANT_AEC_MODE, 0)
        builder.set(MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE, 0.toByte())
        // The tuning-mode key is written only when the helper reports the key as supported.
        if (MetadataSupportHelper.isSupport((MCaptureRequest.MEITU_TUNING_MODE_ENABLE))) {
            builder.set(MCaptureRequest.MEITU_TUNING_MODE_ENABLE, 1.toByte())
        }
    }
}
