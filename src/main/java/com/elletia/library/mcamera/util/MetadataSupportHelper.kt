/*
 * Decides, per device model, whether a vendor capture-request key or capture-result key may be
 * used. It finds the key in a when table and checks DeviceModel.currentModel() against that key's
 * device array. Each isSupport overload covers one key family, and a key with no branch is
 * reported as supported on every device. Every device array below holds the same
 * MEITU_DEFAULT_SUPPORT_LIST instance, so today each listed key gives the same answer. Editing the
 * elements of that one array would change every check at once.
 */
package com.elletia.library.mcamera.util

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult

import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.util.DeviceModel

// 客制化逻辑帮助类
object MetadataSupportHelper {

    // if any key is suppport all devices, you can delete this rule
    fun <T> isSupport(key: CaptureRequest.Key<T>, keyValue: T? = null): Boolean {
        // The when compares key for equality with each constant in order and runs only the first
        // matching branch, so currentModel() is called once per call. Example: for
        // QCAMERA_SATURATION with currentModel() returning F3B, the array holds F3B, so the result
        // is true; a model not in the array gives false. A currentModel() of UNKNOWN also gives
        // true, because UNKNOWN is in the default list. A key without a branch falls to else and
        // returns true on any device, so restricting a key needs both a branch here and an array
        // below.
        return when(key) {
            MCaptureRequest.QCAMERA_SHARPNESS_CONTROL -> QCAMERA_SHARPNESS_CONTROL_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.QCAMERA_SATURATION -> QCAMERA_SATURATION_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.QCAMERA_EXPOSURE_METERING -> QCAMERA_EXPOSURE_METERING_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.QCAMERA_SELECT_PRIORITY -> QCAMERA_SELECT_PRIORITY_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.QCAMERA_ISO_EXP -> QCAMERA_ISO_EXP_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.QCAMERA_INSTANT_AEC_MODE -> QCAMERA_INSTANT_AEC_MODE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_IMAGE_MIRROR -> MEITU_IMAGE_MIRROR_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_ASSERT_SYSTEM_CAMERA -> MEITU_ASSERT_SYSTEM_CAMERA_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_CAPTURE_MODE -> MEITU_CAPTURE_MODE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_BODY_BEAUTY_PARAMS -> MEITU_BODY_BEAUTY_PARAMS_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS -> MEITU_FACE_BEAUTY_PARAMS_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_BODY_POSE_PARAMS -> MEITU_BODY_POSE_PARAMS_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_FILTER_PARAMS -> MEITU_FILTER_PARAMS_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_PORTRAIT_BLUR_ALPHA -> MEITU_PORTRAIT_BLUR_ALPHA_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_ALGO_SETTING_PARAMS -> MEITU_ALGO_SETTING_PARAMS_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_LIGHT_DETECTION -> MEITU_LIGHT_DETECTION_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_ALGO_DISABLE -> MEITU_ALGO_DISABLE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            // Key names and array names do not match one to one here and on some lines below, so
            // follow the array named on the right of each branch rather than the key name.
            MCaptureRequest.MEITU_PORTRAIT_PARAMS -> MEITU_CONTROL_MOVIE_PROTRAIT_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE -> MEITU_MULTI_SHOT_ACTIVE.contains(DeviceModel.currentModel())
            // The JPEG name and date keys use the same two arrays as their MCaptureResult
            // counterparts in the other overload, so editing either array changes the request and
            // result checks together.
            MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME -> MEITU_MULTI_JPEG_PATH_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_MULTI_SHOT_JPEG_DATE -> MEITU_MULTI_JPEG_DATE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE -> MEITU_CONTINUE_SHOT_ENABLE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_TUNING_MODE_ENABLE -> MEITU_TUNINF_MODEL_CAMERA_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_FD_SETTING -> MEITU_FD_SETTING.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_SUPER_NIGHT_RESULT_STATUS -> MEITU_SUPER_NIGHT_RESULT_STATUS.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_SUPER_NIGHT_CAPTURE -> MEITU_SUPER_NIGHT_CAPTURE.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_PARTY_SHOT_TIMES -> MEITU_PARTY_SHOT_TIMES_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_PARTY_BRIGHT -> MEITU_PARTY_BRIGHT_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_FRONT_FLASH_STATE -> MEITU_FRONT_FLASH_STATE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_FRONT_FLASH_MODE -> MEITU_FRONT_FLASH_MODE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_FRONT_FLASH_SETTING -> MEITU_FRONT_FLASH_SETTING_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureRequest.MEITU_FRONT_AWB_RESET -> MEITU_FRONT_AWB_RESET_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            else -> true
        }
    }

