/*
 * A Runnable that builds a preview request from the given template and installs it as the
 * session's repeating request. Each run rebuilds the request, so it uses whatever the template
 * produces at that moment.
 */
package com.elletia.library.mcamera.zoom

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate

class ZoomCommand(
    private val captureSession: MCameraCaptureSession,
    private val requestTemplate: RequestTemplate
) : Runnable {

    override fun run() {
        val request = requestTemplate.create(MCameraDevice.Template.PREVIEW)
            .build()

        captureSession.setRepeatingRequest(request)
    }

}
