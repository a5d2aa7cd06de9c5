/*
 * Decorates another RequestTemplate by adding a crop region taken from ZoomedCropRegion. The
 * region is read each time a template is configured, so zoom updates appear in requests built
 * afterwards.
 */
package com.elletia.library.mcamera.zoom

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class ZoomRequestTemplate(
    requestTemplate: RequestTemplate,
    private val cropRegion: ZoomedCropRegion
) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        // The parent configuration runs first, so any crop region it sets is overwritten here.
        super.onConfigTemplate(builder)

        builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion.get())
    }

    override fun toString(): String {
        return "ZoomRequestTemplate"
    }

}
