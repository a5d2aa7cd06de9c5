/*
 * Keeps the wrapped template's configuration and also enables zero-shutter-lag, which is the only
 * key this class writes.
 */
package com.elletia.camera.mode.photo.nightshot.request

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class NightShotYuvCaptureRequestTemplate(requestTemplate: RequestTemplate) :
    RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        builder[CaptureRequest.CONTROL_ENABLE_ZSL] = true
    }
}
