/*
 * Holds the camera settings for this intent-launched photo flow, overriding the front and back
 * flash modes and the camera facing from BaseCameraPreferences with entries under its own module
 * name. Each entry stores its enum as an Int: typeToInt writes the enum's value and intToType maps
 * a stored Int back with valueOf, so the two must stay inverse.
 */
package com.elletia.camera.preference.intent

import com.elletia.camera.preference.BaseCameraPreferences
import com.elletia.camera.preference.Preferences
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode

object PhotoIntentPreferences : BaseCameraPreferences() {

    private const val MODULE_NAME = "PhotoIntentPreferences"

    override val flashModeOfFront = object : Preferences.TypePreference<FlashMode>(
        MODULE_NAME, "key_flash_mode_of_front",
        FlashMode.OFF
    ) {
        override fun typeToInt(value: FlashMode) = value.value
        override fun intToType(value: Int) = FlashMode.valueOf(value)
    }

    override val flashModeOfBack = object : Preferences.TypePreference<FlashMode>(
        MODULE_NAME, "key_flash_mode_of_back",
        FlashMode.OFF
    ) {
        override fun typeToInt(value: FlashMode) = value.value
        override fun intToType(value: Int) = FlashMode.valueOf(value)
    }

    /**
     * Defaults to BACK until a facing has been stored.
     */
    override val cameraFacing = object : Preferences.TypePreference<CameraFacing>(
        MODULE_NAME, "key_camera_facing",
        CameraFacing.BACK
    ) {
        override fun typeToInt(value: CameraFacing) = value.value
        override fun intToType(value: Int) = CameraFacing.valueOf(value)
    }

}