    /**
     * Result-key counterpart of the request overload, with the same first-match lookup and the
     * same else -> true fallback. The overload is chosen by the static key type, so a
     * CaptureResult.Key is never matched against the request table, even when a request key has
     * the same name.
     */
    fun <T> isSupport(key: CaptureResult.Key<T>): Boolean {
        return when(key) {
            MCaptureResult.QCAMERA_CCT_CONTROL -> QCAMERA_CCT_CONTROL_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_STATISTICS_FACES -> MEITU_STATISTICS_FACES_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_LIGHT_BV -> MEITU_LIGHT_BV_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_FR_GLASS_FRFLAG -> MEITU_FR_GLASS_FRFLAG_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_FR_ROTATE -> MEITU_FR_ROTATE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_FR_ATTRIBUTE -> MEITU_FR_ATTRIBUTE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_FR_GENDER_AGE -> MEITU_FR_GENDER_AGE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_FR_CAP_INFO -> MEITU_FR_CAP_INFO_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_MULTI_SHOT_JPEG_NAME -> MEITU_MULTI_JPEG_PATH_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_MULTI_SHOT_JPEG_DATE -> MEITU_MULTI_JPEG_DATE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_HDR_DETECTED_ENABLE -> MEITU_HDR_DETECTED_ENABLE.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_PREVIEW_ADRC_GAIN -> MEITU_PREVIEW_ADRC_GAIN.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_MULTI_QUEUE_COUNT -> MEITU_MULTI_QUEUE_COUNT.contains(DeviceModel.currentModel())
            MCaptureResult.MEITU_FRONT_MTAWB_STATE -> MEITU_FRONT_MTAWB_STATE_SUPPORT_DEVICES.contains(DeviceModel.currentModel())
            else -> true
        }
    }

    // Declared first so the lists below are initialized from it
    private val MEITU_DEFAULT_SUPPORT_LIST = arrayOf(
            DeviceModel.V7,
            DeviceModel.F3B,
            DeviceModel.F3M,
            DeviceModel.UNKNOWN
    )

    // qualcomm
    private val QCAMERA_SHARPNESS_CONTROL_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    /**
     * The qualcomm arrays from here through ISO_EXP and INSTANT_AEC_MODE are read only by the
     * request overload.
     */
    private val QCAMERA_SATURATION_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val QCAMERA_EXPOSURE_METERING_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val QCAMERA_SELECT_PRIORITY_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val QCAMERA_ISO_EXP_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val QCAMERA_INSTANT_AEC_MODE_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    /**
     * This is the only qualcomm array read by the result overload rather than the request
     * overload.
     */
    private val QCAMERA_CCT_CONTROL_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST

    // vendor-specific
    private val MEITU_IMAGE_MIRROR_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    /**
     * Read only by the result overload. So are the FR_* and LIGHT_BV arrays below, while the other
     * arrays in this group serve request keys.
     */
    private val MEITU_STATISTICS_FACES_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_ASSERT_SYSTEM_CAMERA_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_CAPTURE_MODE_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_BODY_BEAUTY_PARAMS_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FACE_BEAUTY_PARAMS_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_BODY_POSE_PARAMS_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FILTER_PARAMS_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_PORTRAIT_BLUR_ALPHA_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_ALGO_SETTING_PARAMS_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_LIGHT_DETECTION_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FR_GLASS_FRFLAG_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FR_ROTATE_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_LIGHT_BV_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FR_ATTRIBUTE_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FR_GENDER_AGE_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FR_CAP_INFO_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_ALGO_DISABLE_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    /**
     * Guards the MEITU_PORTRAIT_PARAMS request key, not a key of its own name.
     */
    private val MEITU_CONTROL_MOVIE_PROTRAIT_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_MULTI_SHOT_ACTIVE: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_MULTI_JPEG_PATH_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_MULTI_JPEG_DATE_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_CONTINUE_SHOT_ENABLE_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_TUNINF_MODEL_CAMERA_SUPPORT_DEVICES: Array<DeviceModel> =
            MEITU_DEFAULT_SUPPORT_LIST
    /**
     * Inside this object, an unqualified MEITU_FD_SETTING resolves to this private array. The key
     * is therefore always written as MCaptureRequest.MEITU_FD_SETTING.
     */
    private val MEITU_FD_SETTING: Array<DeviceModel> = MEITU_DEFAULT_SUPPORT_LIST

    /**
     * Both arrays are read only by the result overload.
     */
    private val MEITU_HDR_DETECTED_ENABLE: Array<DeviceModel> = MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_PREVIEW_ADRC_GAIN: Array<DeviceModel> = MEITU_DEFAULT_SUPPORT_LIST

    /**
     * Both are read by the request overload, including the one whose name mentions result status.
     */
    private val MEITU_SUPER_NIGHT_CAPTURE: Array<DeviceModel> = MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_SUPER_NIGHT_RESULT_STATUS: Array<DeviceModel> = MEITU_DEFAULT_SUPPORT_LIST

    /**
     * Read only by the result overload.
     */
    private val MEITU_MULTI_QUEUE_COUNT: Array<DeviceModel> = MEITU_DEFAULT_SUPPORT_LIST

    /**
     * These have no declared type. Each is inferred as Array<DeviceModel> from the default list,
     * so the contains(DeviceModel) calls above still type-check.
     */
    private val MEITU_PARTY_SHOT_TIMES_SUPPORT_DEVICES = MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FRONT_FLASH_STATE_SUPPORT_DEVICES = MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FRONT_FLASH_MODE_SUPPORT_DEVICES = MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FRONT_FLASH_SETTING_SUPPORT_DEVICES = MEITU_DEFAULT_SUPPORT_LIST
    private val MEITU_FRONT_AWB_RESET_SUPPORT_DEVICES = MEITU_DEFAULT_SUPPORT_LIST
    /**
     * The only array in this final group that the result overload reads; the rest serve request
     * keys.
     */
    private val MEITU_FRONT_MTAWB_STATE_SUPPORT_DEVICES = MEITU_DEFAULT_SUPPORT_LIST
    /**
     * This is declared after the functions that read it. That works because object properties are
     * set up when the object is first accessed, before any isSupport body runs.
     */
    private val MEITU_PARTY_BRIGHT_SUPPORT_DEVICES = MEITU_DEFAULT_SUPPORT_LIST
}
