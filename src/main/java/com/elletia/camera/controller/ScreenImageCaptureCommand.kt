/*
 * Takes a still image from the screen renderer instead of the camera sensor, and drives the camera
 * session around that capture. When enabled, it first runs a one-shot AF scan. With screen flash
 * on, it brightens the screen, sends a front-flash state request and locks AE once AE reports a
 * usable state. It then asks ScreenFrameCapturer for a frame and waits on a SettableFuture that
 * the inner listener completes. Finally it resets front AWB after a screen flash, cancels AF if it
 * was triggered, restores the normal repeating preview and hands the bitmap to the receiver. run
 * blocks its thread with sleeps and waits, while every listener callback is posted to the main
 * looper.
 */
package com.elletia.camera.controller

import android.graphics.Bitmap
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Handler
import android.os.Looper

import com.elletia.feature.render.ScreenFrameCapturer
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.ae.FrontAETriggerResult
import com.elletia.library.mcamera.af.AFTriggerResult
import com.elletia.library.mcamera.callback.CaptureCallbackHelper
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.mcamera.capture.ConvergedImageReceiver
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.util.Logger

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * This command captures a frame from the screen renderer, optionally after AF convergence and,
 * when screen flash is used, after the screen flash has been shown and front AE has converged.
 * The camera preview is resumed afterwards.
 */
