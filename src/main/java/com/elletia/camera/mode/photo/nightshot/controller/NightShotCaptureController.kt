/*
 * Wraps one NightShotCaptureCommand and forwards each call to it, together with a background
 * HandlerThread that the controller owns and hands to every command it builds. init must run
 * before getResultProvider, setReprocessTemplate, isAlgorithmInitialized or stopCaptureSafety,
 * because those dereference the command with !! and throw before it exists. capture and
 * stopCaptureSafety post their work to the mode thread through ThreadManager, while quitCapture
 * and sensor events run on the caller's thread. destroy ends the processing thread, which is
 * started only in the constructor.
 */
package com.elletia.camera.mode.photo.nightshot.controller

import android.hardware.SensorEvent
import android.media.ImageWriter
import android.os.Handler
import android.os.HandlerThread

import com.elletia.camera.mode.photo.nightshot.command.NightShotCaptureCommand
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.util.NullableProvider
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger

class NightShotCaptureController {
    /**
     * Started once in the init block below; its looper backs processHandler, which every command
     * created by init shares.
     */
    private val processThread = HandlerThread("NightShotProcess")
    private val processHandler: Handler

    /**
     * Null until the first init and replaced on each later init.
     */
    private var captureCommand: NightShotCaptureCommand? = null
    /**
     * capture sets this on the caller's thread before the posted work runs. init,
     * stopCaptureSafety and quitCapture clear it, so callers can see a requested capture before
     * the command reacts.
     */
    var isPreCapturing = false

    init {
        processThread.start()
        processHandler = Handler(processThread.looper)
    }

    fun init(
            captureSession: MCameraCaptureSession,
            previewRequestTemplate: RequestTemplate,
            captureRequestTemplate: RequestTemplate,
            yuvImageReader: YuvImageReader,
            imageWriter: ImageWriter,
            imageReceiver: ImageReceiver,
            waterMarkProvider: Provider<Boolean>,
            orientationProvider: Provider<Int>,
            aspectRatio: ObservableProvider<AspectRatio>,
            nightShotProcessListener: NightShotCaptureCommand.OnNightShotProcessListener
    ) {
        Logger.d(TAG, "init()")
        // A repeated init destroys the previous command before building the new one, so the old
        // command does not stay alive next to its replacement.
        captureCommand?.destroy()
        captureCommand = NightShotCaptureCommand(
                captureSession,
                previewRequestTemplate,
                captureRequestTemplate,
                yuvImageReader,
                imageWriter,
                imageReceiver,
                waterMarkProvider,
                orientationProvider,
                aspectRatio,
                nightShotProcessListener,
                processHandler)
        isPreCapturing = false
    }

    fun getResultProvider(): NullableProvider<MTotalCaptureResult> {
        return captureCommand!!.resultProvider
    }

    fun setReprocessTemplate(requestTemplate: RequestTemplate) {
        captureCommand!!.setReprocessTemplate(requestTemplate)
    }

    fun destroy() {
        Logger.d(TAG, "destroy enter")
        captureCommand?.destroy()
        // quitSafely lets messages already queued on the process thread run before its loop ends.
        // join then blocks the caller until the thread has exited.
        processThread.quitSafely()
        processThread.join()
        Logger.d(TAG, "destroy exit")
    }

    fun isCapturing(): Boolean {
        // Returns false before init instead of throwing.
        return captureCommand?.isCapture() ?: false
    }

    fun isAlgorithmInitialized(): Boolean {
        // Unlike isCapturing, this throws NullPointerException when init has not yet run.
        return captureCommand?.isAlgorithmInitialized() ?: throw NullPointerException()
    }

    fun capture(): Boolean {
        isPreCapturing = true
        ThreadManager.runOnModeThread {
            captureCommand?.capture()
        }
        // Always returns true; the actual capture happens later on the mode thread.
        return true
    }

    fun stopCaptureSafety(): Boolean {
        Logger.d(TAG, "stopCaptureSafety enter")
        isPreCapturing = false
        ThreadManager.runOnModeThread {
            captureCommand!!.stopCaptureSafety()
        }

        return true
    }

    fun quitCapture(): Boolean {
        Logger.d(TAG, "quitCapture enter")
        isPreCapturing = false
        // Runs synchronously on the caller's thread, unlike capture and stopCaptureSafety.
        captureCommand?.quitCapture()
        Logger.d(TAG, "quitCapture exit")
        return true
    }

    fun onDeviceSensorChanged(event: SensorEvent?) {
        captureCommand?.onDeviceSensorChanged(event)
    }

    companion object {
        private const val TAG = "NightShotCaptureController"
    }
}
