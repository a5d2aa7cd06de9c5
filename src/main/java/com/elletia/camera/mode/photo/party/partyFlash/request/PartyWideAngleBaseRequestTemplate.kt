/*
 * Builds the base capture settings for this party wide-angle mode. It starts from the parent
 * template's setup, then fixes auto exposure, focus and white balance and optionally turns on face
 * detection. It also writes the custom keys from MCaptureRequest, including the two byte arrays
 * given at construction. These arrays are held by reference and written again on every
 * configuration pass.
 */
package com.elletia.camera.mode.photo.party.partyFlash.request

import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureRequest.CONTROL_AE_ANTIBANDING_MODE
import android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE
import android.hardware.camera2.CaptureRequest.STATISTICS_FACE_DETECT_MODE
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_ASSERT_SYSTEM_CAMERA
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_CONTINUE_SHOT_ENABLE
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_FD_SETTING
import com.elletia.library.mcamera.MCaptureRequest.Companion.MEITU_PORTRAIT_PARAMS
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_EXPOSURE_METERING
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_INSTANT_AEC_MODE
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_ISO_EXP
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_SATURATION
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_SELECT_PRIORITY
import com.elletia.library.mcamera.MCaptureRequest.Companion.QCAMERA_SHARPNESS_CONTROL
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper.isSupport

class PartyWideAngleBaseRequestTemplate(requestTemplate: RequestTemplate, private val portraitParams: ByteArray, private val fdSettings: ByteArray) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        // The parent's settings are applied first, so any key set below overrides what the wrapped
        // template wrote.
        super.onConfigTemplate(builder)
        // Antibanding is fixed at 50 Hz rather than left to automatic detection.
        builder[CONTROL_AE_ANTIBANDING_MODE] = CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ

        // Simple face detection is requested only when the debug flag is on; otherwise the key
        // keeps whatever the parent set.
        if (DebugInfo.IS_FACE_DETECT_ENABLED) {
            builder[STATISTICS_FACE_DETECT_MODE] = CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE
        }
        builder[CaptureRequest.CONTROL_AF_MODE] = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        builder[CONTROL_AWB_MODE] = CameraMetadata.CONTROL_AWB_MODE_AUTO
        builder[CaptureRequest.CONTROL_EFFECT_MODE] = CameraMetadata.CONTROL_EFFECT_MODE_OFF
        builder[CaptureRequest.CONTROL_MODE] = CameraMetadata.CONTROL_MODE_AUTO

        // Portrait parameters are written only if isSupport reports the key, whereas the
        // face-detection settings further down are written with no support check.
        if (isSupport(MEITU_PORTRAIT_PARAMS)) {
            builder[MEITU_PORTRAIT_PARAMS] = portraitParams
        }

        // These fixed values are written on every pass with no support check; byte-typed keys need
        // toByte() and QCAMERA_ISO_EXP takes a Long.
        builder[MEITU_ASSERT_SYSTEM_CAMERA] = 1.toByte()
        builder[QCAMERA_SHARPNESS_CONTROL] = 1
        builder[QCAMERA_SATURATION] = 5
        builder[QCAMERA_EXPOSURE_METERING] = 1
        builder[QCAMERA_ISO_EXP] = 0L
        builder[QCAMERA_SELECT_PRIORITY] = 0
        builder[QCAMERA_INSTANT_AEC_MODE] = 0
        builder[MEITU_CONTINUE_SHOT_ENABLE] = 0.toByte()

        builder[MEITU_FD_SETTING] = fdSettings
    }

    override fun toString(): String {
        return "PartyWideAngleBaseRequestTemplate"
    }
}
