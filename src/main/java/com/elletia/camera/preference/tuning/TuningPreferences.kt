/*
 * Declares the settings kept in the TuningPreferences file: a camera id string defaulting to "0",
 * a flash mode off by default, and a touch-capture flag off by default.
 */
package com.elletia.camera.preference.tuning

import com.elletia.camera.preference.BaseCameraPreferences
import com.elletia.camera.preference.Preferences
import com.elletia.library.mcamera.flash.FlashMode

object TuningPreferences : BaseCameraPreferences() {
    private const val FILENAME = "TuningPreferences"

    val cameraId = Preferences.StringPreference(FILENAME, "key_camera_id", "0")

    val flashMode =
            object : Preferences.TypePreference<FlashMode>(FILENAME, "key_flash_mode", FlashMode.OFF) {
                override fun typeToInt(value: FlashMode): Int = value.value

                // The flash mode is stored as its integer `value`, and `FlashMode.valueOf` maps
                // that integer back on read.
                override fun intToType(value: Int): FlashMode = FlashMode.valueOf(value)
            }

    val isTouchCaptureEnabled = Preferences.BooleanPreference(FILENAME, "key_is_touch_capture_enabled", false)

    // Front and back share the single flash mode preference.
    override val flashModeOfBack = flashMode
    /**
     * Because this is the same object rather than a second preference, a set or reset through
     * either facing changes the one stored key.
     */
    override val flashModeOfFront = flashModeOfBack
}
