/*
 * A factory that returns a new ShakeRecorder on each call.
 */
package com.elletia.camera.mode.photo.party.partyFlash

internal object PartyFlashModeShakeRecorder : () -> ShakeRecorder {
    override fun invoke(): ShakeRecorder {
        return ShakeRecorder()
    }
}
