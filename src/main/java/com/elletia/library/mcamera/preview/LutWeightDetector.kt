/*
 * Passes each completed capture's current LUT weight array to a caller-supplied Updatable.
 * onCaptureCompleted delegates to super, reads the current-LUT-weight key of MCaptureResult and
 * forwards what it reads. This happens once per completed frame, with no comparison against
 * earlier frames. The remaining overrides only delegate to super, so failures, aborted sequences
 * and lost buffers deliver nothing.
 */
package com.elletia.library.mcamera.preview

import android.view.Surface

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.Updatable

/**
 * LUT滤镜强度检测
 */
class LutWeightDetector(private val callback: Updatable<in FloatArray>) : MCameraCaptureSession.CaptureCallback {

    /**
     * Pass-through; buffer loss is not reported to the callback.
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
        // The callback is declared Updatable<in FloatArray>, so an Updatable of any supertype,
        // such as Updatable<Any>, is accepted here.
        val currentLutWeight = result[MCaptureResult.MEITU_CURRENT_LUT_WEIGHT]
        callback.update(currentLutWeight)
    }
}
