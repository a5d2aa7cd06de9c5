/*
 * Night photo mode settings. The reset runs the parent reset, restores grid, watermark and shutter
 * sound, and then ties save-location to location permission.
 */
package com.elletia.camera.preference.photo

import android.annotation.SuppressLint

import com.elletia.camera.preference.Preferences
import com.elletia.camera.util.LocationManager

object NightPreferences : PhotoPreferences() {

    private const val MODULE_NAME = "NightPreferences"

    private val filterData = Preferences.StringPreference(MODULE_NAME, "key_filter_data")

    @SuppressLint("MissingSuperCall")
    override fun resetSettingPreferences() {
        super.resetSettingPreferences()
        isGridLineEnabled.reset()
        isWaterMarkEnabled.reset()
        isTakePictureSoundEnabled.reset()
        // Save-location ends up true only when location permission is held, so the reset never
        // leaves it on without permission.
        if (LocationManager.hasPermission())
            isSaveLocationEnabled.set(true)
        else
            isSaveLocationEnabled.set(false)
    }
}
