/*
 * Runnable that calls startVideoRecording with 3270L and true.
 */
package com.elletia.camera.mode.photo.movie

internal class DelayedGifStart(private val mode: MovieMode) : Runnable {
    override fun run() {
        mode.startVideoRecording(3270L, true)
    }

}
