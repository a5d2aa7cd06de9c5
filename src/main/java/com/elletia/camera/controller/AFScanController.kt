/*
 * Turns a tap on the preview into touch auto-focus and metering commands for a camera capture
 * session, and tracks auto-exposure and auto-focus lock state. init must run first, because it
 * builds every command against the session. After that, each public action enqueues a named stage
 * on CameraStageManager, and the stages run the commands through the shared executor. Tap focus
 * also enqueues a barrier that holds back later stages until the scan reports completion. The
 * class is the scan callback for its own start and cancel commands: it updates its release and
 * barrier state, then forwards each event to the outer callback.
 */
package com.elletia.camera.controller

import android.graphics.Rect
import com.elletia.ae.AEExposureCommand
import com.elletia.ae.AELockCommand
import com.elletia.ae.AEUnlockCommand
import com.elletia.af.AFLockCommand
import com.elletia.af.AFScanCancelCommand
import com.elletia.af.AFScanStartCommand
import com.elletia.af.AFScanStateCallback
import com.elletia.af.AFUnlockCommand
import com.elletia.camera.CameraStageManager
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.MeteringParameters
import com.elletia.library.mcamera.af.ZeroMeteringParameters
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.util.UpdatableProvider
import com.elletia.library.mcamera.zoom.ZoomedCropRegion
import com.elletia.library.util.Logger

/**
 * Controls auto-focus behaviour.
 */
