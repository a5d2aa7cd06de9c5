/*
 * Capture-session contract shaped like the camera2 session. It submits single, burst or repeating
 * requests, aborts pending ones and closes. StateCallback reports configuration and lifecycle, and
 * CaptureCallback reports per-request progress using the library's MCaptureRequest and result
 * types.
 */
package com.elletia.library.mcamera

import android.view.Surface

interface MCameraCaptureSession {

    val inputSurface: Surface?

    fun capture(request: Request): Int

    /**
     * repeating defaults to true, so a call that omits the flag submits the burst as repeating
     * rather than one-shot.
     */
    fun captureBurst(requests: List<Request>, repeating: Boolean = true): Int

    fun setRepeatingRequest(request: Request): Int

    fun abortCaptures()

    fun close()

    /**
     * onConfigured and onConfigureFailed have no default body, so every implementation must supply
     * both; the remaining lifecycle methods are optional no-ops.
     */
    interface StateCallback {
        fun onConfigured(captureSession: MCameraCaptureSession)

        fun onConfigureFailed(captureSession: MCameraCaptureSession)

        fun onReady(captureSession: MCameraCaptureSession) {}

        fun onActive(captureSession: MCameraCaptureSession) {}

        fun onCaptureQueueEmpty(captureSession: MCameraCaptureSession) {}

        fun onClosed(captureSession: MCameraCaptureSession) {}

        fun onSurfacePrepared(captureSession: MCameraCaptureSession, surface: Surface) {}
    }

    /**
     * A callback object for tracking the progress of a [MCaptureRequest] submitted to an MCameraCaptureSession.
     */
    interface CaptureCallback {

        /**
         * Every method here has an empty default body, so an implementation overrides only the
         * stages it tracks.
         */
        fun onCaptureStarted(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            timestamp: Long,
            frameNumber: Long
        ) {}

        fun onCaptureProgressed(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            partialResult: MCaptureResult,
        ) {}

        fun onCaptureCompleted(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            result: MTotalCaptureResult) {}

        fun onCaptureFailed(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            failure: MCaptureFailure) {}

        /**
         * Takes a sequenceId and frame number rather than a request, so it reports on a whole
         * submitted sequence instead of a single capture.
         */
        fun onCaptureSequenceCompleted(
            session: MCameraCaptureSession,
            sequenceId: Int,
            frameNumber: Long) {}

        fun onCaptureSequenceAborted(
            session: MCameraCaptureSession,
            sequenceId: Int) {}

        /**
         * Reports one output surface that missed its buffer for the given frame, while the rest of
         * that capture may still complete.
         */
        fun onCaptureBufferLost(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            target: Surface,
            frameNumber: Long) {}
    }
}
