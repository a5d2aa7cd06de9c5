/*
 * Writes the current shoot settings into Analytics as string parameters each time this no-argument
 * function is invoked. The constructor captures the active mode and several caller flags, while
 * the PhotoChildPreferences toggles are read live inside invoke, so they reflect settings at call
 * time rather than at construction. Most features get one of two fixed labels, chosen by the same
 * condition in each branch; sd_state has three. The last step reads back the slender_onoff_1 value
 * written earlier in the same call, so that write must stay ahead of it.
 */
package com.elletia.camera.analytics

import com.elletia.camera.CameraApplication
import com.elletia.camera.mode.BaseMode
import com.elletia.camera.mode.intent.photo.IntentPhotoMode
import com.elletia.camera.mode.photo.classic.ClassicMode
import com.elletia.camera.mode.photo.movie.MovieMode
import com.elletia.camera.mode.photo.nightshot.NightShotMode
import com.elletia.camera.mode.photo.party.partyFlash.PartyFlashMode
import com.elletia.camera.preference.photo.PhotoChildPreferences

/**
 * mode may be null; then no shoot_mode is written and every mode-dependent check below falls to
 * its else branch.
 */
internal class ShootParamsAnalyticsLambda(
    private val mode: BaseMode<*, *>?,
    private val isPartyFlash: Boolean,
    private val isPanorama: Boolean,
    private val isBeautyBodyEnable: Boolean,
    private val isStandard: Boolean,
    private val cameraId: String,
    private val isAiBeautyEnable: Boolean
) : () -> Unit {
    override fun invoke() {

        // The when is a statement with no else branch, so a null mode or any mode outside these
        // five types writes no shoot_mode at all.
        when (mode) {
            is ClassicMode -> when {
                // Branch order sets precedence: with the eye switch on, this label wins even when
                // AI beauty or HD is also enabled.
                mode.eyeSwitchProvider.get() -> Analytics.putAnalyzeString("shoot_mode", "\u95ed\u773c\u4fee\u590d")
                mode.isAiBeautyEnabled.get() -> Analytics.putAnalyzeString("shoot_mode", "AI\u7f8e\u989c")
                // HD is reached only when neither the eye switch nor AI beauty is on, although the
                // hd key below is still set from HD alone.
                mode.isHdQualityEnabled.get() -> Analytics.putAnalyzeString("shoot_mode", "\u9ad8\u6e05")
                else -> Analytics.putAnalyzeString("shoot_mode", "\u7ecf\u5178")
            }
            is MovieMode -> when {
                mode.view.isFilmModeOpened -> Analytics.putAnalyzeString("shoot_mode", "\u7535\u5f71\u753b\u5e45")
                else -> Analytics.putAnalyzeString("shoot_mode", "\u7535\u5f71")
            }
            is NightShotMode -> Analytics.putAnalyzeString("shoot_mode", "\u8d85\u7ea7\u591c\u666f")
            is PartyFlashMode -> when {
                // Flash capture outranks the eye switch here, the reverse of nothing; with both
                // on, only the flash label is recorded as shoot_mode, while repair below still
                // records the eye switch.
                mode.isFlashCaptureEnabled.get() -> Analytics.putAnalyzeString("shoot_mode", "\u6d3e\u5bf9\u6253\u95ea\u6a21\u5f0f")
                mode.eyeSwitchProvider.get() -> Analytics.putAnalyzeString("shoot_mode", "\u95ed\u773c\u4fee\u590d")
                else -> Analytics.putAnalyzeString("shoot_mode", "\u6d3e\u5bf9\u540e\u7f6e")
            }
            is IntentPhotoMode -> Analytics.putAnalyzeString("shoot_mode", "\u4e09\u65b9\u8c03\u7528")

        }

        // The is check smart-casts mode to ClassicMode, so HD is only ever reported as enabled for
        // that mode.
        if (mode is ClassicMode && mode.isHdQualityEnabled.get()) {
            Analytics.putAnalyzeString("hd", "\u5f00")
        } else {
            Analytics.putAnalyzeString("hd", "\u5173")
        }

        if (isPartyFlash) {
            Analytics.putAnalyzeString("party", "\u5f00")
        } else {
            Analytics.putAnalyzeString("party", "\u5173")
        }
        // && binds tighter than ||, so this reads as (ClassicMode with eye switch) or
        // (PartyFlashMode with eye switch); each type needs its own is check for the smart cast to
        // reach eyeSwitchProvider.
        if (mode is ClassicMode && mode.eyeSwitchProvider.get()  || mode is PartyFlashMode && mode.eyeSwitchProvider.get()) {
            Analytics.putAnalyzeString("repair", "\u5f00")
        } else {
            Analytics.putAnalyzeString("repair", "\u5173")
        }

        if (isPanorama) {
            Analytics.putAnalyzeString("panorama", "\u5f00")
        } else {
            Analytics.putAnalyzeString("panorama", "\u5173")
        }

        if (isBeautyBodyEnable) {
            Analytics.putAnalyzeString("slender_onoff_1", "\u5f00")
        } else {
            Analytics.putAnalyzeString("slender_onoff_1", "\u5173")
        }
        if (isStandard) {
            Analytics.putAnalyzeString("shoot_type", "\u6807\u51c6")
        } else {
            Analytics.putAnalyzeString("shoot_type", "\u8fde\u62cd")
        }
        // The camera label is derived from the raw cameraId by AnalyticsHelper.getCamera.
        Analytics.putAnalyzeString("camera", AnalyticsHelper.getCamera(cameraId))

        // Only ClassicMode delegates HDR reporting to AnalyticsHelper, which takes no arguments
        // and so uses its own state; every other mode, including null, gets the same fixed label
        // for both keys.
        if(mode is ClassicMode){
           AnalyticsHelper.setHdrParamsAnalytics()
        }else{
            Analytics.putAnalyzeString("hdr_status", "\u5173")
            Analytics.putAnalyzeString("hdr_mode", "\u5173")
        }

       // The constructor flag takes precedence; its ai_beauty_from label is the same string as
       // NightShotMode's shoot_mode label.
       if(isAiBeautyEnable){
           Analytics.putAnalyzeString("ai_beauty", "\u5f00")
           Analytics.putAnalyzeString("ai_beauty_from", "\u8d85\u7ea7\u591c\u666f")
           AnalyticsHelper.onEventAiBeautyShot()
       }else {
           // Here ai_beauty_from reuses ClassicMode's AI beauty shoot_mode label, and
           // onEventAiBeautyShot fires at most once per invoke across both paths.
           if (mode is ClassicMode && mode.isAiBeautyEnabled.get()) {
               Analytics.putAnalyzeString("ai_beauty", "\u5f00")
               Analytics.putAnalyzeString("ai_beauty_from", "AI\u7f8e\u989c")
               AnalyticsHelper.onEventAiBeautyShot()
           } else {
               // The off path writes no ai_beauty_from, so that key is left with whatever value it
               // already had.
               Analytics.putAnalyzeString("ai_beauty", "\u5173")
           }
       }

        if (PhotoChildPreferences.isVolKeyCaptureEnabled.get()) {
            Analytics.putAnalyzeString("voice_button", "\u5f00")
        } else {
            Analytics.putAnalyzeString("voice_button", "\u5173")
        }
        if (PhotoChildPreferences.isTouchCaptureEnabled.get()) {
            Analytics.putAnalyzeString("screen", "\u5f00")
        } else {
            Analytics.putAnalyzeString("screen", "\u5173")
        }
        if (PhotoChildPreferences.isTakePictureSoundEnabled.get()) {
            Analytics.putAnalyzeString("voice", "\u5f00")
        } else {
            Analytics.putAnalyzeString("voice", "\u5173")
        }
        if (PhotoChildPreferences.isSaveLocationEnabled.get()) {
            Analytics.putAnalyzeString("position", "\u5f00")
        } else {
            Analytics.putAnalyzeString("position", "\u5173")
        }
        if (PhotoChildPreferences.isCleanAcneEnabled.get()) {
            Analytics.putAnalyzeString("acne", "\u5f00")
        } else {
            Analytics.putAnalyzeString("acne", "\u5173")
        }
        if (PhotoChildPreferences.isRemoveNevusEnabled.get()) {
            Analytics.putAnalyzeString("remove_moles", "\u5f00")
        } else {
            Analytics.putAnalyzeString("remove_moles", "\u5173")
        }
        // sd_state has three outcomes: with no mounted SD card a third label is written regardless
        // of the priority-storage preference.
        if (AnalyticsUtils.isSDMounted(CameraApplication.application)) {
            if (PhotoChildPreferences.isPriorityStorageEnable.get()) {
                Analytics.putAnalyzeString("sd_state", "\u5f00")
            } else {
                Analytics.putAnalyzeString("sd_state", "\u5173")
            }
        } else {
            Analytics.putAnalyzeString("sd_state", "\u7a7a\u503c")
        }
        if (PhotoChildPreferences.isDarkCircleEnabled.get()) {
            Analytics.putAnalyzeString("dark_circles", "\u5f00")
        } else {
            Analytics.putAnalyzeString("dark_circles", "\u5173")
        }
        if (PhotoChildPreferences.isSmileLinesEnabled.get()) {
            Analytics.putAnalyzeString("smilelines_1", "\u5f00")
        } else {
            Analytics.putAnalyzeString("smilelines_1", "\u5173")
        }
        if (PhotoChildPreferences.isToothWhitenEnabled.get()) {
            Analytics.putAnalyzeString("tooth", "\u5f00")
        } else {
            Analytics.putAnalyzeString("tooth", "\u5173")
        }
        if (PhotoChildPreferences.isDistortionCorrectionEnabled.get()) {
            Analytics.putAnalyzeString("jibian", "\u5f00")
        } else {
            Analytics.putAnalyzeString("jibian", "\u5173")
        }
        if (PhotoChildPreferences.isMaleMakeupEnabled.get()) {
            Analytics.putAnalyzeString("man_makeup", "\u5f00")
        } else {
            Analytics.putAnalyzeString("man_makeup", "\u5173")
        }
        if (PhotoChildPreferences.isFrontMirrorEnabled.get()) {
            Analytics.putAnalyzeString("mirror", "\u5f00")
        } else {
            Analytics.putAnalyzeString("mirror", "\u5173")
        }
        if (PhotoChildPreferences.isWaterMarkEnabled.get()) {
            Analytics.putAnalyzeString("mark", "\u5f00")
        } else {
            Analytics.putAnalyzeString("mark", "\u5173")
        }
        if (PhotoChildPreferences.isGridLineEnabled.get()) {
            Analytics.putAnalyzeString("grid_lines", "\u5f00")
        } else {
            Analytics.putAnalyzeString("grid_lines", "\u5173")
        }
        // face_type is derived from the stored beauty face feature type id by
        // AnalyticsHelper.getFaceType.
        Analytics.putAnalyzeString("face_type", AnalyticsHelper.getFaceType(PhotoChildPreferences.beautyFaceFeatureTypeId.get()))

        // Face slimming counts as on only when body slimming is off and a face level is set
        if (Analytics.getString("slender_onoff_1") == "\u5173" && Analytics.getInt(
                "face") != 0) {
            Analytics.putAnalyzeString("face_onoff_1", "\u5f00")
        } else {
            Analytics.putAnalyzeString("face_onoff_1", "\u5173")
        }
    }
}
