/*
 * Runnable that calls startVideoRecording with 10000L and no second argument.
 */
package com.elletia.camera.mode.photo.movie

internal class DelayedVideoStart(private val mode: MovieMode) : Runnable {
    override fun run() {
        mode.startVideoRecording(10000L)
    }

}
