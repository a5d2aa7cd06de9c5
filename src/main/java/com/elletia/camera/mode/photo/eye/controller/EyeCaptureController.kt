/*
 * Runs one eye-capture pipeline. init builds an EyeCaptureCommand over the given session, reader
 * and writer, and passes it this object as listener plus a handler on a private background thread.
 * capture() proceeds only when the first preview frame has arrived, the command is idle and its
 * algorithm is initialized; it then marks the command busy and runs the capture on the mode
 * thread. Capture callbacks return here: the shutter event plays a sound and is forwarded on the
 * main thread, while the other events go straight to the outer listener. destroy releases the
 * sound, the command and the thread, so an init after it would hand the new command a handler
 * whose looper has quit.
 */
package com.elletia.camera.mode.photo.eye.controller

import android.media.ImageWriter
import android.media.MediaActionSound
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import com.elletia.camera.CameraApplication
import com.elletia.camera.mode.photo.eye.command.EyeCaptureCommand
import com.elletia.camera.util.SoundPlayer
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.checkPlay
import com.elletia.camera.util.soundCheckPlay
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand.OnConvergedImageCaptureListener
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.util.NullableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger

class EyeCaptureController(
    private val takePictureSoundEnabled: Provider<Boolean>,
    private val onConvergedImageCaptureListener: OnConvergedImageCaptureListener
) : OnConvergedImageCaptureListener {

    private var captureCommand: EyeCaptureCommand? = null
    private var isCapturing = false
    private var isFirstFrameAvailable = false
    private var soundPlayer: SoundPlayer.Companion.Player? = null
    private val mediaActionSound = MediaActionSound()

    /**
     * The thread starts at construction, and its handler is shared by every command that init
     * creates.
     */
    private val processThread = HandlerThread("eye capture thread").apply { start() }
    private val processHandler = Handler(processThread.looper)

    fun init(
        captureSession: MCameraCaptureSession, cameraId: Int,
        previewRequestTemplate: RequestTemplate, captureRequestTemplate: RequestTemplate,
        yuvImageReader: YuvImageReader, imageWriter: ImageWriter,
        imageReceiver: ImageReceiver, maxSize: Size
    ) {
        Logger.d(TAG, "init cameraId $cameraId")
        // A repeated init destroys the previous command before replacing it, so only one command
        // holds the session and readers at a time.
        captureCommand?.destroy()
        captureCommand = EyeCaptureCommand(
            captureSession, cameraId, previewRequestTemplate, captureRequestTemplate,
            yuvImageReader, imageWriter, maxSize, imageReceiver, this,
            processHandler
        )
    }

    /**
     * Throws if init has not run yet, because captureCommand is read with !!.
     */
    fun getResultProvider(): NullableProvider<MTotalCaptureResult> {
        return captureCommand!!.resultProvider
    }

    fun setReprocessTemplate(requestTemplate: RequestTemplate) {
        captureCommand!!.setReprocessTemplate(requestTemplate)
    }

    fun destroy() {
        Logger.d(TAG, "destroy enter")
        mediaActionSound.release()
        captureCommand?.destroy()
        // The command is destroyed first. quitSafely lets messages already queued run before the
        // looper stops, and join blocks the caller until the thread has ended.
        processThread.quitSafely()
        processThread.join()
        Logger.d(TAG, "destroy exit")
    }

    fun isCapturing(): Boolean {
        captureCommand ?: return false
        // Refreshes the cached flag from the command on every call, and returns false when no
        // command exists yet.
        isCapturing = captureCommand!!.isCapture()
        return (isCapturing)
    }

    fun setFirstFrameAvailable(isFirstFrameAvailable: Boolean) {
        this.isFirstFrameAvailable = isFirstFrameAvailable
    }

    fun capture(): Boolean {
        // Rejects the call while a previous capture is still running or before
        // setFirstFrameAvailable(true). With no command, only the frame flag is checked.
        if ((captureCommand != null && captureCommand!!.isCapture()) || !isFirstFrameAvailable) {
            Logger.d(TAG, "last capture is processing or first frame is not available,return")
            return false
        }
        if (captureCommand != null && !captureCommand!!.isAlgorithmInitialized()) {
            Logger.d(TAG, "Algorithm not Initialized")
            return false
        }
        captureCommand?.let {
            // The command is marked busy synchronously, so a second capture() that arrives before
            // the mode thread runs this one fails the check above.
            it.setCapturing(true)
        }
        // Returns true even when captureCommand is null, because the posted lambda then does
        // nothing.
        ThreadManager.runOnModeThread { captureCommand?.capture() }
        return true
    }

    fun abortCapture(): Boolean {
        Logger.d(TAG, "quitCapture enter")
        if (captureCommand != null) {
            captureCommand!!.abortCapture()
        }
        Logger.d(TAG, "quitCapture exit")
        return true
    }

    fun configSoundPlay(soundPlayer: SoundPlayer.Companion.Player): EyeCaptureController {
        this.soundPlayer = soundPlayer
        return this
    }

    override fun onConvergedImageCaptureStart() {
        onConvergedImageCaptureListener.onConvergedImageCaptureStart()

    }

    override fun onConvergedImageCaptureExposure(exposure: Boolean) {
        onConvergedImageCaptureListener.onConvergedImageCaptureExposure(exposure)
    }

    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        // With no configured player, MediaActionSound plays the sound; otherwise the configured
        // player does. Both paths go through the takePictureSoundEnabled check.
        if (soundPlayer == null) {
            mediaActionSound.checkPlay(takePictureSoundEnabled, CameraApplication.getContext(), 0)
        } else {
            soundPlayer?.let {
                takePictureSoundEnabled.soundCheckPlay(CameraApplication.getContext(), it, 4)
            }
        }
        // Only the shutter callback is moved to the main thread. The other callbacks reach the
        // outer listener on whichever thread the command uses to call them.
        ThreadManager.runOnMainThread { onConvergedImageCaptureListener.onConvergedImageCaptureShutter() }
    }

    override fun onConvergedImageCaptureCompleted(
        result: MCaptureResult?,
        failure: MCaptureFailure?
    ) {
        onConvergedImageCaptureListener.onConvergedImageCaptureCompleted(result, failure)
    }

    companion object {
        private const val TAG = "EyeCaptureController"
    }
}
