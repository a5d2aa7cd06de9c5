/*
 * Drives the capture session of one open camera device and relays focus, capture and multi-shot
 * events to the owning camera mode. startSession and stopSession do not act directly: each
 * enqueues a stage followed by a barrier on CameraStageManager, and the stage posts its work to
 * the camera handler, where subclasses create surfaces, create and configure the session and start
 * preview through the abstract hooks. SessionStateCallback receives the session's answers, runs
 * the after-hooks and opens the barrier that follows its stage. An atomic counter is raised by
 * each start-type step and lowered by its matching end step, and isInFlight reports whether any of
 * them is still pending.
 */
package com.elletia.camera.mode

import android.content.Intent
import android.graphics.Rect
import android.hardware.SensorEvent
import android.net.Uri
import android.os.Handler
import android.os.Trace
import android.view.Surface
import com.elletia.af.AFScanStateCallback
import com.elletia.camera.CameraApplication
import com.elletia.camera.CameraStageManager
import com.elletia.camera.CameraStageManager.Barrier
import com.elletia.camera.CameraStageManager.CameraStage
import com.elletia.camera.mode.photo.classic.ClassicMode
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.ThreadManager
import com.elletia.client.CameraRemoteManager
import com.elletia.client.IMultiRemoteInterface
import com.elletia.feature.render.PreviewRender
import com.elletia.hidl.MeituHidlClient
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.ContinuousImageCaptureCommand
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import java.util.concurrent.atomic.AtomicInteger

/**
 * Construction registers this object as the multi-shot save listener and turns off automatic
 * thumbnail updates; beforeCloseCamera and afterCloseCamera undo both.
 */
