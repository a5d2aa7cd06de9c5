/*
 * Runnable that rebuilds a preview request from the given template and installs it as the
 * repeating request, so a changed flash setting reaches the running preview.
 */
package com.elletia.library.mcamera.flash

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate

class FlashModeCommand(
    private val captureSession: MCameraCaptureSession,
    private val requestTemplate: RequestTemplate
) : Runnable {

    override fun run() {
        val request = requestTemplate.create(MCameraDevice.Template.PREVIEW).build()
        captureSession.setRepeatingRequest(request)
    }
}
