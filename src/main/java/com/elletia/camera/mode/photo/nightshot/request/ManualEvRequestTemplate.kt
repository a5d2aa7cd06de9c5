/*
 * Derives from an existing request template and adds one vendor key that turns on AE bracket mode.
 */
package com.elletia.camera.mode.photo.nightshot.request

import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class ManualEvRequestTemplate(requestTemplate: RequestTemplate) :
    RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        // The value is written as a Byte, not an Int literal.
        builder[MCaptureRequest.QCAMERA_AE_BRACKET_MODE] = 1.toByte()
    }
}
