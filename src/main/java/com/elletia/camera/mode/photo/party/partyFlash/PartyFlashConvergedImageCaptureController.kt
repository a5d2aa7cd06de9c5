/*
 * Runs converged party-flash captures through a ConvergedImageCaptureCommand and keeps one shot in
 * flight at a time. init() builds the command with the session, request templates and image
 * receiver, registers this object as the command's listener and an inner listener on the receiver,
 * and must run before capture(). capture() queues a stage that executes the command, followed by a
 * barrier that holds the stage queue until the command completes. Command callbacks pass through
 * to the outer listener. isCapturing is cleared when a capture fails, when the image is saved or
 * fails to save, or when the stage finds nothing to run.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import com.elletia.camera.CameraStageManager
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.MeteringParameters
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.mcamera.capture.ConvergedImageReceiver
import com.elletia.library.mcamera.capture.ImageReceiveListener
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.UpdatableProvider
import com.elletia.library.util.Logger

class PartyFlashConvergedImageCaptureController(
    private val camera: CameraBase,
    private val cameraCommandExecutor: CameraCommandExecutor,
    private val flashModeProvider: Provider<FlashMode>,
    meteringParametersProvider: UpdatableProvider<MeteringParameters>,
    private val onConvergedImageCaptureListener: ConvergedImageCaptureCommand.OnConvergedImageCaptureListener,
    private val imageReceiveListener: ImageReceiveListener?,
    private val captureDelay: Long = 0
) : ConvergedImageCaptureCommand.OnConvergedImageCaptureListener {
    companion object {
        private const val TAG = "PartyFlashConvergedImageCaptureController"
    }

    /** 是否处于拍摄中 */
    @Volatile
    var isCapturing = false
        private set
    /** 第一帧是否可用 */
    var firstFrameAvailable = false
    /** 拍摄屏障 */
    private var captureBarrier: CameraStageManager.Barrier? = null
    /**
     * Stays null until init(); the capture stage treats null as nothing to run.
     */
    private var captureCommand: ConvergedImageCaptureCommand? = null

    /** 是否需要等待 AF 稳定 */
    private val waitForAFConvergence = UpdatableProvider(false)

    /** 是否需要等待 AE 稳定 */
    private val waitForAEConvergence = object : Provider<Boolean> {
        // Example: back camera, AF wait off, flash AUTO gives true; front camera with flash ON
        // gives false unless the AF wait is on.
        override fun get(): Boolean {
            // 等待 AF 时总需等待 AE 稳定；
            // 否则仅后置摄像头且闪光模式为 ON / AUTO 时才需等待 AE 稳定

            val isFrontCamera = camera.cameraInfo.cameraCharacteristics.isFacingFront()
            val isWaitAF = waitForAFConvergence.get()

            // && binds tighter than ||, so this reads isWaitAF || (!isFrontCamera && flash check).
            return isWaitAF || !isFrontCamera && flashModeProvider.get().let { flashMode ->
                when (flashMode) {
                    FlashMode.AUTO, FlashMode.ON -> true
                    FlashMode.OFF, FlashMode.TORCH -> false
                }
            }
        }
    }

    fun init(
        captureSession: MCameraCaptureSession,
        previewRequestTemplate: RequestTemplate,
        captureRequestTemplate: RequestTemplate,
        imageReceiver: ConvergedImageReceiver
    ) {
        // Saves report to the inner listener, which clears isCapturing and forwards the result to
        // imageReceiveListener.
        imageReceiver.setImageReceiveListener(OnImageReceiveListener())
        captureCommand = ConvergedImageCaptureCommand(
            captureSession,
            previewRequestTemplate,
            captureRequestTemplate,
            imageReceiver,
            this,
            waitForAEConvergence,
            waitForAFConvergence
        )
        isCapturing = false
    }

    fun release() {
        Logger.d(TAG, "release() called")
    }

    fun capture() {
        Logger.d(TAG, "isCapturing = $isCapturing,isFirstFrameAvailable = $firstFrameAvailable")

        // Drops the request while a shot is still in flight or while the first frame is
        // unavailable.
        if (isCapturing || !firstFrameAvailable) return
        isCapturing = true

        // Each capture gets a new barrier; it is queued after the stage, so later stages wait
        // until the barrier is opened.
        captureBarrier = CameraStageManager.Barrier("CaptureBarrier")
        CameraStageManager.enqueueing {
            enqueue("CaptureStage") {
                val command = captureCommand
                // Checks the first frame again because it can change between capture() and the
                // moment the stage runs.
                if (firstFrameAvailable && command != null) {
                    // The command then never waits for AF, and waits for AE only on a back camera
                    // with flash ON or AUTO.
                    waitForAFConvergence.update(false)
                    cameraCommandExecutor.execute(command)
                } else {
                    // With nothing executed, the barrier is opened here so the stage queue does
                    // not stall.
                    captureBarrier?.open()
                    isCapturing = false
                }
            }
            // captureBarrier was assigned earlier in this call.
            enqueue(captureBarrier!!)
        }
    }

    override fun onConvergedImageCaptureAFScanStart() {
        onConvergedImageCaptureListener.onConvergedImageCaptureAFScanStart()
    }

    override fun onConvergedImageCaptureAFScanCompleted(result: MCaptureResult?) {
        onConvergedImageCaptureListener.onConvergedImageCaptureAFScanCompleted(result)
    }

    override fun onConvergedImageCaptureAFScanCancel() {
        onConvergedImageCaptureListener.onConvergedImageCaptureAFScanCancel()
    }

    override fun onConvergedImageCaptureStart() {
        onConvergedImageCaptureListener.onConvergedImageCaptureStart()
    }

    override fun onConvergedImageCapturePrepared() {
        onConvergedImageCaptureListener.onConvergedImageCapturePrepared()
    }

    override fun onConvergedImageCaptureExposure(exposure: Boolean) {
        onConvergedImageCaptureListener.onConvergedImageCaptureExposure(exposure)
    }

    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        // The outer listener's shutter callback is always posted to the main thread.
        ThreadManager.runOnMainThread {
            onConvergedImageCaptureListener.onConvergedImageCaptureShutter()
        }
    }

    override fun onConvergedImageCaptureCompleted(
        result: MCaptureResult?,
        failure: MCaptureFailure?
    ) {
        // Opens the barrier on success and on failure; after a success, isCapturing stays true
        // until the image save reports back.
        captureBarrier?.open()
        if (failure != null) isCapturing = false
        onConvergedImageCaptureListener.onConvergedImageCaptureCompleted(result, failure)
    }

    private inner class OnImageReceiveListener : ImageReceiveListener {
        override fun onSaveImageSuccess() {
            // A positive captureDelay keeps isCapturing true for that many milliseconds after the
            // save, which spaces out consecutive shots.
            if (captureDelay > 0) {
                Logger.w(TAG, "Capture shot to shot delay: $captureDelay")
                ThreadManager.runOnMainThreadDelayed({
                    isCapturing = false
                    imageReceiveListener?.onSaveImageSuccess()
                }, captureDelay)
            } else {
                isCapturing = false
                imageReceiveListener?.onSaveImageSuccess()
            }

            Logger.d(TAG, "onSaveImageSuccess")
        }

        override fun onSaveImageFailure() {
            isCapturing = false
            imageReceiveListener?.onSaveImageFailure()
            Logger.e(TAG, "onSaveImageFailure")
        }
    }

}
