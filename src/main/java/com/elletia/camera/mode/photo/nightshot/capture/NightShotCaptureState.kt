/*
 * Two calls through which a running night-shot capture can be ended early.
 */
package com.elletia.camera.mode.photo.nightshot.capture

interface NightShotCaptureState {
    fun quitCaptureDirectly()
    fun stopCaptureSafety()

    companion object
}
