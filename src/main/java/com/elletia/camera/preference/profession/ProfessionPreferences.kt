/*
 * Base settings for the professional-style modes; every object deriving from it passes the same
 * group and key strings for the entries declared here. Both lenses' flashes default to OFF.
 */
package com.elletia.camera.preference.profession

import com.elletia.camera.preference.BaseCameraPreferences
import com.elletia.camera.preference.Preferences
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode

/**
 * 专业相关模式偏好设置
 */
abstract class ProfessionPreferences(
) : BaseCameraPreferences() {

    /** 进入专业模式之前的模式 */
    val beforeProfessionMode = Preferences.StringPreference(
        "ProfessionPreferences",
        "key_before_profession_mode"
    )

    /**
     * 闪光灯模式
     */
    override val flashModeOfFront: Preferences.TypePreference<FlashMode> =
        object : Preferences.TypePreference<FlashMode>(
            "ProfessionPreferences",
            "key_flash_mode_of_front",
            FlashMode.OFF
        ) {
            override fun typeToInt(value: FlashMode): Int = value.value

            override fun intToType(value: Int): FlashMode = FlashMode.valueOf(value)
        }
    override val flashModeOfBack: Preferences.TypePreference<FlashMode> =
        object : Preferences.TypePreference<FlashMode>(
            "ProfessionPreferences",
            "key_flash_mode_of_back",
            FlashMode.OFF
        ) {
            override fun typeToInt(value: FlashMode): Int = value.value

            override fun intToType(value: Int): FlashMode = FlashMode.valueOf(value)
        }

    /**
     * Unlike the photo-mode reset, there is no low-battery check: after the base reset, only the
     * flash of the current facing returns to OFF.
     */
    override fun resetSettingPreferences() {
        super.resetSettingPreferences()
        when (cameraFacing.get()) {
            CameraFacing.FRONT -> flashModeOfFront.reset()
            CameraFacing.BACK -> flashModeOfBack.reset()
            else -> {}
        }
    }

}
