/*
 * Reads the shared photo preference for removing nevus each time get() is called.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.library.mcamera.util.Provider

class PartyFlashModeIsRemoveNevusEnabled : Provider<Boolean> {
    override fun get(): Boolean {
        return PhotoChildPreferences.isRemoveNevusEnabled.get()
    }
}
