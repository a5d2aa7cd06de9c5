/*
 * Runs a burst capture of up to 99 frames through CameraStageManager's stage queue and relays its
 * progress. init builds the repeating capture command, a torch-off command and the shutter sound.
 * startContinuousCapture enqueues three steps in order: a stage that executes both commands, a
 * barrier that onContinuousImageCaptureCompleted opens, and a delayer of captureDelay ms.
 * stopContinuousCapture waits on a condition that the stage opens, then resets the repeating
 * request on the mode thread. Callbacks from the capture command arrive here first: progress adds
 * a shutter sound, completion opens the barrier, and each one is forwarded to the supplied
 * listener.
 */
package com.elletia.camera.controller

import android.hardware.camera2.CaptureRequest
import android.media.MediaActionSound
import android.os.ConditionVariable

import com.elletia.camera.CameraApplication
import com.elletia.camera.CameraStageManager
import com.elletia.camera.util.checkPlay
import com.elletia.camera.util.soundCheckPlay
import com.elletia.camera.util.SoundPlayer
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.ContinuousImageCaptureCommand
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.mcamera.capture.RepeatingImageCaptureCommand
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.flash.TorchOffCommand
import com.elletia.library.mcamera.util.MetadataSupportHelper
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger

class ContinuousImageCaptureController(
    private val cameraCommandExecutor: CameraCommandExecutor,
    private val takePictureSoundEnabled: Provider<Boolean>,
    private val onContinuousImageCaptureListener: ContinuousImageCaptureCommand.OnContinuousImageCaptureListener,
    private val captureDelay: Long = 500L
) : ContinuousImageCaptureCommand.OnContinuousImageCaptureListener {

    /**
     * Gates capture: when false, the stage skips both commands, and a new start is refused once a
     * delayer exists.
     */
    private var isFirstFrameAvailable = false
    private var mediaActionSound: MediaActionSound? = null
    /**
     * When set through configSoundPlay, this player replaces mediaActionSound for the per-frame
     * click.
     */
    private var soundPlayer: SoundPlayer.Companion.Player? = null
    /**
     * Created closed by each accepted start and opened by its stage; stop consumes it, and null
     * means stop has nothing to wait for.
     */
    private var condition: ConditionVariable? = null

    private var captureCommand: ContinuousImageCaptureCommand? = null
    private var torchOffCommand: TorchOffCommand? = null

    /**
     * Both are replaced on every accepted start; the delayer's isDone drives isCapturing.
     */
    private var captureBarrier: CameraStageManager.Barrier? = null
    private var captureDelayer: CameraStageManager.Delayer? = null

    fun init(
        captureSession: MCameraCaptureSession,
        previewRequestTemplate: RequestTemplate,
        captureRequestTemplate: RequestTemplate,
        imageReceiver: ImageReceiver,
        imageBuffers: List<ImageBuffer>,
        flashModeProvider: Provider<FlashMode>?,
        isFlashSupported: Boolean
    ) {
        // Passing this as listener routes every capture callback through the overrides below, and
        // frames are requested with the wrapped template that sets the burst keys.
        captureCommand = RepeatingImageCaptureCommand(
            captureSession,
            previewRequestTemplate,
            ContinuousCaptureRequestTemplate(captureRequestTemplate),
            imageReceiver,
            imageBuffers,
            this,
            TAKE_PICTURE_MAX_COUNT
        )
        torchOffCommand =
            TorchOffCommand(captureSession, flashModeProvider, isFlashSupported, previewRequestTemplate)
        // Released and cleared in release(), so progress after release plays no MediaActionSound
        // click.
        mediaActionSound = MediaActionSound()
    }

    fun release() {
        // Stops first, so any capture still running has its request reset before the sound is
        // freed.
        stopContinuousCapture()
        mediaActionSound?.release()
        mediaActionSound = null
    }

    fun setFirstFrameAvailable(isFirstFrameAvailable: Boolean) {
        this.isFirstFrameAvailable = isFirstFrameAvailable
    }

    /**
     * Returns this so that it can be chained after construction.
     */
    fun configSoundPlay(soundPlayer: SoundPlayer.Companion.Player) : ContinuousImageCaptureController{
        this.soundPlayer = soundPlayer
        return this
    }

    fun startContinuousCapture() {
        synchronized(this) {
            Logger.d(TAG, "startContinuousCapture() called")
            // The first call always proceeds; a later one proceeds only when the previous delayer
            // is done and a frame has been seen, so a start during a running burst or its delay is
            // ignored.
            if (captureDelayer == null || (captureDelayer!!.isDone && isFirstFrameAvailable)) {
                condition = ConditionVariable(false)
                captureBarrier = CameraStageManager.Barrier(
                    "ContinuousCaptureBarrier",
                    TAKE_PICTURE_TIMEOUT
                )
                captureDelayer = CameraStageManager.Delayer(captureDelay, "ContinuousCaptureDelayer")
                CameraStageManager.enqueueing {
                    enqueue("ContinuousCaptureStage") {
                        val barrier = captureBarrier
                        if (isFirstFrameAvailable && captureCommand != null) {
                            cameraCommandExecutor.execute(torchOffCommand)
                            cameraCommandExecutor.execute(captureCommand)
                        } else {
                            // Without capture nothing would ever call
                            // onContinuousImageCaptureCompleted, so the barrier is opened here to
                            // keep the queue moving.
                            barrier?.open()
                        }
                        // Lets a pending stopContinuousCapture() proceed
                        condition?.open()
                    }
                    // Order matters: the delayer is reached only after the barrier opens, so the
                    // captureDelay pause starts after the burst completes.
                    enqueue(captureBarrier!!)
                    enqueue(captureDelayer!!)
                }
            }
        }
    }

    /**
     * Shares the monitor with start's synchronized block, so while block() waits up to 500 ms, no
     * new start can run.
     */
    @Synchronized
    fun stopContinuousCapture() {
        Logger.d(TAG, "stopContinuousCapture() called, this.condition = $condition")
        if (condition != null) {
            // Wait until the capture stage has started before resetting the request
            condition!!.block(500L)
            // Cleared so that a repeated stop neither waits nor posts a second reset.
            condition = null
            ThreadManager.runOnModeThread {
                // Checked when the task runs on the mode thread; if the delayer has already
                // finished, the reset is skipped.
                if (isCapturing) {
                    captureCommand?.resetContinuousCaptureRequest()
                }
            }
        }
    }

    /**
     * False before the first start and whenever the latest delayer reports done; true throughout
     * the capture, the barrier wait and the delay.
     */
    val isCapturing: Boolean
        get() = captureDelayer != null && !captureDelayer!!.isDone

    private inner class ContinuousCaptureRequestTemplate :
        RequestTemplate {
        constructor(requestTemplate: RequestTemplate) : super(requestTemplate) {}

        /**
         * The two optional keys are written only when MetadataSupportHelper reports support, while
         * face detection is turned off for every burst request.
         */
        override fun onConfigTemplate(builder: Request.Builder) {
            super.onConfigTemplate(builder)
            if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_DISABLE)) {
                builder[MCaptureRequest.MEITU_ALGO_DISABLE] = true
            }
            if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE)) {
                builder[MCaptureRequest.MEITU_CONTINUE_SHOT_ENABLE] = 1.toByte()
            }
            builder[CaptureRequest.STATISTICS_FACE_DETECT_MODE] =
                CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF
        }
    }

    override fun onContinuousImageCaptureStart() {
        onContinuousImageCaptureListener.onContinuousImageCaptureStart()
    }

    override fun onContinuousImageCapturePrepared() {
        onContinuousImageCaptureListener.onContinuousImageCapturePrepared()
    }

    override fun onContinuousImageCaptureProgressChanged(progress: Int) {
        // Late progress after the delayer is done is dropped entirely, with no sound and no
        // forwarding.
        if (!isCapturing) {
            return
        }
        if (soundPlayer == null) {
            mediaActionSound?.let {
                it.checkPlay(takePictureSoundEnabled, CameraApplication.context, MediaActionSound.SHUTTER_CLICK)
            }
        } else {
            // A configured soundPlayer takes precedence over MediaActionSound.
            takePictureSoundEnabled.soundCheckPlay(CameraApplication.context, soundPlayer!!, 5)
        }
        onContinuousImageCaptureListener.onContinuousImageCaptureProgressChanged(progress)
    }

    override fun onContinuousImageCaptureCompleted(count: Int) {
        // Lets the stage queue move on from the barrier to the delayer.
        captureBarrier?.open()
        onContinuousImageCaptureListener.onContinuousImageCaptureCompleted(count)
    }

    val maxCount: Int
        get() = TAKE_PICTURE_MAX_COUNT

    companion object {
        private const val TAG = "ContinuousImageCaptureController"
        private const val TAKE_PICTURE_MAX_COUNT = 99
        private const val TAKE_PICTURE_TIMEOUT = 10000L
    }
}
