/*
 * Base for party child modes. Its settings are providers that read PartyChildPreferences on each
 * get, except the dark-circle and smile-line flags, which read PhotoChildPreferences. Flash mode
 * is stored separately for the front and back cameras, chosen by the current facing. Subclasses
 * supply aspect-ratio info and the beauty callbacks. Resume resets the party shutter and reloads
 * beauty profiles.
 */
package com.elletia.camera.mode.photo.party

import android.util.Size

import com.elletia.camera.mode.CameraMode
import com.elletia.camera.mode.photo.party.partyFlash.PartyFlashModeIsRemoveNevusEnabled
import com.elletia.camera.preference.photo.PartyChildPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider

abstract class PartyChildMode<
        Mode,
        View,
        Camera>(
) : CameraMode<Mode, View, Camera>()
        where Mode : PartyChildMode<Mode, View, Camera>,
              View : PartyChildView<Mode, View, Camera>,
              Camera : PartyChildCamera {

    /**
     * Setting a delay writes through to the preference. ResetDefaultClickListener reads this back
     * to refresh the delay UI.
     */
    val delayCaptureTime = ObservableProvider(object : SettableProvider<DelayCapture> {
        override fun set(value: DelayCapture) = PartyChildPreferences.delayCapture.set(value)
        override fun get(): DelayCapture = PartyChildPreferences.delayCapture.get()
    })
    val isDistortionCorrectionEnabled = object : Provider<Boolean> {
        override fun get(): Boolean = PartyChildPreferences.isDistortionCorrectionEnabled.get()
    }

    /**
     * This is open so a subclass can use a different source. The default reads the party
     * preference.
     */
    open val isTouchCaptureEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean = PartyChildPreferences.isTouchCaptureEnabled.get()
    }

    /**
     * Unlike the party flags here, this flag and the smile-line flag come from
     * PhotoChildPreferences.
     */
    val isDarkCircleEnabled = object : Provider<Boolean> {
        override fun get(): Boolean = PhotoChildPreferences.isDarkCircleEnabled.get()
    }

    val isSmileLinesEnabled = object : Provider<Boolean> {
        override fun get(): Boolean = PhotoChildPreferences.isSmileLinesEnabled.get()
    }

    val isToothWhitenEnabled = object : Provider<Boolean> {
        override fun get(): Boolean = PartyChildPreferences.isToothWhitenEnabled.get()
    }

    val isCleanAcneEnabled = object : Provider<Boolean> {
        override fun get(): Boolean = PartyChildPreferences.isCleanAcneEnabled.get()
    }

    val isMaleMakeupEnabled = object : Provider<Boolean> {
        override fun get(): Boolean = PartyChildPreferences.isMaleMakeupEnabled.get()
    }

    override val flashModeProvider: ObservableProvider<FlashMode> =
            ObservableProvider(object : SettableProvider<FlashMode> {
                override fun set(value: FlashMode) {
                    // Each facing has its own store, so a value set while facing FRONT does not
                    // change the BACK setting.
                    when (cameraFacing.get()) {
                        CameraFacing.FRONT -> PartyChildPreferences.flashModeOfFront.set(value)
                        CameraFacing.BACK -> PartyChildPreferences.flashModeOfBack.set(value)
                    }
                }

                // Reads from the same per-facing store, so after a camera switch it returns that
                // camera's own mode.
                override fun get(): FlashMode =
                        when (cameraFacing.get()) {
                            CameraFacing.FRONT -> PartyChildPreferences.flashModeOfFront
                            CameraFacing.BACK -> PartyChildPreferences.flashModeOfBack
                        }.get()
            })

    //帧数据尺寸 320*640 480*640 480*480
    protected fun getFrameDataSize(aspectRatio: AspectRatio): Size = when (aspectRatio) {
        // Any ratio other than these three falls through to Size(0, 0) instead of failing.
        AspectRatio.RATIO_18_9 -> Size(320, 640)
        AspectRatio.RATIO_4_3 -> Size(480, 640)
        AspectRatio.RATIO_1_1 -> Size(480, 480)
        else -> Size(0, 0)
    }

    abstract val isContinuousCaptureEnabled: Boolean

    /**
     * The base reports false, and a subclass that captures continuously overrides it.
     */
    open val isContinuousCapturing: Boolean
        get() = false

    // Defaults to 0, as in the photo child modes; the nullable type lets subclasses report no count.
    open val counting: Int?
        get() = 0

    // The live device orientation; a subclass may hold the orientation of its last capture instead.
    open val deviceOrientation: Provider<Int> = DeviceOrientationProvider(this)

    /**
     * Defaults to the party flash mode's nevus flag. A subclass may override it.
     */
    open val isRemoveNevusEnabled: Provider<Boolean> = PartyFlashModeIsRemoveNevusEnabled()

    /**
     * These are no-op defaults, so a subclass overrides only what it supports.
     */
    open fun setShutterButtonMode(mode: Int) {}

    open fun setAspectRatio(aspectRatio: AspectRatio) {}
    /**
     * Subclasses must map each ratio and facing to an AspectRatioInfo.
     */
    abstract fun getAspectRatioInfo(aspectRatio: AspectRatio, facing: CameraFacing): AspectRatioInfo
    open fun startContinuousCapture() {}
    open fun stopContinuousCapture() {}
    /**
     * Each subclass must handle catch-light changes, makeup levels by type and face-type
     * selection.
     */
    abstract fun onBeautyEyeChange(eyeEnum: CatchLightEnum, mode: CameraBeautySelector.BeautyMode?)
    abstract fun setMakeupFilterLevel(type: Int, level: Int)
    abstract fun onFaceTypeChange(mode: CameraBeautySelector.BeautyMode, modes: ArrayList<CameraBeautySelector.BeautyMode>)

    override fun onResume() {
        super.onResume()
        // With skipFirstResume set, this returns before the shutter reset and the reload.
        // Otherwise parentMode must be non-null, or the !! throws, and its view must be a
        // PartyView.
        if (cameraActivity.skipFirstResume) return
        (parentMode!!.view as PartyView).shutterButton?.setMode(1)
        // Profile data reloads on the mode thread, not the caller's.
        ThreadManager.runOnModeThread { BeautyProfileManager.initAllBeautyProfileData() }
    }

    override fun onPause() {
        super.onPause()
        if (cameraActivity.skipFirstPause) return
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
