/*
 * get() always returns false, while set() writes the value to the stored party flash HDR
 * preference.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import com.elletia.camera.preference.photo.PartyFlashPreferences
import com.elletia.library.mcamera.util.SettableProvider

class PartyFlashModeHdrSwitchProvider : SettableProvider<Boolean> {
    override fun get(): Boolean {
        return false
    }

    override fun set(value: Boolean) {
        PartyFlashPreferences.captureHdrSwitchBack.set(value)
    }
}
