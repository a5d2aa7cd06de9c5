/*
 * Adapts a camera2 CameraCaptureSession to the MCameraCaptureSession interface by running most
 * session calls on a schedule looper. Public methods pack their arguments into a private params
 * object and send a message to cameraScheduleHandler. Calls that return a value then block in
 * waitDone() until that looper has handled the message. handleMessage calls the real session and
 * stores the result in a shared field such as captureId or fetchedInputSurface, which the caller
 * reads after waking. The same object is the camera2 state callback: onConfigured supplies the
 * real session and ends the creating phase, and onClosed ends the closing phase, coordinating with
 * close() and waitUntilClosed() through closeLock, closeCondition and the lifecycle flags.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Trace
import android.view.Surface

import com.elletia.library.mcamera.callback.CaptureCallbackBroadcaster
import com.elletia.library.mcamera.callback.TagDispatchCallback
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * stateCallback receives the lifecycle events again, with this wrapper as the session.
 * cameraScheduleLooper runs the queued session operations. cameraCallbackLooper is where camera2
 * delivers per-capture callbacks, because its handler is passed along with each capture request.
 */
class MCameraCaptureSessionImpl(
    private val stateCallback: MCameraCaptureSession.StateCallback,
    cameraScheduleLooper: Looper,
    cameraCallbackLooper: Looper
) : CameraCaptureSession.StateCallback(), MCameraCaptureSession, Handler.Callback {

    /**
     * Message codes for handleMessage, one for each queued operation; a code not listed falls
     * through the when without any action.
     */
    companion object {
        private const val LOG_TAG = "MCameraCaptureSession"

        private const val MSG_CLOSE = 1
        private const val MSG_FINALIZE_OUTPUT_CONFIGURATIONS = 2
        private const val MSG_CAPTURE = 3
        private const val MSG_CAPTURE_BURST = 4
        private const val MSG_SET_REPEATING_REQUEST = 5
        private const val MSG_STOP_REPEATING = 6
        private const val MSG_CREATE_INPUT_SURFACE = 7
        private const val MSG_SET_REPEATING_BURST = 8
        private const val MSG_ABORT_CAPTURES = 9
        private const val MSG_CREATE_HIGH_SPEED_REQUEST_LIST = 10
    }

    /**
     * Null until onConfigured or onConfigureFailed supplies it, and until then handleMessage logs
     * and drops every message. Each later state callback overwrites it with the session that
     * camera2 reports.
     */
    private var cameraCaptureSession: CameraCaptureSession? = null
    /**
     * Routes messages to this object's handleMessage on the schedule looper. waitDone() posts to
     * the same handler and relies on its first-in, first-out order.
     */
    private val cameraScheduleHandler = Handler(cameraScheduleLooper, this)
    /**
     * Handed to camera2 as the delivery handler for capture callbacks; nothing is posted to it
     * directly here.
     */
    private val cameraCallbackHandler = Handler(cameraCallbackLooper)
    /**
     * Identity hash taken once at construction and used to tag log lines, so that interleaved
     * sessions can be told apart.
     */
    internal val instanceId: Int = hashCode()
    /**
     * Cleared under closeLock by onConfigured or onConfigureFailed. While it is true, close() and
     * waitUntilClosed() only record closeWhenCreated.
     */
    private var isCreating: Boolean = true // Set as true before really create
    private var closeWhenCreated: Boolean = false
    private var isClosing: Boolean = false
    private var isClosed: Boolean = false
    /**
     * Written by handleMessage on the schedule looper and read by the caller after waitDone().
     * Callers reset it to -1 before sending, so an aborted or failing message yields -1.
     */
    private var captureId: Int = -1
    /**
     * Set by MSG_CREATE_INPUT_SURFACE and read by the inputSurface getter; it keeps its previous
     * value if that message is aborted.
     */
    private var fetchedInputSurface: Surface? = null
    /**
     * Result of MSG_CREATE_HIGH_SPEED_REQUEST_LIST, with each expanded camera2 request wrapped in
     * MCaptureRequest.
     */
    private var highSpeedRequestList: List<MCaptureRequest>? = null
    internal val globalParameters: MutableMap<String, RequestTemplate.Parameter<*>> =
        mutableMapOf()
    /**
     * Timers for session creation and closing. Each is stopped and set to null by the callback
     * that ends its phase, so a repeated callback finds null and does nothing.
     */
    private var createSessionProfile: MCameraProfile? = null
    private var closeSessionProfile: MCameraProfile? = null
    /**
     * Set when waitUntilClosed() closes the session itself instead of going through close();
     * onClosed then skips stateCallback.onClosed.
     */
    private var isCloseAbnormally = false
    /**
     * Source of unique tags for tagged bursts. It keeps counting across bursts, so two bursts of
     * three requests each get tags 0 to 2 and then 3 to 5.
     */
    private val tagCounter: AtomicLong = AtomicLong(0)

    /**
     * Fair lock that guards the creating and closing flags between callers of close() or
     * waitUntilClosed() and the camera2 state callbacks. closeCondition is signalled when closing
     * starts early or when it finishes.
     */
    private val closeLock = ReentrantLock(true)
    private val closeCondition: Condition = closeLock.newCondition()

    /**
     * Starts timing session creation at construction; the two flag assignments repeat the field
     * initializers.
     */
    init {
        Logger.d(LOG_TAG, "[Instance: $instanceId] New MCameraCaptureSession instance")
        createSessionProfile = MCameraProfile("CreateSession")
        createSessionProfile?.start()
        isCreating = true
        closeWhenCreated = false
    }

    /**
     * Runs on the schedule looper and performs the camera2 call for one queued message. Each
     * branch wraps its work in a profile and an optional systrace section inside try/finally, so
     * both are ended even when the call throws. Every branch except close and high-speed list
     * creation skips its call once the session is closing or closed. Any exception is logged and
     * swallowed, leaving result fields as the caller reset them. Returning false lets Handler fall
     * through to its own handleMessage, which is not overridden here.
     */
    override fun handleMessage(msg: Message): Boolean {
        try {
            // Read once, so the branch works on one session even if a state callback replaces the
            // field during the call.
            val session = cameraCaptureSession
            if (session != null) {
                when (msg.what) {
                    // No closing check here: close() sets isClosing before sending this message,
                    // so such a check would always skip it.
                    MSG_CLOSE -> {
                        val profile = MCameraProfile("MCameraCaptureSession.close()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.close()")
                            }
                            // Stopped and cleared by onClosed when camera2 reports that the
                            // session has closed.
                            closeSessionProfile = MCameraProfile("CloseSession")
                            closeSessionProfile?.start()
                            session.close()
                            Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_CLOSE")
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }
                    }
                    MSG_FINALIZE_OUTPUT_CONFIGURATIONS -> {
                        val profile = MCameraProfile("MCameraCaptureSession.finalizeOutputConfigurations()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.finalizeOutputConfigurations()")
                            }
                            if (!isClosing && !isClosed) {
                                val finalizeParams: FinalizeParams = msg.obj as FinalizeParams
                                session.finalizeOutputConfigurations(finalizeParams.outputConfigurations)
                                Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_FINALIZE_OUTPUT_CONFIGURATIONS")
                            } else {
                                Logger.w(LOG_TAG, "[Instance: $instanceId] Abort message: MSG_FINALIZE_OUTPUT_CONFIGURATIONS")
                            }
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }
                    }
                    MSG_CAPTURE -> {
                        val profile = MCameraProfile("MCameraCaptureSession.capture()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.capture()")
                            }
                            if (!isClosing && !isClosed) {
                                val captureParams: CaptureParams = msg.obj as CaptureParams
                                // A constrained high-speed session accepts only request lists
                                // built by createHighSpeedRequestList. The single request is
                                // therefore expanded and sent as a burst. The returned sequence id
                                // becomes captureId in either case.
                                captureId = if (session is CameraConstrainedHighSpeedCaptureSession) {
                                    val highSpeedRequest = session.createHighSpeedRequestList(captureParams.request.captureRequest)
                                    session.captureBurst(highSpeedRequest, captureParams.callbackForwarder, captureParams.callbackHandler)
                                } else {
                                    session.capture(captureParams.request.captureRequest, captureParams.callbackForwarder, captureParams.callbackHandler)
                                }
                                Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_CAPTURE")
                            } else {
                                Logger.w(LOG_TAG, "[Instance: $instanceId] Abort message: MSG_CAPTURE")
                            }
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }
                    }
                    MSG_CAPTURE_BURST -> {
                        val profile = MCameraProfile("MCameraCaptureSession.captureBurst()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.captureBurst()")
                            }
                            if (!isClosing && !isClosed) {
                                val captureBurstParams: CaptureBurstParams = msg.obj as CaptureBurstParams
                                captureId = if (session is CameraConstrainedHighSpeedCaptureSession) {
                                    // Each request is expanded separately and the lists are joined
                                    // in order. For example, two requests that each expand to four
                                    // give one burst of eight.
                                    val highSpeedRequest = mutableListOf<CaptureRequest>()
                                    captureBurstParams.requests.forEach {
                                        highSpeedRequest.addAll(session.createHighSpeedRequestList(it.captureRequest))
                                    }
                                    session.captureBurst(highSpeedRequest, captureBurstParams.callbackForwarder, captureBurstParams.callbackHandler)
                                } else {
                                    session.captureBurst(
                                        captureBurstParams.requests.map { it.captureRequest },
                                        captureBurstParams.callbackForwarder,
                                        captureBurstParams.callbackHandler
                                    )
                                }
                                Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_CAPTURE_BURST")
                            } else {
                                Logger.w(LOG_TAG, "[Instance: $instanceId] Abort message: MSG_CAPTURE_BURST")
                            }
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }
                    }
                    MSG_SET_REPEATING_REQUEST -> {
                        val profile = MCameraProfile("MCameraCaptureSession.setRepeatingRequest()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.setRepeatingRequest()")
                            }
                            if (!isClosing && !isClosed) {
                                val repeatingRequestParams: RepeatingRequestParams = msg.obj as RepeatingRequestParams
                                // On a high-speed session the expanded list is repeated as a
                                // repeating burst instead of a single repeating request.
                                captureId = if (session is CameraConstrainedHighSpeedCaptureSession) {
                                    val captureRequest: MutableList<CaptureRequest> = mutableListOf<CaptureRequest>()
                                    captureRequest.addAll(session.createHighSpeedRequestList(repeatingRequestParams.request.captureRequest))
                                    session.setRepeatingBurst(captureRequest, repeatingRequestParams.callbackForwarder, repeatingRequestParams.callbackHandler)
                                } else {
                                    session.setRepeatingRequest(
                                        repeatingRequestParams.request.captureRequest,
                                        repeatingRequestParams.callbackForwarder,
                                        repeatingRequestParams.callbackHandler
                                    )
                                }
                                Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_SET_REPEATING_REQUEST")
                            } else {
                                Logger.w(LOG_TAG, "[Instance: $instanceId] Abort message: MSG_SET_REPEATING_REQUEST")
                            }
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }

                    }
                    MSG_STOP_REPEATING -> {
                        val profile = MCameraProfile("MCameraCaptureSession.stopRepeating()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.stopRepeating()")
                            }
                            if (!isClosing && !isClosed) {
                                session.stopRepeating()
                                Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_STOP_REPEATING")
                            } else {
                                Logger.w(LOG_TAG, "[Instance: $instanceId] Abort message: MSG_STOP_REPEATING")
                            }
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }
                    }
                    MSG_CREATE_INPUT_SURFACE -> {
                        val profile = MCameraProfile("MCameraCaptureSession.getInputSurface()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.getInputSurface()")
                            }
                            if (!isClosing && !isClosed) {
                                // Read on the schedule looper; the inputSurface getter waits for
                                // this branch before it returns the field.
                                fetchedInputSurface = session.inputSurface
                                Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_CREATE_INPUT_SURFACE $session")
                            } else {
                                Logger.w(LOG_TAG, "[Instance: $instanceId] Abort message: create input surface")
                            }
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }

                    }
                    MSG_SET_REPEATING_BURST -> {
                        val profile = MCameraProfile("MCameraCaptureSession.setRepeatingBurst()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.setRepeatingBurst()")
                            }
                            if (!isClosing && !isClosed) {
                                val repeatingBurstParams: RepeatingBurstParams = msg.obj as RepeatingBurstParams
                                // As for captureBurst, each request's expansion is appended in
                                // order, and the joined list repeats as one burst.
                                captureId = if (session is CameraConstrainedHighSpeedCaptureSession) {
                                    val captureRequest: MutableList<CaptureRequest> = arrayListOf()
                                    repeatingBurstParams.requests.forEach {
                                        val highSpeedRequests = session.createHighSpeedRequestList(it.captureRequest)
                                        captureRequest.addAll(highSpeedRequests)
                                    }
                                    session.setRepeatingBurst(captureRequest, repeatingBurstParams.callbackForwarder, repeatingBurstParams.callbackHandler)
                                } else {
                                    session.setRepeatingBurst(
                                        repeatingBurstParams.requests.map { it.captureRequest },
                                        repeatingBurstParams.callbackForwarder,
                                        repeatingBurstParams.callbackHandler
                                    )
                                }
                                Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_SET_REPEATING_BURST")
                            } else {
                                Logger.w(LOG_TAG, "[Instance: $instanceId] Abort message: MSG_SET_REPEATING_BURST")
                            }
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }
                    }
                    MSG_ABORT_CAPTURES -> {
                        val profile = MCameraProfile("MCameraCaptureSession.abortCaptures()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.abortCaptures()")
                            }
                            if (!isClosing && !isClosed) {
                                // Separate timer around only the camera2 abortCaptures call, so it
                                // excludes the trace setup.
                                val abortProfile = MCameraProfile("AbortCaptures")
                                abortProfile.start()
                                session.abortCaptures()
                                abortProfile.stop()
                                Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_ABORT_CAPTURES")
                            } else {
                                Logger.w(LOG_TAG, "[Instance: $instanceId] Abort message: MSG_ABORT_CAPTURES")
                            }
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }
                    }
                    MSG_CREATE_HIGH_SPEED_REQUEST_LIST -> {
                        val profile = MCameraProfile("MCameraCaptureSession.createHighSpeedRequestList()")
                        try {
                            profile.start()
                            if (isSystraceEnabled()) {
                                Trace.beginSection("MCameraCaptureSession.createHighSpeedRequestList()")
                            }
                            // On a regular session this cast throws ClassCastException. The outer
                            // catch logs it, and highSpeedRequestList keeps its old value.
                            val cameraHighSpeedCaptureSession = session as CameraConstrainedHighSpeedCaptureSession
                            val request = msg.obj as MCaptureRequest

                            highSpeedRequestList = cameraHighSpeedCaptureSession
                                .createHighSpeedRequestList(request.captureRequest).map { MCaptureRequest(it) }
                            Logger.d(LOG_TAG, "[Instance: $instanceId] Handle message: MSG_CREATE_HIGH_SPEED_REQUEST_LIST")
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                            profile.stop()
                        }
                    }
                }
            } else {
                // Messages sent before the session is configured land here and are dropped. A
                // blocked caller still returns, because waitDone's runnable runs after this
                // message.
                Logger.e(LOG_TAG, "[Instance: $instanceId] Failed to handle message[${msg.what}]: Session must not be null")
            }
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "[Instance: $instanceId] Failed to handle message[${msg.what}]: ${e.message}")
            e.printStackTrace()
        }
        return false
    }

    /**
     * Argument bundles carried in Message.obj from the public methods to handleMessage. Each
     * capture bundle also carries cameraCallbackHandler, so camera2 delivers the forwarder's
     * callbacks on the callback looper. A null forwarder means the caller passed no callback.
     */
    private data class FinalizeParams(
        val outputConfigurations: List<OutputConfiguration>?
    )

    private data class CaptureParams(
        val request: MCaptureRequest,
        val callbackForwarder: CaptureCallbackForwarder?,
        val callbackHandler: Handler
    )

    private data class RepeatingBurstParams(
        val requests: List<MCaptureRequest>,
        val callbackForwarder: CaptureCallbackForwarder?,
        val callbackHandler: Handler
    )

    private data class CaptureBurstParams(
        val requests: List<MCaptureRequest>,
        val callbackForwarder: CaptureCallbackForwarder?,
        val callbackHandler: Handler
    )

    private data class RepeatingRequestParams(
        val request: MCaptureRequest,
        val callbackForwarder: CaptureCallbackForwarder?,
        val callbackHandler: Handler
    )

    /**
     * Blocks the caller until the schedule looper has handled everything queued before this call.
     * It posts a runnable behind the pending message and waits on a local monitor that the
     * runnable notifies. The monitor is held while posting, so notifyAll cannot run until wait()
     * has released it. It must not run on the schedule looper's own thread, because that queue
     * could then never reach the runnable. Returns false if the wait is interrupted.
     */
    private fun waitDone(): Boolean {
        val waitDoneLock = Object()
        val unlockRunnable = Runnable {
            synchronized(waitDoneLock) {
                waitDoneLock.notifyAll()
            }
        }
        synchronized(waitDoneLock) {
            cameraScheduleHandler.post(unlockRunnable)
            try {
                waitDoneLock.wait()
            } catch (e: InterruptedException) {
                return false
            }
        }
        return true
    }

    /**
     * A request without a builder returns -1 and sends nothing; otherwise the builder is built
     * here and the result passed on.
     */
    override fun capture(request: Request): Int {
        return request.captureRequestBuilder?.let { capture(it.build(), request.captureCallback) } ?: -1
    }

    /**
     * Synchronized so that concurrent callers cannot overwrite each other's captureId between
     * sending and reading it. Returns the camera2 sequence id, or -1 if the session is closing,
     * closed or not yet configured, or if the call failed.
     */
    @Synchronized
    fun capture(request: MCaptureRequest, callback: MCameraCaptureSession.CaptureCallback?): Int {
        if (isClosing || isClosed) return -1
        Logger.d(LOG_TAG, "[Instance: $instanceId] capture() called with: request = $request; callback = $callback")
        Logger.d(LOG_TAG, "[Instance: $instanceId] Send message: MSG_CAPTURE")
        captureId = -1
        val forwarder = callback?.let { CaptureCallbackForwarder(it) }
        cameraScheduleHandler.obtainMessage(MSG_CAPTURE, CaptureParams(request, forwarder, cameraCallbackHandler)).sendToTarget()
        waitDone()
        return captureId
    }

    /**
     * Queues the abort and returns at once without waiting, so the abort runs after any operation
     * already queued.
     */
    override fun abortCaptures() {
        if (isClosing || isClosed) return
        Logger.d(LOG_TAG, "[Instance: $instanceId] abortCaptures() called")
        Logger.d(LOG_TAG, "[Instance: $instanceId] Send message: MSG_ABORT_CAPTURES")
        cameraScheduleHandler.obtainMessage(MSG_ABORT_CAPTURES).sendToTarget()
    }

    /**
     * Requests without a builder are dropped, so the burst can be shorter than the input list.
     * With tags, each kept request gets a fresh counter value, and its callback is filed under
     * that tag for TagDispatchCallback. Without tags, callbacks are collected in the same order as
     * the kept requests for CaptureCallbackBroadcaster.
     */
    override fun captureBurst(requests: List<Request>, useTags: Boolean): Int {
        return if (useTags) {
            val tagCallbackMap = hashMapOf<Long, MCameraCaptureSession.CaptureCallback?>()
            val captureRequests = mutableListOf<MCaptureRequest>()
            requests.forEach { request ->
                request.captureRequestBuilder?.let {
                    val tag = tagCounter.getAndIncrement()
                    val callback = request.captureCallback
                    // The tag is set on the builder before build(), so the built request carries
                    // it.
                    it.setTag(tag)
                    tagCallbackMap[tag] = callback
                    captureRequests.add(it.build())
                }
            }
            captureBurst(captureRequests, TagDispatchCallback(tagCallbackMap))
        } else {
            val callbackList = mutableListOf<MCameraCaptureSession.CaptureCallback?>()
            val captureRequests = mutableListOf<MCaptureRequest>()
            requests.forEach { request ->
                request.captureRequestBuilder?.let {
                    callbackList.add(request.captureCallback)
                    captureRequests.add(it.build())
                }
            }
            captureBurst(captureRequests, CaptureCallbackBroadcaster(callbackList))
        }
    }

    /**
     * Same send, wait and read pattern as capture(); one forwarder wraps the single combined
     * callback for the whole burst.
     */
    @Synchronized
    fun captureBurst(requests: List<MCaptureRequest>, callback: MCameraCaptureSession.CaptureCallback?): Int {
        if (isClosing || isClosed) return -1
        Logger.d(LOG_TAG, "[Instance: $instanceId] captureBurst() called with: requests = $requests; callback = $callback")
        Logger.d(LOG_TAG, "[Instance: $instanceId] Send message: MSG_CAPTURE_BURST")
        captureId = -1
        val callbackForwarder = callback?.let { CaptureCallbackForwarder(it) }
        cameraScheduleHandler.obtainMessage(MSG_CAPTURE_BURST, CaptureBurstParams(requests, callbackForwarder, cameraCallbackHandler)).sendToTarget()
        waitDone()
        return captureId
    }

    /**
     * Like capture(Request): -1 without a builder, otherwise the built request is passed on.
     */
    override fun setRepeatingRequest(request: Request): Int {
        return request.captureRequestBuilder?.let { setRepeatingRequest(it.build(), request.captureCallback) } ?: -1
    }

    /**
     * Synchronized like capture(); returns the repeating sequence id, or -1 under the same
     * conditions.
     */
    @Synchronized
    fun setRepeatingRequest(request: MCaptureRequest, callback: MCameraCaptureSession.CaptureCallback?): Int {
        if (isClosing || isClosed) return -1
        Logger.d(LOG_TAG, "[Instance: $instanceId] setRepeatingRequest() called")
        Logger.d(LOG_TAG, "[Instance: $instanceId] Send message: MSG_SET_REPEATING_REQUEST")
        captureId = -1
        val forwarder = callback?.let { CaptureCallbackForwarder(it) }
        cameraScheduleHandler.obtainMessage(MSG_SET_REPEATING_REQUEST, RepeatingRequestParams(request, forwarder, cameraCallbackHandler)).sendToTarget()


        waitDone()
        return captureId
    }

    /**
     * Each read sends a fresh message and blocks. Unlike the capture methods, it neither checks
     * the closing flags nor holds the object monitor. If the message is aborted or fails, it
     * returns the surface fetched before, or null.
     */
    override val inputSurface: Surface? get() {
        cameraScheduleHandler.sendEmptyMessage(MSG_CREATE_INPUT_SURFACE)
        waitDone()
        return fetchedInputSurface
    }

    /**
     * While the session is still being created, this only records the request, which onConfigured
     * or onConfigureFailed carries out. Otherwise it marks the session closing and queues
     * MSG_CLOSE once, so repeated calls do nothing. It does not wait; waitUntilClosed() is the
     * blocking form.
     */
    override fun close() {
        closeLock.withLock {
            if (isCreating) {
                Logger.w(LOG_TAG, "Close session after session created")
                closeWhenCreated = true
            } else if (!isClosing && !isClosed) {
                Logger.d(LOG_TAG, "[Instance: $instanceId] close() called")
                Logger.d(LOG_TAG, "[Instance: $instanceId] Send message: MSG_CLOSE")
                isClosing = true
                cameraScheduleHandler.obtainMessage(MSG_CLOSE).sendToTarget()
            }
        }
    }

    /**
     * Sets isClosed only when neither flag is set yet; a session that is already closing keeps
     * isClosing until onClosed. It does not take closeLock or signal closeCondition.
     */
    internal fun markClosed() {
        if (isClosing || isClosed) return
        isClosed = true
    }

    fun isClosing(): Boolean {
        return isClosing
    }

    /**
     * Blocks for up to 3000 ms per wait for onClosed to set isClosed. While the session is still
     * being created, it defers the close as close() does. If no close is under way, it closes the
     * camera2 session directly, skipping the schedule queue. It also marks the close abnormal, so
     * the state callback's onClosed is suppressed. A timeout breaks out with a log, so returning
     * does not guarantee the session is closed.
     */
    internal fun waitUntilClosed() {
        closeLock.withLock {
            if (isCreating) {
                Logger.w(LOG_TAG, "Close session after session created")
                closeWhenCreated = true
            } else if (!isClosing) {
                isCloseAbnormally = true
                cameraCaptureSession?.close()
            }
            // await releases closeLock, so onClosed can take the lock to set isClosed and signal.
            // The loop checks again because closeIfNecessary also signals while the session is
            // only closing.
            while (!isClosed) {
                Logger.w(LOG_TAG, "[Instance: $instanceId] waitUntilClosed() called")
                val successfullyAwaited = closeCondition.await(3000, TimeUnit.MILLISECONDS)
                if (!successfullyAwaited) {
                    Logger.e(LOG_TAG, "Wait session close timeout.")
                    break
                }
            }
        }
    }

    /**
     * Called under closeLock from the configuration callbacks to carry out a close() that arrived
     * during creation. It closes the session directly rather than through MSG_CLOSE, then signals
     * waiters, which wait again until onClosed sets isClosed.
     */
    private fun closeIfNecessary() {
        if (closeWhenCreated && !isClosing) {
            Logger.w(LOG_TAG, "Close session immediately")
            cameraCaptureSession?.close()
            isClosing = true
            closeCondition.signalAll()
        }
    }

    // CameraCaptureSession.StateCallback
    override fun onConfigured(session: CameraCaptureSession) {
        // Publishes the session and notifies stateCallback before clearing isCreating, all under
        // closeLock. A concurrent close() therefore either defers to closeIfNecessary or finds the
        // session already set.
        Logger.d(LOG_TAG, "[Instance: $instanceId] onConfigured() called")
        createSessionProfile?.stop()
        createSessionProfile = null

        closeLock.withLock {
            cameraCaptureSession = session
            stateCallback.onConfigured(this)
            isCreating = false
            closeIfNecessary()
        }

    }

    /**
     * Marks the wrapper closed before notifying, so later queued operations are skipped.
     * closeIfNecessary may still close the failed session if close() arrived during creation,
     * because isClosing is false here.
     */
    override fun onConfigureFailed(session: CameraCaptureSession) {
        Logger.e(LOG_TAG, "[Instance: $instanceId] onConfigureFailed() called")
        createSessionProfile?.stop()
        createSessionProfile = null

        closeLock.withLock {
            isClosing = false
            isClosed = true
            cameraCaptureSession = session
            stateCallback.onConfigureFailed(this)
            isCreating = false
            closeIfNecessary()
        }

    }

    /**
     * Ignored after close, so stateCallback gets no ready event for a closed session.
     */
    override fun onReady(session: CameraCaptureSession) {
        if (isClosed) {
            Logger.e(LOG_TAG, "[Instance: $instanceId] onReady() called invalidly, ignoring...")
            return
        }
        Logger.d(LOG_TAG, "[Instance: $instanceId] onReady() called")
        cameraCaptureSession = session
        stateCallback.onReady(this)
    }

    /**
     * Like onSurfacePrepared and onActive below, this stores the latest session and reports the
     * event again with this wrapper as the session.
     */
    override fun onCaptureQueueEmpty(session: CameraCaptureSession) {
        Logger.d(LOG_TAG, "[Instance: $instanceId] onCaptureQueueEmpty() called")
        cameraCaptureSession = session
        stateCallback.onCaptureQueueEmpty(this)
    }

    /**
     * Ends the closing phase: it clears isClosing, sets isClosed and wakes every waitUntilClosed()
     * caller. stateCallback.onClosed is skipped after an abnormal close.
     */
    override fun onClosed(session: CameraCaptureSession) {
        Logger.d(LOG_TAG, "[Instance: $instanceId] onClosed() called")
        closeSessionProfile?.stop()
        closeSessionProfile = null

        closeLock.withLock {
            isClosing = false
            isClosed = true
            cameraCaptureSession = session
            if (!isCloseAbnormally) {
                stateCallback.onClosed(this)
            }
            closeCondition.signalAll()
        }
    }

    override fun onSurfacePrepared(session: CameraCaptureSession, surface: Surface) {
        Logger.d(LOG_TAG, "[Instance: $instanceId] onSurfacePrepared() called")
        cameraCaptureSession = session
        stateCallback.onSurfacePrepared(this, surface)
    }

    override fun onActive(session: CameraCaptureSession) {
        Logger.d(LOG_TAG, "[Instance: $instanceId] onActive() called")
        cameraCaptureSession = session
        stateCallback.onActive(this)
    }

    /**
     * Adapts camera2 capture callbacks to the caller's MCameraCaptureSession.CaptureCallback. It
     * replaces the camera2 session argument with this wrapper and wraps requests, results and
     * failures in this library's types, building new wrapper objects for each event. It runs on
     * the callback looper, because cameraCallbackHandler is passed with each request.
     */
    private inner class CaptureCallbackForwarder(
        private val captureCallback: MCameraCaptureSession.CaptureCallback
    ) : CameraCaptureSession.CaptureCallback() {

        override fun onCaptureStarted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            timestamp: Long,
            frameNumber: Long
        ) {
            // The base implementation is called first in every override, and the caller's callback
            // runs after it.
            super.onCaptureStarted(session, request, timestamp, frameNumber)
            captureCallback.onCaptureStarted(
                this@MCameraCaptureSessionImpl,
                MCaptureRequest(request),
                timestamp,
                frameNumber
            )
        }

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)
            captureCallback.onCaptureCompleted(
                this@MCameraCaptureSessionImpl,
                MCaptureRequest(request),
                MTotalCaptureResultImpl(result)
            )
        }

        override fun onCaptureProgressed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            partialResult: CaptureResult
        ) {
            super.onCaptureProgressed(session, request, partialResult)
            captureCallback.onCaptureProgressed(
                this@MCameraCaptureSessionImpl,
                MCaptureRequest(request),
                MCaptureResultImpl(partialResult)
            )
        }

        override fun onCaptureFailed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            failure: CaptureFailure
        ) {
            super.onCaptureFailed(session, request, failure)
            captureCallback.onCaptureFailed(
                this@MCameraCaptureSessionImpl,
                MCaptureRequest(request),
                MCaptureFailure(failure)
            )
        }

        override fun onCaptureBufferLost(
            session: CameraCaptureSession,
            request: CaptureRequest,
            target: Surface,
            frameNumber: Long
        ) {
            super.onCaptureBufferLost(session, request, target, frameNumber)
            captureCallback.onCaptureBufferLost(
                this@MCameraCaptureSessionImpl,
                MCaptureRequest(request),
                target,
                frameNumber
            )
        }

        /**
         * The sequenceId here matches the value the capture methods returned as captureId for the
         * same submission.
         */
        override fun onCaptureSequenceCompleted(
            session: CameraCaptureSession,
            sequenceId: Int,
            frameNumber: Long
        ) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
            captureCallback.onCaptureSequenceCompleted(
                this@MCameraCaptureSessionImpl,
                sequenceId,
                frameNumber
            )
        }

        override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) {
            super.onCaptureSequenceAborted(session, sequenceId)
            captureCallback.onCaptureSequenceAborted(this@MCameraCaptureSessionImpl, sequenceId)
        }
    }
}
