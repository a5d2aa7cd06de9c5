/*
 * Adapts an Updatable into a capture callback, so a result tracker such as the AE or AF trigger
 * results can be fed straight from a session. The two factories differ only in whether partial
 * results are passed on before the total one. Every other event falls to the interface's own
 * defaults.
 */
package com.elletia.library.mcamera.callback

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.Updatable

/**
 * Capture callbacks that hand the results of a request to an [Updatable].
 */
object CaptureCallbackHelper {

    /** Every partial result, then the total one. */
    fun forPartialMetadata(updatable: Updatable<MCaptureResult>): MCameraCaptureSession.CaptureCallback =
        object : MCameraCaptureSession.CaptureCallback {
            override fun onCaptureProgressed(session: MCameraCaptureSession, request: MCaptureRequest, partialResult: MCaptureResult) {
                // The trackers fed here count a missing AE or AF state as final only on a total
                // result, so a partial result lacking the key does not end them.
                updatable.update(partialResult)
            }

            override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
                updatable.update(result)
            }
        }

    /** Only the total result. */
    fun forFinalMetadata(updatable: Updatable<MCaptureResult>): MCameraCaptureSession.CaptureCallback =
        object : MCameraCaptureSession.CaptureCallback {
            override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
                updatable.update(result)
            }
        }
}
