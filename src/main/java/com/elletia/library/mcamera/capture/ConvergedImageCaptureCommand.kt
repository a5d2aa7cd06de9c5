/*
 * Runs one still capture on a camera session, after optionally converging autofocus and auto
 * exposure, with a separate screen-flash path that uses front-flash request keys instead of the
 * regular precapture trigger. run() drives every step in order on the calling thread: screen
 * brighten or flash probe, AF scan, screen-flash state requests, front or regular AE wait, still
 * request, result wait, then preview reset. Each waiting step replaces the session's repeating
 * request with a scan request whose callback feeds a trigger-result object, and resetPreview later
 * restores a plain preview repeating request. Listener calls are posted to the main looper.
 * isFlashFired is shared between FlashFiredObserver instances on camera callbacks and
 * OnImageCaptureCallback.
 */
package com.elletia.library.mcamera.capture

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Handler
import android.os.Looper

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.ae.AETriggerResult
import com.elletia.library.mcamera.ae.FrontAETriggerResult
import com.elletia.library.mcamera.af.AFTriggerResult
import com.elletia.library.mcamera.callback.CaptureCallbackHelper
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.mcamera.util.Updatable
import com.elletia.library.util.Logger

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.text.Charsets

/**
 * An command to capture a converged image.
 */
class ConvergedImageCaptureCommand internal constructor(
    private val captureSession: MCameraCaptureSession,
    private val previewRequestTemplate: RequestTemplate,
    private val captureRequestTemplate: RequestTemplate,
    private val imageReceiver: ImageReceiver,
    private val onConvergedImageCaptureListener: OnConvergedImageCaptureListener? = null,
    private val waitForAEConvergence: Provider<Boolean>,
    private val waitForAFConvergence: Provider<Boolean>,
    private val screenFlash: Provider<Boolean> = Provider.instanceOf(false),
    private val cctStateProvider: Provider<CCTState> = Provider.instanceOf(CCTState.UNKNOWN),
    private val waitForAEConvergenceTimeout: Long = 5000,
    private val waitForAFConvergenceTimeout: Long = 5000,
    private val screenFlashTime: Long = 600,
    private val awbLockTip: ObservableProvider<Boolean>? = null,
    private val awbLockFlag: ObservableProvider<Boolean>? = null,
    private val jpegOrientation: Provider<Int>? = null
) : Runnable {

    private val TAG = "ConvergedImageCaptureCommand"

    /**
     * Set to true by any FlashFiredObserver once a result reports FLASH_STATE_FIRED; only
     * updateFlashFired sets it back to false. It is read when the still capture starts, to tell
     * the listener whether the flash fired.
     */
    private var isFlashFired: Boolean = false
    /**
     * Every listener notification goes through this handler. run() blocks on sleeps and futures,
     * so running it on the main looper would hold back every posted notification until it returns.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Derived from the preview template, with both AF and AE triggers forced to IDLE. Repeating
     * scan requests therefore never re-fire a trigger each frame; only the one-shot trigger
     * requests set START.
     */
    private val scanRequestTemplate = ScanRequestTemplate(previewRequestTemplate)

    /**
     * Steps depend on the previous one finishing, because each wait swaps the session's repeating
     * request. The capture result is delivered to imageReceiver only on success, and the completed
     * callback is posted in every case.
     */
    override fun run() {
        Logger.d(TAG, "Start converged image capture.")

        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCaptureStart()
        }

        // Read once so the same answer drives the brighten, AE path choice, flash mode byte,
        // orientation rule and the preview reset.
        val isScreenFlash = screenFlash.get()
        Logger.d(TAG, "run: screenFlash = $isScreenFlash")

        if (isScreenFlash) {
            mainHandler.post {
                onConvergedImageCaptureListener?.onConvergedImageCaptureScreenFlashBrighten()
            }
            Thread.sleep(screenFlashTime) // wait light to become bright
        } else {
            // Without screen flash, isFlashFired is cleared and probed with a single preview
            // capture before any scan runs.
            updateFlashFired()
        }

        // The same provider is read again in resetPreview to decide whether to queue an AF cancel
        // trigger.
        if (waitForAFConvergence.get()) {
            waitForAFConvergence()
        }

        if (isScreenFlash) {
            waitForScreenFlash()
        }

        // Screen flash always takes the front AE path, so the regular precapture wait is skipped
        // even when waitForAEConvergence returns true.
        if (isScreenFlash){
            waitForFrontAEConvergence()
        } else if (waitForAEConvergence.get()) {
            waitForAEConvergence()
        }


        Logger.d(TAG, "Prepare capture request: START")
        // This local builder shadows the constructor template of the same name for the rest of
        // run().
        val captureRequestTemplate = this.captureRequestTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
        // Front flash mode byte is 0x1 with screen flash and 0x0 otherwise.
        captureRequestTemplate.set(MCaptureRequest.MEITU_FRONT_FLASH_MODE, if(isScreenFlash) 0x1.toByte() else 0x0.toByte())
        //awb设置
        if (awbLockTip != null && awbLockFlag != null) {
            Logger.d(TAG, "Prepare capture request: START awbLockTip = ${awbLockTip!!.get()}")
            Logger.d(TAG, "Prepare capture request: START awbLockFlag = ${awbLockFlag!!.get()}")
        }
        // AWB lock is true only when both providers exist and both return true; every other
        // combination sets it to false explicitly. Example: tip true with flag false gives false.
        if (awbLockTip != null && awbLockFlag != null) {
            if (awbLockTip.get()) {
                if (awbLockFlag.get()) {
                    captureRequestTemplate.set(CaptureRequest.CONTROL_AWB_LOCK, true)
                } else {
                    captureRequestTemplate.set(CaptureRequest.CONTROL_AWB_LOCK, false)
                }
            } else {
                captureRequestTemplate.set(CaptureRequest.CONTROL_AWB_LOCK, false)
            }
        } else {
            captureRequestTemplate.set(CaptureRequest.CONTROL_AWB_LOCK, false)
        }

        // Orientation is overridden only when a provider was given and either the AE wait or
        // screen flash is active. It is written only if the template value is missing or differs,
        // e.g. template 90 with provider 270 becomes 270.
        if (jpegOrientation != null) {
            if (waitForAEConvergence.get() || isScreenFlash) {
                val orientation = captureRequestTemplate.get(CaptureRequest.JPEG_ORIENTATION)
                Logger.d(TAG, "update orientation:$orientation jpegOrientation:${jpegOrientation.get()}")
                if(orientation == null || orientation != jpegOrientation.get()){
                    captureRequestTemplate.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation.get())
                }
            }
        }
        // Read from the builder before the request is built, then attached to the result after a
        // successful capture.
        var multiShotJpegName =  captureRequestTemplate.get(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME)
        var multiShotJpegDate =  captureRequestTemplate.get(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_DATE)

        // OnImageCaptureCallback sets both futures on either outcome: completion sets (result,
        // null) and failure sets (null, failure). So once either callback fires, neither get()
        // waits for its timeout.
        val captureFuture = SettableFuture<MCaptureResult>()
        val captureFailureFuture = SettableFuture<MCaptureFailure>()
        // Partial metadata of the still request also feeds isFlashFired.
        captureRequestTemplate.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(FlashFiredObserver()))
        captureRequestTemplate.addCaptureCallback(OnImageCaptureCallback(captureFuture, captureFailureFuture))
        val captureRequest = captureRequestTemplate.build()
        Logger.d(TAG, "Prepare capture request: STOP")

        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCapturePrepared()
        }

        captureSession.capture(captureRequestTemplate.build())
        Logger.d(TAG, "Submit capture request: $captureRequest")

        Logger.d(TAG, "Wait for capture result and failure.")
        // Each get waits up to 3 seconds, so with no callback at all the two waits take up to 6
        // seconds together. A timeout turns into null rather than an exception.
        val captureResult = try {
            captureFuture.get(3L, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            Logger.d(TAG, "Wait for capture request timeout.")
            null
        }
        val captureFailure = try {
            captureFailureFuture.get(3L, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            Logger.d(TAG, "Wait for capture failure timeout.")
            null
        }

        Logger.d(TAG, "Reset preview.")
        // Runs whether the capture succeeded, failed or timed out, so the session never stays on a
        // locked scan request.
        resetPreview(isScreenFlash)

        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCaptureCompleted(captureResult, captureFailure)
        }

        Logger.d(TAG, "Finish converged image capture.")
        // A null result covers both a reported failure and a timeout. In either case nothing
        // reaches imageReceiver.
        if (captureResult != null) {
            // Capture request succeed.
            Logger.d(TAG, "Capture success: " +
                    "sensorTimestamp = ${captureResult.get(CaptureResult.SENSOR_TIMESTAMP)}; " +
                    "multiCount = ${captureResult.get(MCaptureResult.MEITU_MULTI_QUEUE_COUNT)}")
            // A null name stays null; otherwise its bytes are decoded as UTF-8.
            captureResult.setMultiShotJpegName(if (multiShotJpegName == null) {
                null
            } else {
                String(multiShotJpegName, Charsets.UTF_8)
            })

            captureResult.setMultiShotJpegDate(multiShotJpegDate)
            imageReceiver.receive(captureResult)
        } else {
            // Capture request failed/aborted.
            Logger.e(TAG, "Capture failure: ${captureFailure?.reason}")
        }
    }

    /**
     * One trigger capture with precapture START and one repeating scan request both report to
     * aeConvergeResult. The first qualifying update swaps in an AE-locked repeating request that
     * still reports to it. The method then blocks up to waitForAEConvergenceTimeout (5000 ms by
     * default); a null outcome is only logged.
     */
    private fun waitForAEConvergence() {
        Logger.d(TAG, "Wait for AE convergence.")
        // Captured by the callback so the lock request is sent at most once; later updates return
        // early.
        var isExposureLocked = false
        val aeConvergeResult = AETriggerResult(object : AETriggerResult.StateCallback {
            override fun onAETriggerStateUpdate(
                aeTriggerResult: AETriggerResult,
                isDone: Boolean,
                result: MCaptureResult
            ) {
                if (isExposureLocked) {
                    return
                }
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                // A null AE state, CONVERGED, PRECAPTURE or FLASH_REQUIRED all count as lockable
                // here. This path accepts PRECAPTURE, but the front AE path does not.
                if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED ||
                    aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED
                ) {
                    val request = scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
                    request.set(CaptureRequest.CONTROL_AE_LOCK, true)
                    request.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(aeTriggerResult))
                    captureSession.setRepeatingRequest(request.build())
                    isExposureLocked = true
                    Logger.d(TAG, "Lock exposure with: afState = $afState; aeState = $aeState")
                }
            }

        })
        Logger.d(TAG, "Prepare AE request: START")
        val triggerRequest = scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        triggerRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
        triggerRequest.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(aeConvergeResult))

        val repeatingRequest = scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        repeatingRequest.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(aeConvergeResult))
        // Records a flash fired during the precapture sequence in isFlashFired.
        repeatingRequest.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(FlashFiredObserver()))
        Logger.d(TAG, "Prepare AE request: STOP")

        // The repeating request is replaced before the trigger is queued, so frames that follow
        // the trigger keep reporting to aeConvergeResult.
        captureSession.setRepeatingRequest(repeatingRequest.build())
        captureSession.capture(triggerRequest.build())

        val resultOfAE = aeConvergeResult.waitDone(waitForAEConvergenceTimeout, TimeUnit.MILLISECONDS)
        val aeState = resultOfAE?.get(CaptureResult.CONTROL_AE_STATE)
        val afState = resultOfAE?.get(CaptureResult.CONTROL_AF_STATE)
        Logger.d(TAG, "AE converged with: afState = $afState; aeState = $aeState")
    }

    /**
     * Same pattern as the AE wait, with CONTROL_AF_TRIGGER START and an AFTriggerResult, but
     * nothing is locked. The listener gets the scan start and then the scan outcome, which may be
     * null, after at most waitForAFConvergenceTimeout milliseconds.
     */
    private fun waitForAFConvergence() {
        Logger.d(TAG, "Wait for AF convergence.")
        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCaptureAFScanStart()
        }
        val afConvergeResult = AFTriggerResult()
        Logger.d(TAG, "Prepare AF request: START")
        val triggerRequest = scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        triggerRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
        triggerRequest.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(afConvergeResult))
        val repeatingRequest = scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        repeatingRequest.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(afConvergeResult))
        Logger.d(TAG, "Prepare AF request: STOP")
        captureSession.setRepeatingRequest(repeatingRequest.build())
        captureSession.capture(triggerRequest.build())
        val resultOfAF = afConvergeResult.waitDone(waitForAFConvergenceTimeout, TimeUnit.MILLISECONDS)
        val aeState = resultOfAF?.get(CaptureResult.CONTROL_AE_STATE)
        val afState = resultOfAF?.get(CaptureResult.CONTROL_AF_STATE)
        mainHandler.post {
            onConvergedImageCaptureListener?.onConvergedImageCaptureAFScanCompleted(resultOfAF)
        }
        Logger.d(TAG, "AF converged with: afState = $afState; aeState = $aeState")
    }

    /**
     * Nothing here blocks. It installs a repeating request with front flash state 0x0, queues one
     * capture carrying the CCT-dependent state, and queues a second capture back at 0x0. It then
     * posts the show notification.
     */
    private fun waitForScreenFlash(){
        Logger.d(TAG, "Wait for screen flash show.")
        Logger.d(TAG, "Prepare trigger front AWB request: START")
        val cctState = this@ConvergedImageCaptureCommand.cctStateProvider.get()
        // Only LOW counts as low, so UNKNOWN (the default provider value) and every other state
        // select 0x2.
        val isLowCCT = cctState == CCTState.LOW
        Logger.d(TAG, "waitForScreenFlash: cctState = ${this@ConvergedImageCaptureCommand.cctStateProvider.get()},isLowCCT =$isLowCCT")
        val triggerRequest = this@ConvergedImageCaptureCommand.scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        triggerRequest.set(MCaptureRequest.MEITU_FRONT_FLASH_STATE, if(!isLowCCT) 0x2.toByte() else 0x1.toByte())

        val repeatingRequest = this@ConvergedImageCaptureCommand.scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        repeatingRequest.set<Byte>(MCaptureRequest.MEITU_FRONT_FLASH_STATE, 0x0.toByte())
        Logger.d(TAG, "Prepare trigger front AWB request: STOP")
        this@ConvergedImageCaptureCommand.captureSession.setRepeatingRequest(repeatingRequest.build())
        this@ConvergedImageCaptureCommand.captureSession.capture(triggerRequest.build())
        // The same builder is changed to 0x0 and built again for a second one-shot capture.
        triggerRequest.set<Byte>(MCaptureRequest.MEITU_FRONT_FLASH_STATE, 0x0.toByte())
        this@ConvergedImageCaptureCommand.captureSession.capture(triggerRequest.build())
        this@ConvergedImageCaptureCommand.mainHandler.post {
            this@ConvergedImageCaptureCommand.onConvergedImageCaptureListener?.onConvergedImageCaptureScreenFlashShow(isLowCCT)
        }
        Logger.d(TAG, "Screen flashed show.")

    }

    /**
     * Unlike waitForAEConvergence, the one-shot request carries no precapture trigger; it is a
     * plain scan request with both triggers idle. Locking follows the same swap-in pattern,
     * bounded by waitForAEConvergenceTimeout.
     */
    private fun waitForFrontAEConvergence() {
        Logger.d(TAG, "Wait for front AE convergence.")
        var isExposureLocked = false
        val aeConvergeResult = FrontAETriggerResult(object : FrontAETriggerResult.StateCallback {
            override fun onAETriggerStateUpdate(
                frontAETriggerResult: FrontAETriggerResult,
                isDone: Boolean,
                result: MCaptureResult
            ) {
                if (isExposureLocked) {
                    return
                }
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                // PRECAPTURE is not accepted here, so only a null state, CONVERGED or
                // FLASH_REQUIRED lock exposure.
                if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED ||
                    aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    val request = scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
                    request.set(CaptureRequest.CONTROL_AE_LOCK, true)
                    request.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(frontAETriggerResult))
                    captureSession.setRepeatingRequest(request.build())
                    isExposureLocked = true
                    Logger.d(TAG, "Lock exposure with: afState = $afState; aeState = $aeState")
                }
            }

        })
        Logger.d(TAG, "Prepare front AE request: START")
        val triggerRequest = scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        triggerRequest.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(aeConvergeResult))

        val repeatingRequest = scanRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        repeatingRequest.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(aeConvergeResult))
        Logger.d(TAG, "Prepare front AE request: STOP")

        captureSession.setRepeatingRequest(repeatingRequest.build())
        captureSession.capture(triggerRequest.build())

        val resultOfAE = aeConvergeResult.waitDone(waitForAEConvergenceTimeout, TimeUnit.MILLISECONDS)
        val aeState = resultOfAE?.get(CaptureResult.CONTROL_AE_STATE)
        val afState = resultOfAE?.get(CaptureResult.CONTROL_AF_STATE)
        Logger.d(TAG, "Front AE converged with: afState = $afState; aeState = $aeState")
    }

    /**
     * Clears isFlashFired first, so only results arriving after this call can set it again.
     */
    private fun updateFlashFired() {
        isFlashFired = false
        val request = previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        request.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(FlashFiredObserver()))
        captureSession.capture(request.build())
    }

    /**
     * Queues one reset capture carrying cancel triggers for the scans that were enabled, then
     * restores a preview repeating request.
     */
    private fun resetPreview(isScreenFlash: Boolean) {
        val resetRequest = previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        if (waitForAFConvergence.get()) {
            // The cancel is queued, and the listener told, only when the provider still returns
            // true at reset time.
            resetRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            mainHandler.post {
                onConvergedImageCaptureListener?.onConvergedImageCaptureAFScanCancel()
            }
        }
        if (waitForAEConvergence.get()) {
            // Depends on waitForAEConvergence alone, so it is also sent after the screen-flash
            // path, which skipped the precapture trigger.
            resetRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL)
        }

        // The hide notification is posted before the reset capture is queued.
        if(isScreenFlash){
            Logger.d(TAG, "Wait for screen flash hide.")
            mainHandler.post {
                onConvergedImageCaptureListener?.onConvergedImageCaptureScreenFlashHide()
            }
            Logger.d(TAG, "Screen flashed hide.")

        }

        captureSession.capture(resetRequest.build())

        // Restore the repeating preview request with AWB unlocked.
        val repeatingRequest = previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        repeatingRequest.set(CaptureRequest.CONTROL_AWB_LOCK, false)
        // FlashFiredObserver only ever sets true, so after a flash fires the flag stays true until
        // the next updateFlashFired.
        repeatingRequest.addCaptureCallback(CaptureCallbackHelper.forPartialMetadata(FlashFiredObserver()))
        captureSession.setRepeatingRequest(repeatingRequest.build())
    }


    /** A [CaptureCallback] for capture request dispatch and complete.  */
    private inner class OnImageCaptureCallback(
        private val captureResultFuture: SettableFuture<MCaptureResult>,
        private val captureFailureFuture: SettableFuture<MCaptureFailure>
    ) : MCameraCaptureSession.CaptureCallback {

        /**
         * The log shows isFlashFired at callback time, but the posted lambda reads the property
         * when it runs on the main thread.
         */
        override fun onCaptureStarted(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            timestamp: Long,
            frameNumber: Long
        ) {
            super.onCaptureStarted(session, request, timestamp, frameNumber)
            Logger.d(TAG, "onCaptureStarted() called with: timestamp = " +
                    "$timestamp; frameNumber = $frameNumber; isFlashFired = $isFlashFired")
            mainHandler.post {
                onConvergedImageCaptureListener?.onConvergedImageCaptureExposure(isFlashFired)
            }
        }

        /**
         * The shutter notification is posted before the futures are set, so it is queued ahead of
         * the completed notification that run() posts later.
         */
        override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            Logger.d(TAG,"onCaptureCompleted() called result:${result.get(MCaptureResult.MEITU_MULTI_QUEUE_COUNT)}")

            mainHandler.post {
                onConvergedImageCaptureListener?.onConvergedImageCaptureShutter()
            }
            captureResultFuture.set(result)
            captureFailureFuture.set(null)
        }

        /**
         * No shutter notification is sent on failure.
         */
        override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            Logger.d(TAG,"onCaptureFailed() called")
            captureResultFuture.set(null)
            captureFailureFuture.set(failure)
        }
    }

    /** A [Updatable] for [CaptureResult] update with [CaptureResult.FLASH_STATE].  */
    private inner class FlashFiredObserver : Updatable<MCaptureResult> {

        /**
         * The request's front flash state is read for logging only. A null result or a non-fired
         * state leaves the flag unchanged, and nothing here ever resets it to false.
         */
        override fun update(result: MCaptureResult?) {
            val flashState = result?.request?.get(MCaptureRequest.MEITU_FRONT_FLASH_STATE)
            Logger.d(TAG,"update: flashState = $flashState")
            if (!isFlashFired) {
                val captureResultFlashState = result?.get(CaptureResult.FLASH_STATE)
                if (captureResultFlashState != null && captureResultFlashState == CaptureResult.FLASH_STATE_FIRED) {
                    isFlashFired = true
                }
            }
        }
    }

    /**
     * An interface to receive callbacks when converged image capture process start/end.
     */
    interface OnConvergedImageCaptureListener {
        /**
         * Only this method and onConvergedImageCaptureCompleted lack default bodies, so every
         * implementer must provide both. The command posts all listener calls to the main looper.
         */
        fun onConvergedImageCaptureStart()

        fun onConvergedImageCaptureAFScanStart() {}

        fun onConvergedImageCaptureAFScanCompleted(result: MCaptureResult?) {}

        fun onConvergedImageCaptureAFScanCancel() {}

        fun onConvergedImageCapturePrepared() {}

        fun onConvergedImageCaptureScreenFlashBrighten() {}

        /**
         * Reports the shared isFlashFired value as read when the posted call runs.
         */
        fun onConvergedImageCaptureExposure(isFlashFired: Boolean) {}

        fun onConvergedImageCaptureShutter() {}

        /**
         * True only when the CCT provider returned LOW.
         */
        fun onConvergedImageCaptureScreenFlashShow(isLowCCT: Boolean){}

        fun onConvergedImageCaptureScreenFlashHide() {}

        fun onScreenImageCaptureCompleted() {}

        /**
         * Result is non-null only on completion. When both waits time out, both arguments are
         * null.
         */
        fun onConvergedImageCaptureCompleted(result: MCaptureResult?, failure: MCaptureFailure?)
    }

    /**
     * A [RequestTemplate] for AF scan and AE converge requests, with both triggers reset to idle.
     */
    private class ScanRequestTemplate internal constructor(requestTemplate: RequestTemplate) : RequestTemplate(requestTemplate) {
        /**
         * Calls super first, then forces both triggers to IDLE. Callers that need a trigger set it
         * after create.
         */
        override fun onConfigTemplate(builder: Request.Builder) {
            super.onConfigTemplate(builder)

            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
        }
    }
}
