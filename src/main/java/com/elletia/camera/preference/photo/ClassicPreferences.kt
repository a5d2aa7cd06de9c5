/*
 * Adds classic photo mode settings to PhotoPreferences: per-camera AI beauty and HD quality flags,
 * a low-light threshold and one-time dialog flags. isAiBeautyEnabled reads cameraFacing on every
 * get and set to pick the front or back flag, so its callers never choose a camera themselves.
 * resetSettingPreferences runs the parent reset first and then restores a fixed list of shared
 * photo toggles.
 */
package com.elletia.camera.preference.photo

import com.elletia.camera.preference.Preferences
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.SettableProvider

object ClassicPreferences : PhotoPreferences() {

    private const val MODULE_NAME = "ClassicPreferences"

    val isFrontAiBeautyEnabled = Preferences.BooleanPreference(MODULE_NAME, "key_front_ai_beauty", false)
    val isBackAiBeautyEnabled = Preferences.BooleanPreference(MODULE_NAME, "key_back_ai_beauty", false)
    val isFrontHdQualityEnabled = Preferences.BooleanPreference(MODULE_NAME, "key_front_hd_quality", false)
    val isBackHdQualityEnabled = Preferences.BooleanPreference(MODULE_NAME, "key_back_hd_quality", false)

    /**
     * AI beauty of the camera that cameraFacing names: reads and writes its front or back flag.
     */
    val isAiBeautyEnabled: ObservableProvider<Boolean> = ObservableProvider(object : SettableProvider<Boolean> {
        // The flag is resolved on each call, so after cameraFacing changes, the same provider
        // targets the other flag. For example, with FRONT, set(true) writes key_front_ai_beauty.
        // Any facing other than FRONT uses the back flag.
        private fun facingPreference() =
                if (cameraFacing.get() == CameraFacing.FRONT) isFrontAiBeautyEnabled else isBackAiBeautyEnabled

        override fun set(value: Boolean) = facingPreference().set(value)

        override fun get(): Boolean = facingPreference().get()
    })

    /**
     * The low-light tip needs at least this preview exposure index; 0 leaves it to the scene
     * brightness alone.
     */
    val cameraLowLightExpIndexThreshold = Preferences.IntPreference(MODULE_NAME, "key_camera_low_light_exp_index_threshold", 0)

    val isShowAiBeautyDialog = Preferences.BooleanPreference(MODULE_NAME, "key_show_ai_dialog", true)
    val isShowHdDialog = Preferences.BooleanPreference(MODULE_NAME, "key_show_hd_dialog", true)
    val isShowWideDialog = Preferences.BooleanPreference(MODULE_NAME, "key_show_wide_dialog", true)

    /**
     * Leaves this object's AI beauty, HD quality, threshold and show-dialog entries untouched, so
     * a settings reset keeps them.
     */
    override fun resetSettingPreferences() {
        super.resetSettingPreferences()
        isGridLineEnabled.reset()
        isTouchCaptureEnabled.reset()
        isWaterMarkEnabled.reset()
        isDistortionCorrectionEnabled.reset()
        isMaleMakeupEnabled.reset()
        isDarkCircleEnabled.reset()
        isToothWhitenEnabled.reset()
        isCleanAcneEnabled.reset()
        isSmileLinesEnabled.reset()
        delayCapture.reset()
        isRemoveNevusEnabled.reset()
        captureHdrSwitchFront.reset()
        captureOpenEyeFront.reset()
        captureHdrSwitchBack.reset()
        captureOpenEyeBack.reset()
    }
}