abstract class CameraBase constructor(
    private val cameraMode: CameraMode<*, *, *>,
    val cameraInfo: MCameraInfo,
    protected val cameraHandler: Handler,
    protected val cameraDevice: MCameraDevice
) : AFScanStateCallback,
    ConvergedImageCaptureCommand.OnConvergedImageCaptureListener,
    ContinuousImageCaptureCommand.OnContinuousImageCaptureListener,
    PreviewRender.PreviewStateCallback, IMultiRemoteInterface.OnMultiShotImageSaveListener {

    /**
     * A counter rather than a flag, so overlapping operations nest: a touch focus scan (1)
     * followed by a capture start (2) leaves 1 after the scan completes, and isInFlight stays true
     * until the capture completes too.
     */
    private val inFlightCounter = AtomicInteger()

    val cameraId: String = cameraDevice.id
    /**
     * Set in onConfigured and cleared by StopSessionStage before the session is closed;
     * StartSessionStage refuses to run while it is non-null.
     */
    protected var cameraCaptureSession: MCameraCaptureSession? = null

    /**
     * Assigned by StartSessionStage before onCreateSurfaces runs and read in onConfigured; reading
     * it before the first start reaches that point throws UninitializedPropertyAccessException.
     */
    protected lateinit var majorPreviewSurface: Surface
    protected var minorPreviewSurface: Surface? = null

    /**
     * Bound to the camera handler and handed to subclasses through onConfigSession.
     */
    protected val cameraCommandExecutor = CameraCommandExecutor(cameraHandler)
    /**
     * Filled only by a StartSessionStage that passed its checks and emptied by stopSession, so a
     * second stopSession without a new start enqueues nothing.
     */
    private var stopSessionBarrier: Barrier? = null
    /**
     * isClosing stops close() from asking the activity twice; isClosed is set in afterCloseCamera
     * and makes both stages give up; isSessionClosed is set by StopSessionStage just before it
     * closes the session so onClosed can tell that close from any other.
     */
    private var isClosing = false
    internal var isClosed = false
    internal var isSessionClosed = false

    init {
        Logger.d(TAG, "New base camera instance.")
        CameraRemoteManager.setOnMultiShotSaveListener(this)
        cameraMode.thumbnailManager.setAutoUpdateThumbnailEnabled(false)
    }

    /**
     * The action runs later, after messages already queued on the camera handler, not before this
     * call returns.
     */
    protected fun runOnCameraThread(action: () -> Unit) {
        cameraHandler.post(action)
    }

    open fun isInFlight(): Boolean {
        return inFlightCounter.get() > 0
    }

    /**
     * Each true call has to be matched by one false call; the counter is not clamped, so an extra
     * false leaves it below zero and isInFlight stays false until enough true calls lift it above
     * zero.
     */
    protected fun setInFlight(isInFlight: Boolean) {
        Logger.d(TAG, "setInFlight() called with: isInFlight = $isInFlight")
        if (isInFlight) {
            Logger.d(TAG, "incrementAndGet:${inFlightCounter.incrementAndGet()}")
        } else {
            Logger.d(TAG, "decrementAndGet:${inFlightCounter.decrementAndGet()}")
        }
    }

    /**
     * Must run on the mode thread, which the assert checks; re-enables the thumbnail updates that
     * the constructor disabled.
     */
    open fun beforeCloseCamera() {
        ThreadManager.assertModeThread()
        cameraMode.thumbnailManager.setAutoUpdateThumbnailEnabled(true)
        Logger.d(TAG, "beforeCloseCamera() called")
    }

    /**
     * Marks the camera closed and clears isClosing, so a later close() is ignored and both session
     * stages only open their barriers; also drops the multi-shot listener registered at
     * construction.
     */
    open fun afterCloseCamera() {
        Logger.d(TAG, "afterCloseCamera() called")
        ThreadManager.assertModeThread()
        isClosed = true
        isClosing = false
        CameraRemoteManager.setOnMultiShotSaveListener(null)
    }

    /**
     * Synchronized on this instance like stopSession, so a stage and its barrier from one call are
     * enqueued together without another start or stop call on this object enqueuing between them.
     */
    @Synchronized
    fun startSession(majorPreviewSurface: Surface, minorPreviewSurface: Surface? = null) {
        Logger.d(
            TAG,
            "startSession() called with: majorPreviewSurface = $majorPreviewSurface; minorPreviewSurface = $minorPreviewSurface"
        )
        // The nested try/finally blocks make sure the systrace section is ended and the profile
        // stopped even if enqueueing throws.
        AppProfile("startSession()").run {
            try {
                start()
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("startSession()")
                    }
                    // With an invalid preview surface nothing is enqueued, neither stage nor
                    // barrier; the call only logs.
                    if (majorPreviewSurface.isValid) {
                        CameraStageManager.enqueueing {
                            // A new callback per start gives every session its own pair of start
                            // and stop barriers.
                            val sessionStateCallback = SessionStateCallback()
                            enqueue(
                                StartSessionStage(
                                    majorPreviewSurface,
                                    minorPreviewSurface,
                                    sessionStateCallback
                                )
                            )
                            // This barrier is opened by StartSessionStage when it rejects the
                            // start, or by onConfigured or onConfigureFailed after
                            // afterStartSession has run.
                            enqueue(sessionStateCallback.startSessionBarrier)
                        }
                    } else {
                        Logger.e(TAG, "Failed to start session for surface invalid.")
                    }
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
            } finally {
                stop()
            }
        }
    }

    @Synchronized
    fun stopSession() {
        Logger.d(TAG, "stopSession() called")
        CameraStageManager.enqueueing {
            // Only acts when a successful start has handed over its stop barrier; the field is
            // cleared before enqueueing, so repeated calls add nothing.
            stopSessionBarrier?.let { barrier ->
                stopSessionBarrier = null
                enqueue(StopSessionStage(barrier))
                enqueue(barrier)
            }
        }
    }

    /**
     * Acts once: isClosing and isClosed turn later calls into no-ops. The blocking variant sets a
     * system property through the HIDL client before asking the activity to close the camera;
     * isClosed itself is only set later, in afterCloseCamera.
     */
    fun close(isBlocking: Boolean = false) {
        Logger.d(TAG, "close() called")
        if (!isClosing && !isClosed) {
            isClosing = true
            if (isBlocking) {
                Logger.d("rapidRelease", "done!")
                MeituHidlClient.getInstance()
                    .setPropertyExpose("sys.meitu.camera.preswitch", "1")
            }
            cameraMode.cameraActivity.closeCamera()
        }
    }

    /**
     * Raises the in-flight counter, which afterStartSession lowers again on both the configured
     * and the configure-failed path.
     */
    open fun beforeStartSession() {
        Logger.d(TAG, "beforeStartSession() called")
        ThreadManager.assertModeThread()
        setInFlight(true)
        cameraMode.beforeStartSession()
    }

    /**
     * Also reached from onConfigureFailed, so the first-frame flag is reset and normal frames
     * re-enabled even when no session was configured; only ClassicMode gets enablePreviewSkip(1).
     */
    open fun afterStartSession() {
        Logger.d(TAG, "afterStartSession() called")
        ThreadManager.assertModeThread()
        cameraMode.cameraActivity.previewRenderer?.isFirstFrameAvailable = false
        setInFlight(false)
        cameraMode.glRendererManager.enableNormalFrames(true)
        if (cameraMode is ClassicMode) {
            cameraMode.glRendererManager.enablePreviewSkip(1)
        }
        cameraMode.afterStartSession()
    }

    /**
     * Raises the in-flight counter; the matching afterStopSession only runs from onClosed after a
     * close that StopSessionStage started.
     */
    open fun beforeStopSession() {
        Logger.d(TAG, "beforeStopSession() called")
        ThreadManager.assertModeThread()
        setInFlight(true)
        cameraMode.beforeStopSession()
    }

    open fun afterStopSession() {
        Logger.d(TAG, "afterStopSession() called")
        ThreadManager.assertModeThread()
        setInFlight(false)
        cameraMode.cameraActivity.previewRenderer?.isFirstFrameAvailable = false
        cameraMode.afterStopSession()
    }

    //AFScanStateCallback
    override fun onTouchAFScanStart(isFocusPeaking: Boolean) {
        // A touch focus scan raises the in-flight counter here and onTouchAFScanCompleted lowers
        // it; scanning updates pass through without touching the counter.
        Logger.d(TAG, "onTouchAFScanStart() called")
        setInFlight(true)
        cameraMode.onTouchAFScanStart(isFocusPeaking)
    }

    override fun onTouchAFScanning(afResult: MCaptureResult) {
        Logger.d(TAG, "onTouchAFScanning() called")
        cameraMode.onTouchAFScanning(afResult)
    }

    override fun onTouchAFScanCompleted(
        isSuccess: Boolean,
        afResult: MCaptureResult?,
        isFocusPeaking: Boolean
    ) {
        Logger.d(TAG, "onTouchAFScanCompleted() called with: isSuccess = $isSuccess,this = $this")
        setInFlight(false)
        cameraMode.onTouchAFScanCompleted(isSuccess, afResult, isFocusPeaking)
    }

    override fun onTouchAFScanCancel() {
        Logger.d(TAG, "onTouchAFScanCancel() called")
        cameraMode.onTouchAFScanCancel()
    }

    //OnConvergedImageCaptureListener
    override fun onConvergedImageCaptureStart() {
        // A converged capture raises the counter here and onConvergedImageCaptureCompleted lowers
        // it; the events in between are only forwarded to the mode.
        Logger.d(TAG, "onConvergedImageCaptureStart() called")
        setInFlight(true)
        cameraMode.onConvergedImageCaptureStart()
    }

    override fun onConvergedImageCapturePrepared() {
        Logger.d(TAG, "onConvergedImageCapturePrepared() called")
        cameraMode.onConvergedImageCapturePrepared()
    }

    override fun onConvergedImageCaptureExposure(isAECompensated: Boolean) {
        Logger.d(TAG, "onConvergedImageCaptureExposure() called")
        // Only logs and runs the interface's default; this event is not passed on to the mode.
        super.onConvergedImageCaptureExposure(isAECompensated)
    }

    override fun onConvergedImageCaptureShutter() {
        Logger.d(TAG, "onConvergedImageCaptureShutter() called")
        cameraMode.onConvergedImageCaptureShutter()
    }

    override fun onConvergedImageCaptureCompleted(
        result: MCaptureResult?,
        failure: MCaptureFailure?
    ) {
        Logger.d(TAG, "onConvergedImageCaptureCompleted() called")
        setInFlight(false)
        cameraMode.onConvergedImageCaptureCompleted(result, failure)
    }

    override fun onConvergedImageCaptureAFScanStart() {
        Logger.d(TAG, "onConvergedImageCaptureAFScanStart() called")
        cameraMode.onConvergedImageCaptureAFScanStart()
    }

    override fun onConvergedImageCaptureAFScanCompleted(afResult: MCaptureResult?) {
        Logger.d(TAG, "onConvergedImageCaptureAFScanCompleted() called")
        cameraMode.onConvergedImageCaptureAFScanCompleted(afResult)
    }

    override fun onConvergedImageCaptureAFScanCancel() {
        Logger.d(TAG, "onConvergedImageCaptureAFScanCancel() called")
        cameraMode.onConvergedImageCaptureAFScanCancel()
    }

    override fun onConvergedImageCaptureScreenFlashShow(isShow: Boolean) {
        // The screen-flash events run the interface's default first and then forward to the mode.
        super.onConvergedImageCaptureScreenFlashShow(isShow)
        Logger.d(TAG, "onConvergedImageCaptureScreenFlashShow() called")
        cameraMode.onConvergedImageCaptureScreenFlashShow(isShow)
    }

    override fun onConvergedImageCaptureScreenFlashBrighten() {
        super.onConvergedImageCaptureScreenFlashBrighten()
        Logger.d(TAG, "onConvergedImageCaptureScreenFlashBrighten() called")
        cameraMode.onConvergedImageCaptureScreenFlashBrighten()
    }

    override fun onConvergedImageCaptureScreenFlashHide() {
        super.onConvergedImageCaptureScreenFlashHide()
        Logger.d(TAG, "onConvergedImageCaptureScreenFlashHide() called")
        cameraMode.onConvergedImageCaptureScreenFlashHide()
    }

    override fun onScreenImageCaptureCompleted() {
        super.onScreenImageCaptureCompleted()
    }

    //OnContinuousImageCaptureListener
    override fun onContinuousImageCaptureStart() {
        // A continuous capture raises the counter here and onContinuousImageCaptureCompleted
        // lowers it; progress updates are forwarded unchanged.
        Logger.d(TAG, "onContinuousImageCaptureStart() called")
        setInFlight(true)
        cameraMode.onContinuousImageCaptureStart()
    }

    override fun onContinuousImageCapturePrepared() {
        Logger.d(TAG, "onContinuousImageCapturePrepared() called")
        cameraMode.onContinuousImageCapturePrepared()
    }

    override fun onContinuousImageCaptureProgressChanged(progress: Int) {
        Logger.d(TAG, "onContinuousImageCaptureProgressChanged() called with: progress = $progress")
        cameraMode.onContinuousImageCaptureProgressChanged(progress)
    }

    override fun onContinuousImageCaptureCompleted(progress: Int) {
        Logger.d(TAG, "onContinuousImageCaptureCompleted() called with: progress = $progress")
        setInFlight(false)
        cameraMode.onContinuousImageCaptureCompleted(progress)
    }

    override fun onMultiShotImageSaved(uri: Uri?, path: String?) {
        Logger.d(TAG, "onMultiShotImageSaved")
        // Announces each saved multi-shot image with a new-picture broadcast whose data is the
        // given uri, which may be null.
        val broadcast = Intent("android.hardware.action.NEW_PICTURE", uri)
        CameraApplication.getApplication().sendBroadcast(broadcast)
    }

    override fun onFirstFrameAvailable() {
        Logger.d(TAG, "onFirstFrameAvailable() called")
    }

    /**
     * Empty by default; subclasses that need sensor events override it.
     */
    open fun onDeviceSensorChanged(event: SensorEvent?) {

    }

    /**
     * Called on the camera thread during start; the returned surfaces are added after the preview
     * surfaces in the list given to onCreateSession.
     */
    abstract fun onCreateSurfaces(handler: Handler): List<Surface>

    /**
     * Must create the session with the given surfaces and callback; the start sequence only
     * continues, and the start barrier only opens, once that callback's onConfigured or
     * onConfigureFailed fires.
     */
    abstract fun onCreateSession(
        cameraDevice: MCameraDevice,
        surfaces: List<Surface>,
        stateCallback: MCameraCaptureSession.StateCallback,
        handler: Handler
    )

    /**
     * Runs on the camera handler after the session is configured and before onStartPreview, with
     * the preview surfaces stored by StartSessionStage.
     */
    abstract fun onConfigSession(
        cameraDevice: MCameraDevice,
        cameraCaptureSession: MCameraCaptureSession,
        commandExecutor: CameraCommandExecutor,
        handler: Handler,
        majorPreviewSurface: Surface,
        minorPreviewSurface: Surface?
    )

    abstract fun onStartPreview()

    /**
     * Focus, zoom and exposure controls are left entirely to subclasses; nothing here calls them.
     */
    abstract fun autoFocus(
        x: Float,
        y: Float,
        sensorArraySize: Rect,
        fromRemote: Boolean = false
    )

    abstract fun setZoom(ratio: Float, withAnimation: Boolean = false)

    abstract fun cancelAutoFocus()

    abstract fun aeFocus(x: Float, y: Float, mSensorArraySize: Rect)

    abstract fun setAEExposureValue(value: Int)

    /**
     * Receives the session's state changes and owns the two barriers that keep the stage queue
     * waiting until a start or stop has actually finished.
     */
    private inner class SessionStateCallback : MCameraCaptureSession.StateCallback {
        val startSessionBarrier = Barrier("StartSessionBarrier")
        val stopSessionBarrier = Barrier("StopSessionBarrier")

        // No session is stored on failure, but afterStartSession still runs to lower the counter
        // raised by beforeStartSession, and the barrier opens so later stages are not held.
        override fun onConfigureFailed(captureSession: MCameraCaptureSession) {
            cameraHandler.post {
                afterStartSession()
                startSessionBarrier.open()
            }
        }

        override fun onConfigured(captureSession: MCameraCaptureSession) {
            // Stored at once, before the posted work runs, so a StopSessionStage executed
            // afterwards finds the session to close.
            cameraCaptureSession = captureSession
            // One posted message runs configure, preview start, afterStartSession and only then
            // opens the barrier, so the next queued stage waits until preview has started.
            cameraHandler.post {
                AppProfile("onConfigSession()").run {
                    try {
                        start()
                        try {
                            if (isSystraceEnabled()) {
                                Trace.beginSection("onConfigSession()")
                            }
                            onConfigSession(
                                cameraDevice,
                                cameraCaptureSession!!,
                                cameraCommandExecutor,
                                cameraHandler,
                                majorPreviewSurface,
                                minorPreviewSurface
                            )
                            Logger.d(TAG, "onConfigSession() called")
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                        }
                    } finally {
                        stop()
                    }
                }
                AppProfile("onStartPreview()").run {
                    try {
                        start()
                        try {
                            if (isSystraceEnabled()) {
                                Trace.beginSection("onStartPreview()")
                            }
                            this@CameraBase.onStartPreview()
                            Logger.d(TAG, "onStartPreview() called")
                        } finally {
                            if (isSystraceEnabled()) {
                                Trace.endSection()
                            }
                        }
                    } finally {
                        stop()
                    }
                }
                afterStartSession()
                startSessionBarrier.open()
            }
        }

        // onActive, onCaptureQueueEmpty, onReady and onSurfacePrepared only run the interface
        // defaults.
        override fun onActive(captureSession: MCameraCaptureSession) {
            super.onActive(captureSession)
        }

        override fun onClosed(captureSession: MCameraCaptureSession) {
            super.onClosed(captureSession)
            // Only a close started by StopSessionStage continues; the flag is reset so that one
            // close is consumed, and any other onClosed returns without running afterStopSession
            // or opening the stop barrier.
            if (isSessionClosed) {
                isSessionClosed = false
                Logger.d(TAG, "normally close session onClosed called")
            } else {
                Logger.d(TAG, "not normally session's onClosed called，skip")
                return
            }
            // afterStopSession lowers the counter raised in beforeStopSession, then the stop
            // barrier releases the queue.
            cameraHandler.post {
                afterStopSession()
                stopSessionBarrier.open()
            }

        }

        override fun onCaptureQueueEmpty(cameraCaptureSession: MCameraCaptureSession) {
            super.onCaptureQueueEmpty(cameraCaptureSession)
        }

        override fun onReady(cameraCaptureSession: MCameraCaptureSession) {
            super.onReady(cameraCaptureSession)
        }

        override fun onSurfacePrepared(captureSession: MCameraCaptureSession, surface: Surface) {
            super.onSurfacePrepared(captureSession, surface)
        }

    }

    /**
     * Stage that starts a session; its state is the surfaces and callback captured when
     * startSession was called.
     */
    private inner class StartSessionStage(
        val majorPreviewSurface: Surface,
        val minorPreviewSurface: Surface?,
        val sessionStateCallback: SessionStateCallback
    ) : CameraStage() {

        override fun onExecute() {
            // A start is rejected when a session already exists, the camera is closed or the GL
            // renderer is released; the barrier is opened so the queue moves on, and the stop
            // barrier is not handed over, so stopSession stays a no-op.
            val isGlReleased = cameraMode.glRendererManager.isReleased()
            if (cameraCaptureSession != null || isClosed || isGlReleased) {
                Logger.e(
                    TAG,
                    "Failed to start session: currentSession = $cameraCaptureSession; isCameraClosed = ${isClosed}; isGlReleased = $isGlReleased"
                )
                sessionStateCallback.startSessionBarrier.open()
                return
            }
            // Handed over before any posted work runs, so a stopSession issued right after this
            // start already finds it.
            this@CameraBase.stopSessionBarrier = sessionStateCallback.stopSessionBarrier
            // Two nested posts: beforeStartSession runs in one message and surface and session
            // creation in a later one, so messages already waiting on the handler run between
            // them.
            cameraHandler.post {
                beforeStartSession()
                cameraHandler.post {
                    // Stored here so onConfigured can pass the same surfaces to onConfigSession.
                    this@CameraBase.majorPreviewSurface = majorPreviewSurface
                    this@CameraBase.minorPreviewSurface = minorPreviewSurface
                    val surfaces = mutableListOf<Surface>()
                    AppProfile("onCreateSurfaces()").run {
                        try {
                            start()
                            try {
                                if (isSystraceEnabled()) {
                                    Trace.beginSection("onCreateSurfaces()")
                                }
                                val onCreateSurfaces = onCreateSurfaces(cameraHandler)
                                Logger.d(TAG, "onCreateSurfaces() called")
                                // Order is major preview, minor preview if present, then the
                                // subclass surfaces; a null minor surface and two subclass
                                // surfaces give three entries with the major preview at index 0.
                                surfaces.add(majorPreviewSurface)
                                if (null != minorPreviewSurface) {
                                    surfaces.add(minorPreviewSurface)
                                }
                                surfaces.addAll(onCreateSurfaces)
                            } finally {
                                if (isSystraceEnabled()) {
                                    Trace.endSection()
                                }
                            }
                        } finally {
                            stop()
                        }
                    }
                    AppProfile("onCreateSession()").run {
                        try {
                            start()
                            try {
                                if (isSystraceEnabled()) {
                                    Trace.beginSection("onCreateSession()")
                                }
                                onCreateSession(
                                    cameraDevice,
                                    surfaces,
                                    sessionStateCallback,
                                    cameraHandler
                                )
                                Logger.d(TAG, "onCreateSession() called")
                            } finally {
                                if (isSystraceEnabled()) {
                                    Trace.endSection()
                                }
                            }
                        } finally {
                            stop()
                        }
                    }
                }
            }
        }

        override fun toString(): String {
            return "StartSessionStage"
        }
    }

    /**
     * Stage that closes the current session; the barrier it was given is the one handed over by
     * the matching start.
     */
    private inner class StopSessionStage(private val stopSessionBarrier: Barrier) : CameraStage() {

        override fun onExecute() {
            val currentSession = cameraCaptureSession
            // The field is cleared at once, so a second stop finds nothing and a following start
            // passes its null check even before this close finishes.
            cameraCaptureSession = null
            // With no session or a closed camera the barrier opens at once and no before or after
            // hook runs, leaving the counter untouched.
            if (null == currentSession || isClosed) {
                stopSessionBarrier.open()
                return
            }
            cameraHandler.post {
                // Checked again because the camera may have been closed between running the stage
                // and handling this message.
                if (isClosed) {
                    stopSessionBarrier.open()
                    return@post
                }
                // Set before the close so onClosed treats it as a requested close;
                // beforeStopSession raises the counter that afterStopSession lowers there.
                isSessionClosed = true
                beforeStopSession()
                // The close itself runs in a later message, after beforeStopSession has returned.
                cameraHandler.post {
                    currentSession.close()
                }
            }
        }

        override fun toString(): String {
            return "StopSessionStage"
        }
    }

    companion object {
        private const val TAG = "CameraBase"
    }
}
