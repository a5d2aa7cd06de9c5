/*
 * Clears the metering parameters to ZeroMeteringParameters, then builds a fresh preview request
 * from the template and installs it as the session's repeating request.
 */
package com.elletia.ae

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.MeteringParameters
import com.elletia.library.mcamera.af.ZeroMeteringParameters
import com.elletia.library.mcamera.util.Updatable

class AECancelExposureCommand(
    private val captureSession: MCameraCaptureSession,
    private val meteringParametersUpdatable: Updatable<MeteringParameters>,
    private val requestTemplate: RequestTemplate
) : Runnable {
    override fun run() {
        // Done before create() so the new request is built after the reset.
        meteringParametersUpdatable.update(ZeroMeteringParameters)
        val requestBuilder = requestTemplate.create(MCameraDevice.Template.PREVIEW)
        captureSession.setRepeatingRequest(requestBuilder.build())
    }
}
