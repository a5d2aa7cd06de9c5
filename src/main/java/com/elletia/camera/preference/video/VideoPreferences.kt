/*
 * Keeps video settings in the VideoPreferences file on top of the shared camera preferences: a
 * flash mode for each facing, an EIS flag, the aspect ratio and four beauty strengths. Enum-valued
 * settings are stored as ints through `TypePreference` overrides that convert in both directions.
 * `resetSettingPreferences` runs the base reset first, then resets the flash mode of the stored
 * facing and the EIS flag.
 */
package com.elletia.camera.preference.video

import com.elletia.camera.preference.BaseCameraPreferences
import com.elletia.camera.preference.Preferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode

object VideoPreferences : BaseCameraPreferences() {

    override val flashModeOfFront = object : Preferences.TypePreference<FlashMode>(FILENAME,
            "key_flash_mode_of_front", FlashMode.OFF) {

        override fun typeToInt(value: FlashMode): Int {
            return value.value
        }

        override fun intToType(value: Int): FlashMode {
            return FlashMode.valueOf(value)
        }
    }

    override val flashModeOfBack = object : Preferences.TypePreference<FlashMode>(FILENAME,
            "key_flash_mode_of_back", FlashMode.OFF) {

        override fun typeToInt(value: FlashMode): Int {
            return value.value
        }

        override fun intToType(value: Int): FlashMode {
            return FlashMode.valueOf(value)
        }
    }


    val eisEnabled = Preferences.BooleanPreference(FILENAME, "key_eis_of_video", true)
    override val aspectRatio: Preferences.TypePreference<AspectRatio> =
            object : Preferences.TypePreference<AspectRatio>(FILENAME, "key_aspect_ratio",
                    AspectRatio.RATIO_4_3, true) {
                override fun typeToInt(value: AspectRatio): Int {
                    return value.id
                }

                override fun intToType(value: Int): AspectRatio {
                    return AspectRatio.valueOf(value)
                }
            }

    /**
     * The buffing default is read from the guest profile when this object is first initialized.
     * The `!!` throws there if that profile returns null.
     */
    val beautyBuff = Preferences.IntPreference(FILENAME, "key_beauty_buff", BeautyProfileManager.getGuestDefaultParams()!!.buffing)
    val beautyHead = Preferences.IntPreference(FILENAME, "key_beauty_head", 30)
    val beautySlimbody = Preferences.IntPreference(FILENAME, "key_beauty_slimbody", 30)
    val beautyLeg = Preferences.IntPreference(FILENAME, "key_beauty_leg", 30)

    /**
     * Resets setting preferences.
     */
    override fun resetSettingPreferences() {
        super.resetSettingPreferences()
        // Only the currently stored facing is reset, so the other facing keeps its saved mode. For
        // example, with FRONT stored, `flashModeOfBack` is left as set.
        when (cameraFacing.get()) {
            CameraFacing.FRONT -> flashModeOfFront.reset()
            CameraFacing.BACK -> flashModeOfBack.reset()
        }
        eisEnabled.reset()
    }

    /**
     * As a `const` it is a compile-time constant, so the property initializers above can already
     * use it.
     */
    private const val FILENAME = "VideoPreferences"
}
