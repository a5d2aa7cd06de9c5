/*
 * Shared base for photo child modes, tying a mode to its view and camera types through
 * self-referencing generic bounds. Most settings are providers that read PhotoChildPreferences on
 * every get rather than caching, so a stored change shows up at the next read. Flash mode and
 * delay capture can also be set through ObservableProvider wrappers. Flash mode is kept per camera
 * facing, picked from cameraFacing at the time of each call. On resume, beauty profile data is
 * reloaded on the mode thread unless the activity asks to skip the first resume.
 */
package com.elletia.camera.mode.photo

import android.util.Size
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.camera.util.beautyprof.BeautyProfileManager

abstract class PhotoChildMode<Mode, View, Camera> : CameraMode<Mode, View, Camera>() where
Mode : PhotoChildMode<Mode, View, Camera>,
View : PhotoChildView<Mode, View, Camera>,
Camera : PhotoChildCamera {

    // Nullable by type, but the default getter returns 0.
    open val counting: Int?
        get() = 0

    // Returns the fixed id "0" unless a subclass overrides it.
    open val currentCameraId:String
    get() {
        return "0"
    }

    abstract fun capture()

    // 18:9 maps to 320x640, 4:3 to 480x640 and 1:1 to 480x480; any other ratio gives 0x0, so size
    // is never null at the return.
    protected fun getFrameDataSize(aspectRatio: AspectRatio): Size {
        var size: Size? = null
        when (aspectRatio) {
            AspectRatio.RATIO_18_9-> size=Size(320, 640)
            AspectRatio.RATIO_4_3-> size=Size(480, 640)
            AspectRatio.RATIO_1_1-> size=Size(480, 480)
            else-> size=Size(0, 0)
        }
        return size!!
    }


    open fun startContinuousCapture() {}

    open fun setShutterButtonMode(mode: Int) {}

    open fun setAspectRatio(aspectRatio: AspectRatio) {}

    open fun stopContinuousCapture() {}

    override val flashModeProvider=ObservableProvider<FlashMode>(object: SettableProvider<FlashMode> {
        override fun get(): FlashMode {
            // The when covers both facings, so no else is needed; front and back use separate
            // preferences, so a facing switch changes which value is read.
            return when (this@PhotoChildMode.cameraFacing.get()) {
                CameraFacing.FRONT-> PhotoChildPreferences.flashModeOfFront.get()
                CameraFacing.BACK-> PhotoChildPreferences.flashModeOfBack.get()
            }
        }

        // Writes only to the current facing's preference; setting a mode while facing front leaves
        // the stored back mode untouched.
        override fun set(value: FlashMode) {
            when (this@PhotoChildMode.cameraFacing.get()) {
                CameraFacing.FRONT-> PhotoChildPreferences.flashModeOfFront.set(value)
                CameraFacing.BACK-> PhotoChildPreferences.flashModeOfBack.set(value)
            }
        }
    })

    // Reads the activity's orientation observer on each get, so the value follows the latest
    // orientation, not one taken at construction.
    open val deviceOrientation=object:Provider<Int> {
        override fun get(): Int {
            return cameraActivity.deviceOrientationObserver.deviceOrientation
        }
    }


    open val delayCaptureTime=ObservableProvider<DelayCapture>(object: SettableProvider<DelayCapture> {
        override fun get(): DelayCapture {
            return PhotoChildPreferences.delayCapture.get()
        }

        override fun set(value: DelayCapture) {
            PhotoChildPreferences.delayCapture.set(value)
        }
    })

    // Read-only Provider over a preference; the beauty toggles below follow the same pattern, each
    // calling get on its preference per read.
    open val isDistortionCorrectionEnabled=object:Provider<Boolean> {
        override fun get(): Boolean {
          return PhotoChildPreferences.isDistortionCorrectionEnabled.get()
        }
    }

    open val isToothWhitenEnabled=object:Provider<Boolean> {
    override fun get(): Boolean {
        return PhotoChildPreferences.isToothWhitenEnabled.get()
    }
    }


    open val isCleanAcneEnabled=object:Provider<Boolean> {
        override fun get(): Boolean {
          return PhotoChildPreferences.isCleanAcneEnabled.get()
        }
    }

    open val isRemoveNevusEnabled=object:Provider<Boolean> {
        override fun get(): Boolean {
            return PhotoChildPreferences.isRemoveNevusEnabled.get()
        }
    }

    open val isDarkCircleEnabled=object:Provider<Boolean> {
        override fun get(): Boolean {
            return PhotoChildPreferences.isDarkCircleEnabled.get()
        }
    }


    open val isSmileLinesEnabled=object:Provider<Boolean> {
        override fun get(): Boolean {
          return PhotoChildPreferences.isSmileLinesEnabled.get()
        }
    }

    open val isMaleMakeupEnabled=object:Provider<Boolean> {
        override fun get(): Boolean {
            return PhotoChildPreferences.isMaleMakeupEnabled.get()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // When the activity flags the first resume to be skipped, beauty profile data is not
        // initialised on this call.
        if (cameraActivity.skipFirstResume) {
            return
        }
        // Posted to the mode thread, so onResume returns without waiting for the profile data to
        // load.
        ThreadManager.runOnModeThread {BeautyProfileManager.initAllBeautyProfileData()}

    }

    override fun onPause() {
        super.onPause()
        if (cameraActivity.skipFirstPause) {}
    }


    abstract fun getAspectRatioInfo(mAspectRatio: AspectRatio, mCameraFacing: CameraFacing): AspectRatioInfo


}
