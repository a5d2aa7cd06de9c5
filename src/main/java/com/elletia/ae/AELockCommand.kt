/*
 * Locks auto exposure: sets CONTROL_AE_LOCK to true as a global parameter on the template, then
 * builds a preview request from it and makes that the session's repeating request.
 */
package com.elletia.ae

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate

class AELockCommand(
    private val captureSession: MCameraCaptureSession,
    private val requestTemplate: RequestTemplate
) : Runnable {

    override fun run() {
        requestTemplate.addGlobalParameter(CaptureRequest.CONTROL_AE_LOCK, true)
        val requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
        captureSession.setRepeatingRequest(requestBuilder.build())
    }
}
