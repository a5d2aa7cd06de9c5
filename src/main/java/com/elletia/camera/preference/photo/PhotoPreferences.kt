/*
 * Declares the persistent photo-mode settings, each an entry built from a group string, a key and
 * a default. Enum-valued settings are stored as integers through paired typeToInt and intToType
 * overrides, which must stay inverse to each other for a value to read back as written. Front and
 * back lenses have separate keys for flash, open-eye and HDR, so each lens keeps its own state.
 * resetSettingPreferences first runs the base reset, then chooses a flash outcome from the
 * low-battery flag and the current camera facing.
 */
package com.elletia.camera.preference.photo

import com.elletia.camera.preference.BaseCameraPreferences
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.Preferences
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.util.beautyprof.ParamsDataSource
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode

/**
 * 拍照模式偏好设置
 */
abstract class PhotoPreferences(
) : BaseCameraPreferences() {

    /** 相机美颜类型 ID **/
    val beautyFaceFeatureTypeId = Preferences.StringPreference(
        "PhotoPreferences",
        "beauty_face_feature_type",
        ParamsDataSource.DEFAULT_FACE_TYPE
    )

    /**
     * 闪光灯模式
     */
    override val flashModeOfFront: Preferences.TypePreference<FlashMode> =
        object : Preferences.TypePreference<FlashMode>(
            "PhotoPreferences",
            "key_flash_mode_of_front",
            FlashMode.AUTO
        ) {
            // Writes the enum's own value field, not its ordinal, so reordering FlashMode
            // constants leaves stored data readable.
            override fun typeToInt(value: FlashMode): Int = value.value

            // FlashMode.valueOf here takes an Int, so it is a lookup on FlashMode rather than the
            // built-in name-based enum valueOf.
            override fun intToType(value: Int): FlashMode = FlashMode.valueOf(value)
        }
    /**
     * The back lens defaults to OFF while the front defaults to AUTO, so a reset gives the two
     * lenses different flash modes.
     */
    override val flashModeOfBack: Preferences.TypePreference<FlashMode> =
        object : Preferences.TypePreference<FlashMode>(
            "PhotoPreferences",
            "key_flash_mode_of_back",
            FlashMode.OFF
        ) {
            override fun typeToInt(value: FlashMode): Int = value.value

            override fun intToType(value: Int): FlashMode = FlashMode.valueOf(value)
        }

    /**
     * 睁眼模式开关
     */
    val captureOpenEyeFront = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_camera_open_eye_switch_front",
        false
    )
    /**
     * Uses its own key, separate from the front switch; toggling one lens never changes the other.
     */
    val captureOpenEyeBack = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_camera_open_eye_switch_back",
        false
    )

    /**
     * HDR 开关
     */
    val captureHdrSwitchFront = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_camera_capture_hdr_switch_front",
        false
    )
    /**
     * Like the open-eye pair, HDR is held per lens under two keys.
     */
    val captureHdrSwitchBack = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_camera_capture_hdr_switch_back",
        false
    )

    /**
     * 是否开启网格
     */
    val isGridLineEnabled = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_is_grid_line_enabled",
        false
    )

    /**
     * 点击屏幕拍照功能开关
     */
    val isTouchCaptureEnabled = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_is_touch_capture_enabled",
        false
    )

    /**
     * 扭变矫正
     */
    val isDistortionCorrectionEnabled = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_is_jibian_jiaozheng_enabled",
        true
    )

    /**
     * 男士专享
     */
    val isMaleMakeupEnabled = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_is_boy_makeup_enabled",
        false
    )

    /**
     * 美牙
     */
    val isToothWhitenEnabled = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_is_tooth_white_enabled",
        true
    )

    /**
     * 去斑去痘
     */
    val isCleanAcneEnabled = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_is_quban_qudou_enabled",
        true
    )

    /**
     * 去痣
     */
    val isRemoveNevusEnabled = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_is_remove_nevus_enabled",
        true
    )

    /**
     * 祛黑眼圈
     */
    val isDarkCircleEnabled = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_is_dark_circle_enabled",
        true
    )

    /**
     * 去法令纹
     */
    val isSmileLinesEnabled = Preferences.BooleanPreference(
        "PhotoPreferences",
        "key_is_smile_lines_enabled",
        false
    )

    /**
     * 延迟拍照
     */
    open val delayCapture: Preferences.TypePreference<DelayCapture> =
        object : Preferences.TypePreference<DelayCapture>(
            key = "key_delay_capture_time",
            defaultValue = DelayCapture.DELAY_0
        ) {
            // Only key and defaultValue are passed, by name, so the group string every other entry
            // here passes is absent; being open, subclasses may swap the whole entry.
            override fun typeToInt(value: DelayCapture): Int = value.value

            // Must mirror typeToInt: an int written from DelayCapture.value is turned back with
            // DelayCapture.valueOf.
            override fun intToType(value: Int): DelayCapture = DelayCapture.valueOf(value)
        }

    init {
        // Created for its side effects only; the instance is not kept
        Preferences.BooleanPreference(
            "PhotoPreferences",
            "key_is_show_beauty_profile_dialog",
            true
        )
    }

    /**
     * Runs the base reset first, so the cameraFacing read below sees whatever state the base reset
     * leaves.
     */
    override fun resetSettingPreferences() {
        super.resetSettingPreferences()

        // When the low-battery flag is set, both flashes are forced OFF rather than restored to
        // defaults; for example, a front flash stored as AUTO still becomes OFF.
        if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
            flashModeOfFront.set(FlashMode.OFF)
            flashModeOfBack.set(FlashMode.OFF)
        } else {
            // Otherwise only the active lens's flash returns to its default, and the other lens
            // keeps its stored mode; any other facing result leaves both flashes untouched.
            when (cameraFacing.get()) {
                CameraFacing.FRONT -> flashModeOfFront.reset()
                CameraFacing.BACK -> flashModeOfBack.reset()
                else -> {}
            }
        }
    }

}