class AFScanController(
    private val camera: CameraBase,
    private val cameraCommandExecutor: CameraCommandExecutor,
    private val afScanStateCallback: AFScanStateCallback
) : AFScanStateCallback {

    /**
     * Assigned only in init, so calling setAEExposureValue before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var aeExposureCommand: AEExposureCommand

    /**
     * Last converted exposure value seen by setFocusAnalytics, compared with the next one to pick
     * the analytics tag.
     */
    private var aeValue = 0

    internal lateinit var aeLockCommand: AELockCommand

    internal lateinit var aeUnlockCommand: AEUnlockCommand

    /**
     * The two start commands differ only in the final constructor flag, which is true for the
     * hidden focus view variant. Both stay null until init, and autoFocus skips scanning while
     * this one is null.
     */
    internal var afScanStartCommand: AFScanStartCommand? = null

    internal var afScanStartHideFocusViewCommand: AFScanStartCommand? = null

    internal var afScanCancelCommand: AFScanCancelCommand? = null

    internal lateinit var afLockCommand: AFLockCommand

    internal lateinit var afUnlockCommand: AFUnlockCommand

    /**
     * Both lock flags are read and written only inside enqueued stages, so repeated lock or unlock
     * calls run a command only when the state actually changes.
     */
    internal var isAELocked = false

    internal var isAFLocked = false

    /**
     * Set true when a touch scan completes and false when one is cancelled, so release sends a
     * cancel only after an uncancelled completed scan.
     */
    private var cancelAutoFocusOnRelease = false

    /**
     * Starts as ZeroMeteringParameters and is handed to the cancel command.
     */
    val meteringParameters =
        UpdatableProvider<MeteringParameters>(ZeroMeteringParameters)

    internal val aeExposureValue =
        UpdatableProvider<Int>(0)

    /**
     * A null or finished barrier means a new tap focus may start; a pending one makes autoFocus
     * ignore taps.
     */
    internal var autoFocusBarrier: CameraStageManager.Barrier? = null

    fun init(
        captureSession: MCameraCaptureSession,
        baseRequestTemplate: RequestTemplate,
        previewRequestTemplate: RequestTemplate
    ) {
        Logger.d(TAG, "init() called")
        this.afScanStartCommand =
            AFScanStartCommand(captureSession, baseRequestTemplate, this, false)
        this.afScanStartHideFocusViewCommand =
            AFScanStartCommand(captureSession, baseRequestTemplate, this, true)
        this.afScanCancelCommand =
            AFScanCancelCommand(
                captureSession, previewRequestTemplate,
                meteringParameters, this
            )

        this.aeExposureCommand =
            AEExposureCommand(
                captureSession,
                baseRequestTemplate
            )

        this.aeLockCommand =
            AELockCommand(captureSession, baseRequestTemplate)

        this.aeUnlockCommand =
            AEUnlockCommand(captureSession, baseRequestTemplate)

        this.afLockCommand =
            AFLockCommand(captureSession, baseRequestTemplate)

        this.afUnlockCommand =
            AFUnlockCommand(captureSession, baseRequestTemplate)
    }

    /**
     * The requested value is converted with the camera characteristics and the constant 12, then
     * published before the exposure command runs.
     */
    fun setAEExposureValue(exposureValue: Int) {
        val aeExposureValue = MCameraUtils.calculateAEExposureValue(
            camera.cameraInfo.cameraCharacteristics, exposureValue, 12
        )
        this.aeExposureValue.update(aeExposureValue)
        cameraCommandExecutor.execute(aeExposureCommand)

        // Analytics compares the converted value, not the raw argument.
        setFocusAnalytics(aeExposureValue)
    }

    fun release() {
        if (cancelAutoFocusOnRelease) {
            afScanCancelCommand?.let {
                cameraCommandExecutor.execute(it)
                AnalyticsHelper.setFocusWay("CAF")
            }
        }
    }

    fun autoFocus(
        x: Float,
        y: Float,
        previewArea: Rect,
        zoomedCropRegion: ZoomedCropRegion = ZoomedCropRegion(camera.cameraInfo, 1f),
        hideFocusView: Boolean = false
    ) {
        Logger.d(TAG, "autoFocus() called")
        // The expression is true when the barrier is null or done.
        if (autoFocusBarrier?.isDone != false) {
            autoFocusBarrier = CameraStageManager.Barrier("AutoFocusBarrier")

            CameraStageManager.enqueueing {
                enqueue("AutoFocusStage") {
                    // Scanning starts only when AF is unlocked and init has built the start
                    // command.
                    if (!isAFLocked && afScanStartCommand != null) {
                        ThreadManager.runOnModeThread {
                            val cameraInfo = camera.cameraInfo

                            val cropRegion = zoomedCropRegion.get()
                            val currentHeight = cropRegion.height()
                            val currentWidth = cropRegion.width()

                            val borderOnWidth: Int
                            val borderOnHeight: Int

                            // Border added to the preview so that it matches the crop region's aspect ratio
                            if (previewArea.height() * currentHeight > previewArea.width() * currentWidth) {
                                // Example: a 1000 wide by 2000 high preview with a 4000 by 3000
                                // crop takes this branch, because 2000*3000 > 1000*4000. That
                                // gives (3000/(4000/2000) - 1000)/2 = 250, which pads the
                                // horizontal axis despite its name.
                                borderOnHeight =
                                    ((currentHeight / (currentWidth * 1.0f / previewArea.height())
                                            - previewArea.width()) / 2).toInt()
                                borderOnWidth = 0
                            } else {
                                borderOnWidth =
                                    ((currentWidth / (currentHeight * 1.0f / previewArea.width())
                                            - previewArea.height()) / 2).toInt()
                                borderOnHeight = 0
                            }

                            //对焦坐标转换为裁剪后的区域。
                            val xPixelOnSensor =
                                (x - previewArea.left + borderOnHeight) / (previewArea.width() + 2 * borderOnHeight)
                            // Continuing the example, x at the preview's left edge maps to
                            // 250/1500 ≈ 0.17 and the centre maps to 750/1500 = 0.5. These are
                            // fractions of the padded preview, not pixels.
                            val yPixelOnSensor =
                                (y - previewArea.top + borderOnWidth) / (previewArea.height() + 2 * borderOnWidth)

                            // Clears any offset set by setAEExposureValue so the new metering
                            // point starts from 0.
                            aeExposureValue.update(0)
                            meteringParameters.update(
                                MCameraUtils.calculatePointMeteringParameters(
                                    cameraInfo.cameraCharacteristics,
                                    xPixelOnSensor,
                                    yPixelOnSensor
                                )
                            )

                            if (hideFocusView) {
                                afScanStartHideFocusViewCommand?.let {
                                    cameraCommandExecutor.execute(it)
                                }
                            } else {
                                cameraCommandExecutor.execute(afScanStartCommand!!)
                            }
                            AnalyticsHelper.setFocusWay("TAF")
                        }
                    } else {
                        // Opening the barrier here keeps the queue from stalling when no scan is
                        // started, since no completion callback would open it.
                        autoFocusBarrier?.open()
                    }
                }
                // Queued after the stage, so later stages wait until onTouchAFScanCompleted or the
                // branch above opens it.
                enqueue(autoFocusBarrier!!)
            }

        }

    }

    /**
     * The cancel runs only while AF is unlocked, and it resets the exposure offset to 0 before
     * restoring the preview request.
     */
    fun cancelAutoFocus() {
        Logger.d(TAG, "cancelAutoFocus() called")
        CameraStageManager.enqueueing {
            enqueue("CancelAutoFocusStage") {
                if (!isAFLocked) {
                    aeExposureValue.update(0)
                    afScanCancelCommand?.let {
                        cameraCommandExecutor.execute(it)
                        AnalyticsHelper.setFocusWay("CAF")
                    }
                }
            }
        }
    }

    /**
     * The lock runs inside a stage, so it is ordered after any pending autofocus barrier.
     */
    fun lockAE() {
        Logger.d(TAG, "lockAE() called with: isAELocked = $isAELocked")
        CameraStageManager.enqueueing {
            enqueue("LockAeStage") {
                if (!isAELocked) {
                    isAELocked = true
                    cameraCommandExecutor.execute(aeLockCommand)
                }
            }
        }
    }

    /**
     * Skipped when AE is not locked, so an unlock without a matching lock sends nothing.
     */
    fun unlockAE() {
        Logger.d(TAG, "unlockAE() called with: isAELocked = $isAELocked")
        CameraStageManager.enqueueing {
            enqueue("UnlockAeStage") {
                if (isAELocked) {
                    isAELocked = false
                    cameraCommandExecutor.execute(aeUnlockCommand)
                }
            }
        }
    }

    /**
     * While isAFLocked is true, autoFocus and cancelAutoFocus do nothing.
     */
    fun lockAF() {
        Logger.d(TAG, "lockAF() called with: isAFLocked = $isAFLocked")
        CameraStageManager.enqueueing {
            enqueue("LockAfStage") {
                if (!isAFLocked) {
                    isAFLocked = true
                    cameraCommandExecutor.execute(afLockCommand)
                }
            }
        }
    }

    fun unlockAF() {
        Logger.d(TAG, "unlockAF() called with: isAFLocked = $isAFLocked")
        CameraStageManager.enqueueing {
            enqueue("UnlockAfStage") {
                if (isAFLocked) {
                    isAFLocked = false
                    cameraCommandExecutor.execute(afUnlockCommand)
                }
            }
        }
    }

    /**
     * Pure forwarding, with no state change.
     */
    override fun onTouchAFScanStart(isHalf: Boolean) {
        afScanStateCallback.onTouchAFScanStart(isHalf)
    }

    override fun onTouchAFScanning(afResult: MCaptureResult) {
        afScanStateCallback.onTouchAFScanning(afResult)
    }

    override fun onTouchAFScanCompleted(
        afBeforeSearching: Boolean,
        afResult: MCaptureResult?,
        isCancel: Boolean
    ) {
        // Marking completion before opening the barrier means stages released by the barrier see
        // release-time cancellation as enabled.
        cancelAutoFocusOnRelease = true
        autoFocusBarrier?.open()
        afScanStateCallback.onTouchAFScanCompleted(afBeforeSearching, afResult, isCancel)
    }

    override fun onTouchAFScanCancel() {
        // After a cancel, release sends no second cancel command.
        cancelAutoFocusOnRelease = false
        afScanStateCallback.onTouchAFScanCancel()
    }

    /**
     * Example: the previous value 0 and a new value 3 log TAF_EV_H, while an equal value logs
     * nothing; in every case the new value is stored.
     */
    private fun setFocusAnalytics(aeValue: Int) {
        if (aeValue > this.aeValue) {
            AnalyticsHelper.setFocusWay("TAF_EV_H")
        } else if (aeValue < this.aeValue) {
            AnalyticsHelper.setFocusWay("TAF_EV_L")
        }

        this.aeValue = aeValue
    }

    companion object {
        private const val TAG = "AFScanController"
    }

}
