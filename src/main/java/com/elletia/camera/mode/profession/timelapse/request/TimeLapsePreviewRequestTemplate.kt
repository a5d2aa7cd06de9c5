/*
 * Wraps a request template for time-lapse preview; configuration defers wholly to the parent, so
 * requests match the wrapped template.
 */
package com.elletia.camera.mode.profession.timelapse.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

internal class TimeLapsePreviewRequestTemplate(
        requestTemplate: RequestTemplate) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
    }
}
