/*
 * When run, builds a request from the preview template and installs it as the session's repeating
 * request, so it can be queued on any executor.
 */
package com.elletia.library.mcamera.capture

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

internal class CaptureModeCommand(
    private val captureSession: MCameraCaptureSession,
    private val requestTemplate: RequestTemplate
) : Runnable {

    override fun run() {
        val request = requestTemplate.create(MCameraDevice.Template.PREVIEW).build()
        captureSession.setRepeatingRequest(request)
    }

}
