/*
 * Fills a Request.Builder with the baseline settings for the movie photo mode. It calls the
 * wrapped template's onConfigTemplate first, so any key set here replaces the value that template
 * gave. It then applies auto control modes, a fixed AE frame-rate range and a series of custom
 * MCaptureRequest keys. The portrait and face-detect byte arrays from the constructor go straight
 * into builder.set, and the lens facing read from cameraInfo picks the capture-mode value.
 */
package com.elletia.camera.mode.photo.movie.request

import android.hardware.camera2.CaptureRequest
import android.util.Range

import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.util.MetadataSupportHelper

class MovieBaseRequestTemplate(
    requestTemplate: RequestTemplate,
    private val cameraInfo: MCameraInfo,
    private val portraitParams: ByteArray,
    private val fdSettings: ByteArray
) : RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        // This must come first, so that every set below overrides the parent's value for the same
        // key.
        super.onConfigTemplate(builder)

        // Control & sensor settings.
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ)
        // Face statistics are requested only when the debug flag is on; otherwise the key keeps
        // whatever the parent template set.
        if (DebugInfo.IS_FACE_DETECT_ENABLED) {
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE)
        }
        // Each also block ignores its receiver; the chain just runs these set calls one after
        // another, in order.
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO).also {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }.also {
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        }.also {
            builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF)
        }.also {
            // Lets AE run anywhere from 7 to 30 fps, so frame rate can drop in low light instead
            // of being held fixed.
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(7, 30))
        }.also {
            // Portrait params are written only when the helper reports the key as supported;
            // otherwise the key is left out.
            if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_PORTRAIT_PARAMS)) {
                builder.set(MCaptureRequest.MEITU_PORTRAIT_PARAMS, portraitParams)
            }
        }.also {
            builder.set(MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA, 1.toByte())
        }

        // A front-facing camera gets capture mode 8 and any other lens gets 4.
        if (cameraInfo.cameraCharacteristics.isFacingFront()) {
            builder.set(MCaptureRequest.MEITU_CAPTURE_MODE, 8)
        } else {
            builder.set(MCaptureRequest.MEITU_CAPTURE_MODE, 4)
        }

        builder.set(MCaptureRequest.QCAMERA_SHARPNESS_CONTROL, 1)
            .also { builder.set(MCaptureRequest.QCAMERA_SATURATION, 5) }
            .also { builder.set(MCaptureRequest.QCAMERA_EXPOSURE_METERING, 1) }
            .also { builder.set(MCaptureRequest.QCAMERA_ISO_EXP, 0L) }
            .also { builder.set(MCaptureRequest.QCAMERA_SELECT_PRIORITY, 0) }
            .also {
                builder.set(
                    MCaptureRequest.QCAMERA_INSTANT_AEC_MODE,
                    0
                )
            }

        // Picture & multi-shot.
        builder.set(MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE, 0.toByte())

        // The fdSettings array is set with no support check, unlike the portrait params above.
        builder.set(MCaptureRequest.MEITU_FD_SETTING, fdSettings)
    }
}
