/*
 * Re-applies the flash mode to the capture session each time the observable flash-mode value
 * changes. The constructor registers a listener on the provider, init builds the FlashModeCommand
 * for a session, and release unregisters the listener.
 */
package com.elletia.camera.controller

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.flash.FlashModeCommand
import com.elletia.library.mcamera.util.ObservableProvider

class FlashModeController(
    private val cameraCommandExecutor: CameraCommandExecutor,
    private val flashModeProvider: ObservableProvider<FlashMode>
) {
    private val onFlashModeChangeListener = OnFlashModeChangeListener()
    private var flashModeCommand: FlashModeCommand? = null

    init {
        // Registered at construction, before init, so it is live for the whole life of the object
        // until release.
        flashModeProvider.addOnValueChangeListener(onFlashModeChangeListener)
    }

    fun init(captureSession: MCameraCaptureSession, requestTemplate: RequestTemplate) {
        // Each call replaces the command, so after a new session init must be called again.
        flashModeCommand = FlashModeCommand(captureSession, requestTemplate)
    }

    fun release() {
        flashModeProvider.removeOnValueChangeListener(onFlashModeChangeListener)
    }

    private inner class OnFlashModeChangeListener : ObservableProvider.OnValueChangeListener<FlashMode> {
        override fun onValueChanged(value: FlashMode) {
            // The new value isn't passed; the same command instance is executed on every change.
            cameraCommandExecutor.execute(flashModeCommand)
        }
    }
}
