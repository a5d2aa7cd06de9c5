/*
 * Extends a wrapped template for still capture. After the inherited setup, it sets the JPEG
 * orientation and turns on zero-shutter-lag and auto-exposure lock.
 */
package com.elletia.camera.mode.photo.eye.request

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.Provider

class EyeYuvCaptureRequestTemplate(requestTemplate: RequestTemplate,
                                   private val cameraCharacteristics: CameraCharacteristics,
                                   private val deviceOrientation: Provider<Int>) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
        // The device orientation is read from the provider each time the template is configured,
        // so a rotation between requests is picked up; the utility combines it with the camera
        // characteristics.
        val jpegOrientation = MCameraUtils.getJpegOrientation(cameraCharacteristics, deviceOrientation.get())
        builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true)
        builder.set(CaptureRequest.CONTROL_AE_LOCK, true)
    }
}
