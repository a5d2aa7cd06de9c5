package com.elletia.af

import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.MeteringParameters
import com.elletia.library.mcamera.af.ZeroMeteringParameters
import com.elletia.library.mcamera.util.Updatable

class AFScanCancelCommand(
    /** Handle to the camera & capture session.  */
    private val captureSession: MCameraCaptureSession,
    /** 3A RequestTemplate  */
    private val requestTemplate: RequestTemplate,
    /** Interface used to update the metering region per frame.  */
    private val meteringParametersUpdatable: Updatable<MeteringParameters>,
    /** Callback used to notify UI elements of touch focus scan progress.  */
    private val afScanStateCallback: AFScanStateCallback?
) : Runnable {

    /** Used to post the UI callback on the main thread.  */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Metering is zeroed before either request is built, so the cancel frame and the resumed
     * preview both use cleared regions.
     */
    override fun run() {
        // Reset the metering regions to zero
        meteringParametersUpdatable.update(ZeroMeteringParameters)

        // Turn off auto focus triggers
        requestTemplate.removeGlobalParameter(CaptureRequest.CONTROL_AF_MODE)

        // The cancel trigger goes on a one-shot capture, not the repeating request, so it is sent
        // once rather than on every frame.
        var requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
        requestBuilder.set(
            CaptureRequest.CONTROL_AF_TRIGGER,
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
        )

        // Send a single frame with AF_TRIGGER_CANCEL.
        captureSession.capture(requestBuilder.build())

        // Resume the repeating request for preview frames.
        requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
        captureSession.setRepeatingRequest(requestBuilder.build())

        // Posted so the callback always runs on the main thread, whichever thread runs this
        // command; a null callback does nothing.
        mainHandler.post(object : Runnable {
            override fun run() {
                afScanStateCallback?.onTouchAFScanCancel()
            }
        })
    }
}
