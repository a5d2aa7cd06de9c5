/*
 * Re-applies the capture mode to the session each time the observable HDR flag changes. The
 * constructor registers a listener on the provider, init builds the CaptureModeCommand for a
 * session, and release unregisters the listener. It follows the same pattern as flash mode, with a
 * Boolean value.
 */
package com.elletia.camera.controller

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.CaptureModeCommand
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.util.Logger

class HdrModeController(
    private val cameraCommandExecutor: CameraCommandExecutor,
    private val hdrModeProvider: ObservableProvider<Boolean>
) {
    private val onHdrModeChangeListener = OnHdrModeChangeListener()
    private var captureModeCommand: CaptureModeCommand? = null

    init {
        // Registered in the constructor, so changes are observed from construction until release.
        hdrModeProvider.addOnValueChangeListener(onHdrModeChangeListener)
    }

    fun init(captureSession: MCameraCaptureSession, requestTemplate: RequestTemplate) {
        // Replaced on each init; call it again after the session changes.
        captureModeCommand = CaptureModeCommand(captureSession, requestTemplate)
    }

    fun release() {
        // Only the listener is removed; the command reference is kept.
        hdrModeProvider.removeOnValueChangeListener(onHdrModeChangeListener)
    }

    private inner class OnHdrModeChangeListener : ObservableProvider.OnValueChangeListener<Boolean> {
        override fun onValueChanged(enabled: Boolean) {
            Logger.d(HdrModeController.Companion.TAG, "captureMode onValueChanged")
            // The enabled value isn't handed over; only the command is executed, unchanged.
            cameraCommandExecutor.execute(captureModeCommand)
        }
    }

    companion object {
        private const val TAG = "HdrModeController"
    }
}
