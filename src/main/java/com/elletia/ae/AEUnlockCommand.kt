/*
 * Undoes the AE lock: removes the CONTROL_AE_LOCK global parameter from the template, then builds
 * a preview request and makes it the session's repeating request so later frames are built without
 * it.
 */
package com.elletia.ae

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate

class AEUnlockCommand(
    private val captureSession: MCameraCaptureSession,
    private val requestTemplate: RequestTemplate
) : Runnable {

    override fun run() {
        requestTemplate.removeGlobalParameter(CaptureRequest.CONTROL_AE_LOCK)
        val requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
        captureSession.setRepeatingRequest(requestBuilder.build())
    }
}
