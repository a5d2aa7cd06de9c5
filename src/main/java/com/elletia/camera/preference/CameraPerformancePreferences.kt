/*
 * Holds battery and thermal flags in memory only. Each flag is resetable, so its value sits in the
 * shared boolean maps under "PerformanceStatePreferences" plus the key and is never written to
 * that file. recoverBatteryState clears the three battery flags back to false and leaves
 * isFlashTemperatureHigh unchanged.
 */
package com.elletia.camera.preference

object CameraPerformancePreferences : Preferences() {
    private const val KEY_PREFERENCES_NAME = "PerformanceStatePreferences"

    val isFlashBatteryLow = BooleanPreference(sharedPreferName = KEY_PREFERENCES_NAME, key = "key_is_flash_battery_low", defaultValue = false, resetable = true)
    val isVideoBatteryLow = BooleanPreference(sharedPreferName = KEY_PREFERENCES_NAME, key = "key_is_video_battery_low", defaultValue = false, resetable = true)
    val isLowerBatteryStateChange = BooleanPreference(sharedPreferName = KEY_PREFERENCES_NAME, key = "key_lower_battery_state_change", defaultValue = false, resetable = true)

    val isFlashTemperatureHigh = BooleanPreference(sharedPreferName = KEY_PREFERENCES_NAME, key = "key_is_flash_thermal_high", defaultValue = false, resetable = true)

    fun recoverBatteryState() {
        isFlashBatteryLow.reset()
        isVideoBatteryLow.reset()
        isLowerBatteryStateChange.reset()
    }
}
