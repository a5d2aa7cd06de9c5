/*
 * Handles a recording error by stopping the current GIF or video recording, but only while movie
 * mode is the parent's active child mode.
 */
package com.elletia.camera.mode.photo.movie

import com.elletia.camera.mode.BaseMode
import com.elletia.library.util.Logger

internal class StopRecordingOnError(private val listener: MovieMode.OnRecordListener) : () -> Unit {
    override fun invoke() {
        // A missing parent mode throws; when another child mode is active, the error is only
        // logged.
        val mode: BaseMode<*, *> = listener.movieMode.parentMode ?: throw kotlin.NullPointerException()
        if (mode.childMode is MovieMode) {
            if (listener.movieMode.view.isGifModeOpen) {
                //停止gif录制
                listener.movieMode.view.awaitDecodeGif(forceStopNow = true)
            } else {
                //停止录制
                listener.movieMode.view.stopRecord(false, true)
            }
            // startTime is reset after either kind of stop; the logging branch leaves it
            // unchanged.
            listener.startTime = 0
        } else {
            Logger.e("MovieMode", "onRecordError")
        }
        return
    }

}
