/*
 * Turns each completed capture into a flash flag for the caller. onCaptureCompleted first
 * delegates to super, then reduces the flash state to 1 when the flash fired and 0 otherwise, and
 * pushes that byte to the Updatable given at construction. The other capture callbacks only
 * forward to super and keep no state. The callback therefore gets exactly one value per completed
 * frame, and nothing for lost, failed or aborted captures.
 */
package com.elletia.library.mcamera.preview

import android.hardware.camera2.CaptureResult
import android.view.Surface

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.Updatable

class FlashStateDetector(private val callback: Updatable<Byte>) : MCameraCaptureSession.CaptureCallback {
    /**
     * Pass-through override; it neither reads the frame nor touches the callback, like the other
     * non-completion overrides below.
     */
    override fun onCaptureBufferLost(session: MCameraCaptureSession, request: MCaptureRequest, target: Surface, frameNumber: Long) {
        super.onCaptureBufferLost(session, request, target, frameNumber)
    }

    override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
        super.onCaptureFailed(session, request, failure)
    }

    override fun onCaptureProgressed(session: MCameraCaptureSession, request: MCaptureRequest, partialResult: MCaptureResult) {
        super.onCaptureProgressed(session, request, partialResult)
    }

    override fun onCaptureSequenceAborted(session: MCameraCaptureSession, sequenceId: Int) {
        super.onCaptureSequenceAborted(session, sequenceId)
    }

    override fun onCaptureSequenceCompleted(session: MCameraCaptureSession, sequenceId: Int, frameNumber: Long) {
        super.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
    }

    override fun onCaptureStarted(session: MCameraCaptureSession, request: MCaptureRequest, timestamp: Long, frameNumber: Long) {
        super.onCaptureStarted(session, request, timestamp, frameNumber)
    }

    override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
        super.onCaptureCompleted(session, request, result)
        // Only FLASH_STATE_FIRED counts as on, so FIRED gives 1 and any other reported flash state
        // gives 0.
        val on = if (result[CaptureResult.FLASH_STATE] == CaptureResult.FLASH_STATE_FIRED) 1 else 0
        // Sent on every completed frame, even when the value is the same as the last one.
        callback.update(on.toByte())
    }
}
