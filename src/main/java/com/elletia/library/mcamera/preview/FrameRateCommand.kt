/*
 * Runnable that, when run, builds a fresh PREVIEW request from the given RequestTemplate and
 * submits it to the session as the repeating request.
 */
package com.elletia.library.mcamera.preview

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate

class FrameRateCommand(private val captureSession: MCameraCaptureSession,
                       private val requestTemplate: RequestTemplate) : Runnable {

    override fun run() {
        captureSession.setRepeatingRequest(requestTemplate.create(MCameraDevice.Template.PREVIEW).build())
    }
}
