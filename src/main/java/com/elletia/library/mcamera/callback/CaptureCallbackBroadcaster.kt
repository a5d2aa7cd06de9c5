/*
 * Fans each capture event out to a fixed list of callbacks. Every override asks callbacksFor which
 * callbacks the event should reach, then calls them in list order. Events tied to a request pass
 * that request; the sequence events pass null. A subclass can therefore route per-request events
 * by request and still reach everyone for sequence events.
 */
package com.elletia.library.mcamera.callback

import android.view.Surface
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult

/**
 * Hands every event to each of the callbacks, in list order; null entries are skipped.
 */
open class CaptureCallbackBroadcaster(
    callbacks: List<MCameraCaptureSession.CaptureCallback?>
) : MCameraCaptureSession.CaptureCallback {

    /**
     * Filtered once at construction into a new list, so later changes to the list handed in are
     * not seen.
     */
    private val callbacks = callbacks.filterNotNull()

    /** The callbacks that an event of this request goes to. */
    protected open fun callbacksFor(request: MCaptureRequest?): List<MCameraCaptureSession.CaptureCallback> = callbacks

    override fun onCaptureStarted(session: MCameraCaptureSession, request: MCaptureRequest, timestamp: Long, frameNumber: Long) {
        callbacksFor(request).forEach { it.onCaptureStarted(session, request, timestamp, frameNumber) }
    }

    override fun onCaptureProgressed(session: MCameraCaptureSession, request: MCaptureRequest, partialResult: MCaptureResult) {
        callbacksFor(request).forEach { it.onCaptureProgressed(session, request, partialResult) }
    }

    override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
        callbacksFor(request).forEach { it.onCaptureCompleted(session, request, result) }
    }

    override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
        callbacksFor(request).forEach { it.onCaptureFailed(session, request, failure) }
    }

    override fun onCaptureSequenceCompleted(session: MCameraCaptureSession, sequenceId: Int, frameNumber: Long) {
        // Sequence events carry no request, so null is passed and an override of callbacksFor
        // decides who hears them.
        callbacksFor(null).forEach { it.onCaptureSequenceCompleted(session, sequenceId, frameNumber) }
    }

    override fun onCaptureSequenceAborted(session: MCameraCaptureSession, sequenceId: Int) {
        callbacksFor(null).forEach { it.onCaptureSequenceAborted(session, sequenceId) }
    }

    override fun onCaptureBufferLost(session: MCameraCaptureSession, request: MCaptureRequest, target: Surface, frameNumber: Long) {
        callbacksFor(request).forEach { it.onCaptureBufferLost(session, request, target, frameNumber) }
    }
}
