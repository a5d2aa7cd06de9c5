/*
 * Turns the flash off by sending a repeating preview request, but only when on-to-torch conversion
 * is enabled and the provided flash mode is ON. After sending the request, run() blocks the
 * calling thread for up to 700 ms on a SettableFuture. The inner callback completes that future
 * when a finished capture reports the flash as off.
 */
package com.elletia.library.mcamera.flash

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.util.Logger
import java.util.concurrent.TimeUnit

class TorchOffCommand(
    private val captureSession: MCameraCaptureSession,
    private val flashMode: Provider<FlashMode>?,
    private val convertOnToTorch: Boolean,
    private val requestTemplate: RequestTemplate
) : Runnable {

    override fun run() {
        // When conversion is disabled, the flash mode is never read.
        if (!convertOnToTorch) {
            return
        }
        // The provider and its value must be non-null at this point, because !! throws otherwise.
        when (flashMode?.get()!!) {
            FlashMode.ON -> {
                val builder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                val settableFuture = SettableFuture<Boolean>()
                builder.addCaptureCallback(PreviewStateCallBack(settableFuture))
                // This replaces the session's current repeating request, so every later preview
                // frame keeps the flash off.
                captureSession.setRepeatingRequest(builder.build())

                // This waits until the callback sets true or 700 ms pass, whichever comes first.
                val waitFlashOff = settableFuture.get(700, TimeUnit.MILLISECONDS)
                Logger.d(TAG, "wait for torch off $waitFlashOff")
            }
            else -> {}
        }
    }

    private inner class PreviewStateCallBack(private val settableFuture: SettableFuture<Boolean>) :
        MCameraCaptureSession.CaptureCallback {

        override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            val flashMode = result.get(CaptureResult.FLASH_MODE)
            // Frames that still report the old flash mode are ignored, so the future completes
            // only after the request has taken effect.
            if (flashMode != null && flashMode == CaptureResult.FLASH_MODE_OFF) {
                settableFuture.set(true)
            }
        }
    }

    companion object {
        private const val TAG = "TorchOffCommand"
    }
}
