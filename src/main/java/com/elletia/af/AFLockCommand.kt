/*
 * Switches autofocus to CONTROL_AF_MODE_AUTO through a global template parameter and re-issues the
 * preview repeating request from that template, without sending any AF trigger.
 */
package com.elletia.af

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate

class AFLockCommand(
    private val captureSession: MCameraCaptureSession,
    private val requestTemplate: RequestTemplate
) : Runnable {
    override fun run() {
        // Keep the camera in auto focus mode for all following requests.
        requestTemplate.addGlobalParameter(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_AUTO
        )

        // Built after the parameter change so the request carries AF_MODE_AUTO.
        val requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
        captureSession.setRepeatingRequest(requestBuilder.build())
    }
}
