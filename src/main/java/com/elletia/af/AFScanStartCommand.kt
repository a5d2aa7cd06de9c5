package com.elletia.af

import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.AFTriggerResult
import com.elletia.library.mcamera.callback.CaptureCallbackHelper
import com.elletia.library.util.Logger
import java.util.concurrent.TimeUnit

/**
 * run() blocks its thread for up to 3000 ms while waiting for the AF result; every UI callback is
 * posted to the main looper.
 */
class AFScanStartCommand(
    private val captureSession: MCameraCaptureSession,
    private val requestTemplate: RequestTemplate,
    private val afScanStateCallback: AFScanStateCallback?,
    private val hideFocusView: Boolean
) : Runnable {

    /** Used to post the UI callback on the main thread.  */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the AF scan and blocks until it is done or times out.
     */
    override fun run() {
        mainHandler.post(object : Runnable {
            override fun run() {
                afScanStateCallback?.onTouchAFScanStart(hideFocusView)
            }
        })

        val afTriggerResult = AFTriggerResult(AFTriggerStateCallback())

        // Put the camera in auto focus mode for all following requests.
        requestTemplate.removeGlobalParameter(CaptureRequest.CONTROL_AF_MODE)
        requestTemplate.addGlobalParameter(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_AUTO
        )

        // Set a repeating preview request with AF_TRIGGER_IDLE.
        var requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
        // The idle repeating request and the start capture report to the same afTriggerResult, so
        // final metadata from either can complete the wait.
        requestBuilder.addCaptureCallback(CaptureCallbackHelper.forFinalMetadata(afTriggerResult))
        val idleRequestFrameNumber = captureSession.setRepeatingRequest(requestBuilder.build())

        // Start a single preview capture request with AF_TRIGGER_START to enter scan mode.
        requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
        requestBuilder.addCaptureCallback(CaptureCallbackHelper.forFinalMetadata(afTriggerResult))
        val startRequest = requestBuilder.build()
        val triggerRequestFrameNumber = captureSession.capture(startRequest)
        Logger.d("AFScanStartCommand","Start AF: $startRequest")
        Logger.i("AFScanStartCommand", "run auto focus doing, focus idle result = $idleRequestFrameNumber, start focus result = $triggerRequestFrameNumber")
        // The requests must have successfully been submitted in order to continue.
        var afResult: MCaptureResult? = null
        var isSuccess = false
        // -1 from either submission means it failed; the wait is then skipped and completion
        // reports false with a null result.
        if (!(idleRequestFrameNumber == -1 || triggerRequestFrameNumber == -1)) {
            // Wait for afResult to be returned or 3 seconds to elapse, which ever occurs first.
            afResult = afTriggerResult.waitDone(3000, TimeUnit.MILLISECONDS)
            // A timeout leaves afResult null and isSuccess false.
            if (afResult != null) {
                isSuccess = afTriggerResult.isSuccess(afResult)
            }
        }
        Logger.d("AFScanStartCommand","run auto focus done, afResult = $afResult, isSuccess = $isSuccess")

        // Copied into vals so the posted Runnable captures fixed values instead of the mutable
        // vars.
        val finalIsSuccess = isSuccess
        val finalAFResult = afResult

        // Return the result back to the caller.
        mainHandler.post(object : Runnable {
            override fun run() {
                afScanStateCallback?.onTouchAFScanCompleted(
                    finalIsSuccess,
                    finalAFResult,
                    hideFocusView
                )
            }
        })
    }

    internal inner class AFTriggerStateCallback : AFTriggerResult.StateCallback {
        override fun onAFTriggerStateUpdate(isScanning: Boolean, afResult: MCaptureResult) {
            // Only updates with isScanning true reach onTouchAFScanning; updates when not scanning
            // are not forwarded.
            if (isScanning) {
                mainHandler.post(object : Runnable {
                    override fun run() {
                        afScanStateCallback?.onTouchAFScanning(afResult)
                    }
                })
            }
        }
    }
}
