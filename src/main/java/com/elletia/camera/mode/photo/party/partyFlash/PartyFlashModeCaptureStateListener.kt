/*
 * Pushes each capture state change to the mode's view on the main thread.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import androidx.lifecycle.Lifecycle
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.util.ObservableProvider

class PartyFlashModeCaptureStateListener(
    private val mode: PartyFlashMode
) : ObservableProvider.OnValueChangeListener<PartyFlashCaptureState> {
    override fun onValueChanged(value: PartyFlashCaptureState) {
        ThreadManager.runOnMainThread {
            val lifecycle: Lifecycle = mode.lifecycle
            // Skipped if the mode's lifecycle has fallen below CREATED by the time the task runs.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                mode.view.setCaptureState(value)
            }
        }
    }
}
