/*
 * Extends a given request template with a base set of capture settings: continuous-picture
 * autofocus, raw integer antibanding, white balance, effect and control modes, and vendor keys.
 * Two of those vendor keys carry the portrait and face-detection byte arrays passed in at
 * construction.
 */
package com.elletia.camera.mode.photo.party.partyFlash.request

import android.hardware.camera2.CaptureRequest

import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper

class PartyFlashBaseRequestTemplate(
    requestTemplate: RequestTemplate,
    private val portraitParams: ByteArray,
    private val fdSettings: ByteArray
) : RequestTemplate(requestTemplate){
    override fun toString() = "PartyFlashBaseRequestTemplate"

    override fun onConfigTemplate(builder: Request.Builder) {
        // Called first, so the values set below replace any the parent call wrote to the same
        // keys.
        super.onConfigTemplate(builder)

        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, 1)
        // Face-detect statistics are requested only when the debug flag is on; otherwise the key
        // keeps the parent's value.
        if (DebugInfo.IS_FACE_DETECT_ENABLED) {
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, 1)
        }

        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, 1)
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, 0)
        builder.set(CaptureRequest.CONTROL_MODE, 1)

        // Only the portrait params check support here; every other vendor key below is set
        // unconditionally.
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_PORTRAIT_PARAMS)){
            builder.set(MCaptureRequest.MEITU_PORTRAIT_PARAMS, portraitParams)
        }

        builder.set(MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA, 1)
        builder.set(MCaptureRequest.QCAMERA_SHARPNESS_CONTROL, 1)
        builder.set(MCaptureRequest.QCAMERA_SATURATION, 5)
        builder.set(MCaptureRequest.QCAMERA_EXPOSURE_METERING, 1)
        builder.set(MCaptureRequest.QCAMERA_ISO_EXP, 0L)
        builder.set(MCaptureRequest.QCAMERA_SELECT_PRIORITY, 0)
        builder.set(MCaptureRequest.QCAMERA_INSTANT_AEC_MODE, 0)
        builder.set(MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE, 0)
        builder.set(MCaptureRequest.MEITU_FD_SETTING, fdSettings)
    }
}
