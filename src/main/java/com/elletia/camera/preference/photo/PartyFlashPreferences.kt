package com.elletia.camera.preference.photo

object PartyFlashPreferences : PartyPreferences() {

    /**
     * Resets the super settings first, then grid, touch capture, watermark, makeup and delay
     * settings.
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
