/*
 * An in-memory flag that starts true and holds only the last value set.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import com.elletia.library.mcamera.util.SettableProvider

class PartyFlashModeIsPartyFirstCapture : SettableProvider<Boolean> {
    private var value = true

    override fun get(): Boolean {
        return value
    }

    override fun set(value: Boolean) {
        this.value = value
    }
}
