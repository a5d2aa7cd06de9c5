/*
 * Party panorama settings with their own aspect ratio, stored by id and defaulting to RATIO_4_3,
 * and a reset narrower than the other modes.
 */
package com.elletia.camera.preference.photo

import android.annotation.SuppressLint

import com.elletia.camera.preference.Preferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.LocationManager

object PartyPanoramaPreferences : PartyPreferences() {

    private const val MODULE_NAME = "PartyPanoramaPreferences"

    override val aspectRatio = object : Preferences.TypePreference<AspectRatio>(
            MODULE_NAME, "key_aspect_ratio",
            AspectRatio.RATIO_4_3, true) {
        override fun typeToInt(value: AspectRatio) = value.id
        override fun intToType(value: Int) = AspectRatio.valueOf(value)
    }

    @SuppressLint("MissingSuperCall")
    override fun resetSettingPreferences() {
        isTouchCaptureEnabled.reset()
        isFrontMirrorEnabled.reset()
        isTakePictureSoundEnabled.reset()
        isVolKeyCaptureEnabled.reset()
        if (LocationManager.hasPermission())
            isSaveLocationEnabled.set(true)
        else
            isSaveLocationEnabled.set(false)
    }

}
