/*
 * Party flash mode settings: flags for flash capture and HDR, both off by default, and a reset
 * that runs the parent reset and then restores a fixed set of shared photo toggles.
 */
package com.elletia.camera.preference.photo

object PartyFlashPreferences : PartyPreferences() {

    private const val MODULE_NAME = "PartyFlashPreferences"

    val isFlashCaptureEnabled = BooleanPreference(MODULE_NAME, "key_is_flash_capture_enabled", false)
    val isHdrEnabled = BooleanPreference(MODULE_NAME, "key_is_hdr_enabled", false)

    /**
     * isFlashCaptureEnabled and isHdrEnabled are not reset here.
     */
    override fun resetSettingPreferences() {
        super.resetSettingPreferences()
        isGridLineEnabled.reset()
        isTouchCaptureEnabled.reset()
        isWaterMarkEnabled.reset()
        isMaleMakeupEnabled.reset()
        isDarkCircleEnabled.reset()
        isToothWhitenEnabled.reset()
        isCleanAcneEnabled.reset()
        delayCapture.reset()
        isRemoveNevusEnabled.reset()
        isSmileLinesEnabled.reset()
    }
}
