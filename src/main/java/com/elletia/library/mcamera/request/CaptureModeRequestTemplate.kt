/*
 * Request template layer that adds the capture-mode value to each request it configures, after the
 * base configuration has run.
 */
package com.elletia.library.mcamera.request

import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.Provider

class CaptureModeRequestTemplate(
    requestTemplate: RequestTemplate,
    private val cameraCaptureModeValue: Provider<Int>,
    enableMirror: Boolean
) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
        // The provider is read on every configuration, so a changed mode applies to the next
        // request that is built.
        builder[MCaptureRequest.MEITU_CAPTURE_MODE] = cameraCaptureModeValue.get()
    }

    override fun toString(): String {
        return "CaptureModeRequestTemplate"
    }
}
