package com.elletia.af

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate

class AFUnlockCommand(
    private val captureSession: MCameraCaptureSession,
    private val requestTemplate: RequestTemplate
) : Runnable {
    /**
     * Undoes [AFLockCommand]: the templates' own AF mode applies again from this preview request
     * on.
     */
    override fun run() {
        requestTemplate.removeGlobalParameter(CaptureRequest.CONTROL_AF_MODE)
        val requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
        captureSession.setRepeatingRequest(requestBuilder.build())
    }
}
