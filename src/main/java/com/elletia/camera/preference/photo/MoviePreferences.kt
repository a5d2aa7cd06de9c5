/*
 * Movie photo mode settings: a blurry number defaulting to 10, its own aspect ratio stored by id
 * with RATIO_4_3 as the default, and a settings reset that takes flash battery state into account.
 */
package com.elletia.camera.preference.photo

import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.Preferences
import com.elletia.camera.type.AspectRatio
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode

object MoviePreferences : PhotoPreferences() {

    private const val MODULE_NAME = "MoviePreferences"

    val blurryNumber = Preferences.IntPreference(MODULE_NAME, "key_blurry_number", 10)

    override val aspectRatio = object : Preferences.TypePreference<AspectRatio>(
            MODULE_NAME, "key_aspect_ratio",
            AspectRatio.RATIO_4_3, true) {
        override fun typeToInt(value: AspectRatio) = value.id
        override fun intToType(value: Int) = AspectRatio.valueOf(value)
    }

    override fun resetSettingPreferences() {
        super.resetSettingPreferences()
        // With a low flash battery, both flash modes are forced OFF instead of reset, so a reset
        // cannot turn flash back on. Otherwise only the flash mode of the current camera facing is
        // reset, and the other one keeps its value.
        if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
            flashModeOfFront.set(FlashMode.OFF)
            flashModeOfBack.set(FlashMode.OFF)
        } else {
            when (cameraFacing.get()) {
                CameraFacing.FRONT -> flashModeOfFront.reset()
                CameraFacing.BACK -> flashModeOfBack.reset()
                else -> {
                }
            }
        }
        isTouchCaptureEnabled.reset()
        isWaterMarkEnabled.reset()
        isMaleMakeupEnabled.reset()
        isDarkCircleEnabled.reset()
        isSmileLinesEnabled.reset()
        isToothWhitenEnabled.reset()
        isCleanAcneEnabled.reset()
        delayCapture.reset()
        isRemoveNevusEnabled.reset()
    }
}
