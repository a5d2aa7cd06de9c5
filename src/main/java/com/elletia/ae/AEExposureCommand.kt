package com.elletia.ae

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate

/**
 * Takes no exposure value itself; whatever the template reads while creating the request decides
 * the exposure applied.
 */
class AEExposureCommand(
    private val captureSession: MCameraCaptureSession,
    /** AE scan request template.  */
    private val requestTemplate: RequestTemplate
) : Runnable {
    override fun run() {
        // Re-issue the repeating preview request so the current exposure settings apply.
        val requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)

        captureSession.setRepeatingRequest(requestBuilder.build())
    }
}