class ScreenImageCaptureCommand(
    private val captureSession: MCameraCaptureSession,
    private val previewRequestTemplate: RequestTemplate,
    private val imageReceiver: ConvergedImageReceiver,
    private val onConvergedImageCaptureListener: ConvergedImageCaptureCommand.OnConvergedImageCaptureListener? = null,
    private val waitForAFConvergence: Provider<Boolean>,
    private val screenFlash: Provider<Boolean>,
    private val cctStateProvider: Provider<CCTState> = Provider.instanceOf(CCTState.UNKNOWN),
    private val waitForAEConvergenceTimeout: Long = 5000, // milliseconds
    private val waitForAFConvergenceTimeout: Long = 5000, // milliseconds
    private val screenFlashTime: Long = 600, // milliseconds
    private val screenCapturer: ScreenFrameCapturer,
) : Runnable {

    /**
     * Every listener callback goes through this handler so it runs on the main looper whatever
     * thread run uses; posts are asynchronous, so a callback can arrive after the camera step it
     * announces.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Requests built from this template force the AF and AE precapture triggers idle, so a
     * repeating request never refires a trigger; builders then override a trigger only on one-shot
     * requests.
     */
    private val scanRequestTemplate = ScanRequestTemplate(previewRequestTemplate)

    /**
     * These four fields are used by run only through captureProcess; they keep these defaults
     * (front facing, no watermark, null providers) unless setParameters is called first.
     */
    private var isFacingFront = true

    private var waterMark = false

    private var deviceOrientation: Provider<Int>? = null

    private var mirror: Provider<Boolean>? = null

    /**
     * Plain field writes with no synchronization, so call this before the command is executed
     * rather than while run is in progress.
     */
    fun setParameters(
        deviceOrientation: Provider<Int>?,
        mirror: Provider<Boolean>?,
        isFacingFront: Boolean,
        waterMark: Boolean,
    ) {
        this.deviceOrientation = deviceOrientation
        this.mirror = mirror
        this.isFacingFront = isFacingFront
        this.waterMark = waterMark
    }

    override fun run() {
        Logger.d(TAG, "Start converged image capture.")

        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCaptureStart()
        }

        // The provider is read once into a local that shadows it, so every screen-flash branch in
        // this run agrees even if the provider's value changes mid-capture.
        val screenFlash = screenFlash.get()
        Logger.d(TAG, "run: screenFlash = $screenFlash")
        if (screenFlash) {
            mainHandler.post {
                onConvergedImageCaptureListener?.onConvergedImageCaptureScreenFlashBrighten()
            }
            // Gives the UI time to brighten the screen before any camera request; with the default
            // 600 ms here and another 600 ms in waitForScreenFlash, the screen is lit at least
            // 1200 ms before the AE wait, which can add up to 5000 ms.
            Thread.sleep(screenFlashTime)
        }

        if (waitForAFConvergence.get()) {
            waitForAFConvergence()
        }

        // The flash-state request must come before the AE wait so that exposure converges under
        // the screen's light, not the unlit scene.
        if (screenFlash) {
            waitForScreenFlash()
        }

        if (screenFlash) {
            waitForFrontAEConvergence()
        }

        // Completed by OnScreenFameAvailableListener when the renderer delivers a frame; run
        // blocks on it below.
        val captureResultFuture = SettableFuture<Bitmap>()

        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCapturePrepared()
        }

        // Start exposure, subscribe to shutter callback and capture result.
        screenCapturer.setListener(OnScreenFameAvailableListener(captureResultFuture))
        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCaptureExposure(true)
        }
        // The nullable orientation and mirror providers are passed through as stored, so a missing
        // setParameters call sends nulls.
        screenCapturer.captureProcess(deviceOrientation, mirror, isFacingFront, waterMark)

        Logger.d(TAG, "Wait for capture result and failure.")

        // Wait for captured image
        val capturedImage = try {
            // Waits at most 3 seconds; on a timeout the image is null and the flow still continues
            // to the AWB reset and preview reset. Only TimeoutException is handled here.
            captureResultFuture.get(3, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            Logger.d(TAG, "Wait for capture request timeout.")
            null
        }

        // Done after the frame is taken and before the preview reset, so the reset request is the
        // last front-AWB request before normal preview resumes.
        if (screenFlash) {
            frontAwbReset()
        }

        Logger.d(TAG, "Reset preview.")
        resetPreview(screenFlash)

        mainHandler.post {
            onConvergedImageCaptureListener?.onScreenImageCaptureCompleted()
        }

        Logger.d(TAG, "Finish converged image capture.")

        // Post the completed capture result to output.
        if (capturedImage != null) {
            // Reached only after the preview is restored and the completion callback is posted; on
            // failure nothing is delivered to the receiver, only logged.
            imageReceiver.receive(capturedImage)
            Logger.d(TAG, "Capture result.")
        } else {
            Logger.e(TAG, "Capture failure")
        }
    }

    /**
     * This method issues a single AF scan request, and then wait for result metadata from Camera2
     * API.
     */
    private fun waitForAFConvergence() {
        Logger.d(TAG, "Wait for AF convergence.")
        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCaptureAFScanStart()
        }
        // One result object is attached to both the repeating and the one-shot request, so
        // metadata from either stream can complete the wait.
        val afTriggerResult = AFTriggerResult()

        // Issue a single AF scan request (one-shot).
        Logger.d(TAG, "Prepare AF request: START")
        // apply runs after the template's idle settings, so START here overrides the idle trigger
        // for this one request only.
        val scanBuilder =
            scanRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(afTriggerResult))
            }

        // Ensure the repeating preview is not frozen.
        val previewBuilder =
            scanRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(afTriggerResult))
            }
        Logger.d(TAG, "Prepare AF request: STOP")

        // The repeating request is replaced first with an idle-trigger preview, so the START
        // trigger is sent once by the following capture and never repeated.
        captureSession.setRepeatingRequest(previewBuilder.build()) // preview first, scan second.
        captureSession.capture(scanBuilder.build()) // the second request should be executed.

        // Wait for AF result
        val captureResult = afTriggerResult.waitDone(waitForAFConvergenceTimeout, TimeUnit.MILLISECONDS)
        // A null result, for example when waitDone gives up, leaves both states null; they are
        // only logged.
        val aeState = captureResult?.get(CaptureResult.CONTROL_AE_STATE)
        val afState = captureResult?.get(CaptureResult.CONTROL_AF_STATE)

        // Posted whether or not AF converged, with a result that may be null.
        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCaptureAFScanCompleted(captureResult)
        }
        Logger.d(TAG, "AF converged with: afState = $afState; aeState = $aeState")
    }

    private fun waitForScreenFlash() {
        Logger.d(TAG, "Prepare trigger front AWB request: START")

        // Only LOW counts as low; the default UNKNOWN provider takes the non-low branch.
        val isLowCCT = cctStateProvider.get() == CCTState.LOW

        // The one-shot request carries state 1 for low CCT and 2 otherwise, while the repeating
        // preview below carries 0, so the non-zero state reaches a single frame.
        val scanBuilder =
            scanRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                set(
                    MCaptureRequest.MEITU_FRONT_FLASH_STATE,
                    if (isLowCCT) 1.toByte() else 2.toByte(),
                )
            }
        val previewBuilder =
            scanRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                set(MCaptureRequest.MEITU_FRONT_FLASH_STATE, 0.toByte())
            }
        Logger.d(TAG, "Prepare trigger front AWB request: STOP")

        captureSession.setRepeatingRequest(previewBuilder.build())
        captureSession.capture(scanBuilder.build())
        // The UI gets the same low-CCT flag the request used, so the shown flash matches what the
        // camera was told.
        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCaptureScreenFlashShow(
                isLowCCT,
            )
        }

        // Holds the screen flash on for screenFlashTime before the AE wait starts.
        Thread.sleep(screenFlashTime)

        Logger.d(TAG, "Screen flashed show.")
    }

    private fun waitForFrontAEConvergence() {
        Logger.d(TAG, "Wait for front AE convergence.")
        // Captured by the callback so the AE lock request is sent once, though the callback runs
        // for results from both the repeating and the one-shot request.
        var isExposureLocked = false
        val afTriggerResult =
            FrontAETriggerResult(object : FrontAETriggerResult.StateCallback {
                override fun onAETriggerStateUpdate(
                    frontAETriggerResult: FrontAETriggerResult,
                    aeLocked: Boolean,
                    result: MCaptureResult,
                ) {
                    if (isExposureLocked) {
                        return
                    }
                    val aeState: Int? = result.get(CaptureResult.CONTROL_AE_STATE)
                    val afState: Int? = result.get(CaptureResult.CONTROL_AF_STATE)
                    // Locks when AE reports converged or flash required, or reports no state at
                    // all; any other state, such as searching, leaves exposure unlocked until a
                    // later result.
                    if (aeState == null || aeState == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED || aeState == CameraMetadata.CONTROL_AE_STATE_CONVERGED) {
                        val builder = scanRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                            set(CaptureRequest.CONTROL_AE_LOCK, true)
                        }
                        // This repeating request has no capture callback attached, so results from
                        // it no longer reach afTriggerResult; the lock stays in place until
                        // resetPreview replaces the repeating request.
                        captureSession.setRepeatingRequest(builder.build())
                        isExposureLocked = true
                        Logger.d(TAG, "Lock exposure with: afState = $afState; aeState = $aeState")
                    }
                }
            },)

        // Issue a single front AE request (one-shot).
        Logger.d(TAG, "Prepare front AE request: START")
        // Neither request sets a trigger; both only attach the callback, so the wait follows AE on
        // ordinary preview frames.
        val scanBuilder =
            scanRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(afTriggerResult))
            }
        val previewBuilder =
            scanRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(afTriggerResult))
            }
        Logger.d(TAG, "Prepare front AE request: STOP")

        captureSession.setRepeatingRequest(previewBuilder.build()) // preview first, scan second.
        captureSession.capture(scanBuilder.build()) // the second request should be executed.

        // Wait for AE result
        val captureResult = afTriggerResult.waitDone(waitForAEConvergenceTimeout, TimeUnit.MILLISECONDS)
        // The states are read only for logging; how long waitDone blocks, up to
        // waitForAEConvergenceTimeout, is decided by FrontAETriggerResult.
        val aeState = captureResult?.get(CaptureResult.CONTROL_AE_STATE)
        val afState = captureResult?.get(CaptureResult.CONTROL_AF_STATE)

        Logger.d(TAG, "Front AE converged with: afState = $afState; aeState = $aeState")
    }

    /**
     * Same pattern as the flash request: reset value 1 on a single capture, 0 on the repeating
     * preview, so the reset applies to one frame.
     */
    private fun frontAwbReset() {
        Logger.d(TAG, "Prepare front awb reset: START")
        val scanBuilder =
            scanRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                set(MCaptureRequest.MEITU_FRONT_AWB_RESET, 1.toByte())
            }
        val previewBuilder =
            scanRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                set(MCaptureRequest.MEITU_FRONT_AWB_RESET, 0.toByte())
            }
        Logger.d(TAG, "Prepare front awb reset: STOP")

        // Ensure the repeating preview is not frozen.
        captureSession.setRepeatingRequest(previewBuilder.build()) // preview first, scan second.
        captureSession.capture(scanBuilder.build()) // the second request should be executed.

        // Fixed 80 ms pause before resetPreview sends its own requests.
        Thread.sleep(80)
    }

    private fun resetPreview(screenFlash: Boolean) {
        // Built from the plain preview template, not the scan template, so the triggers are not
        // forced idle and the AF cancel below can be set.
        val previewResetRequestBuilder = previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        // The AF provider is read again here, so a cancel is sent only if it still returns true at
        // reset time.
        if (waitForAFConvergence.get()) {
            previewResetRequestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL,
            )
            mainHandler.post {
                onConvergedImageCaptureListener?.onConvergedImageCaptureAFScanCancel()
            }
        }

        if (screenFlash) {
            // wait for screen flash hide
            Logger.d(TAG, "Wait for screen flash hide.")
            // Only posts the hide callback; nothing here waits for the screen to actually dim.
            mainHandler.post {
                onConvergedImageCaptureListener?.onConvergedImageCaptureScreenFlashHide()
            }
            Logger.d(TAG, "Screen flashed hide.")
        }
        // The one-shot reset (with the AF cancel when set) is submitted before the repeating
        // request is replaced, which drops the AE lock or scan preview set earlier.
        captureSession.capture(previewResetRequestBuilder.build())

        // Resume preview
        // Go resume previous preview form.
        val previewRequestBuilder = previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        captureSession.setRepeatingRequest(previewRequestBuilder.build())
    }

    /**
     * A request template that performs the following operations:
     *
     * 1. Set CONTROL_AF_TRIGGER to CONTROL_AF_TRIGGER_IDLE
     * 2. Set CONTROL_AE_PRECAPTURE_TRIGGER to CONTROL_AE_PRECAPTURE_TRIGGER_IDLE
     */
    private class ScanRequestTemplate(requestTemplate: RequestTemplate) : RequestTemplate(requestTemplate) {
        /**
         * super runs first so the two idle triggers set after it override whatever the wrapped
         * template put in those keys.
         */
        override fun onConfigTemplate(builder: Request.Builder) {
            super.onConfigTemplate(builder)
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0)
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 0)
        }
    }

    /**
     * Inner class so it can reach mainHandler and the listener of the enclosing command.
     */
    inner class OnScreenFameAvailableListener(private val captureResultFuture: SettableFuture<Bitmap>,
    ) : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(frame: Bitmap) {
            Logger.d(TAG, "onScreenFrameAvailable")
            // The shutter callback is posted before the future is set, though being asynchronous
            // it may run after run has resumed.
            mainHandler.post {
                onConvergedImageCaptureListener?.onConvergedImageCaptureShutter()
            }
            // Unblocks the get in run; a frame arriving after the 3-second timeout has no effect
            // on that run.
            captureResultFuture.set(frame)
        }
    }

    companion object {
        private const val TAG = "ScreenImageCaptureCommand"
    }
}
