/*
 * Keeps the settings for the intent-launched video flow, overriding aspect ratio, both flash modes
 * and camera facing from BaseCameraPreferences. Each override converts its enum to an Int for
 * storage and back with valueOf. The flash and facing keys are the same as in
 * PhotoIntentPreferences, and only the module name differs between the two flows.
 */
package com.elletia.camera.preference.intent

import com.elletia.camera.preference.BaseCameraPreferences
import com.elletia.camera.preference.Preferences
import com.elletia.camera.type.AspectRatio
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode

object VideoIntentPreferences : BaseCameraPreferences() {

    private const val MODULE_NAME = "VideoIntentPreferences"

    /**
     * Aspect ratio is stored by its id rather than a value field, and it starts at RATIO_4_3.
     */
    override val aspectRatio = object : Preferences.TypePreference<AspectRatio>(
            MODULE_NAME, "key_aspect_ratio",
            AspectRatio.RATIO_4_3, true) {
        override fun typeToInt(value: AspectRatio) = value.id
        override fun intToType(value: Int) = AspectRatio.valueOf(value)
    }

    override val flashModeOfFront = object : Preferences.TypePreference<FlashMode>(
            MODULE_NAME, "key_flash_mode_of_front",
            FlashMode.OFF) {
        override fun typeToInt(value: FlashMode) = value.value
        override fun intToType(value: Int) = FlashMode.valueOf(value)
    }

    override val flashModeOfBack = object : Preferences.TypePreference<FlashMode>(
            MODULE_NAME, "key_flash_mode_of_back",
            FlashMode.OFF) {
        override fun typeToInt(value: FlashMode) = value.value
        override fun intToType(value: Int) = FlashMode.valueOf(value)
    }

    override val cameraFacing = object : Preferences.TypePreference<CameraFacing>(
            MODULE_NAME, "key_camera_facing",
            CameraFacing.BACK) {
        override fun typeToInt(value: CameraFacing) = value.value
        override fun intToType(value: Int) = CameraFacing.valueOf(value)
    }

}
