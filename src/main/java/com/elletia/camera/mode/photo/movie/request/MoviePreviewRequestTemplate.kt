package com.elletia.camera.mode.photo.movie.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

/**
 * Desc: Request settings only for getting preview frame.
 */
class MoviePreviewRequestTemplate(
    requestTemplate: RequestTemplate
): RequestTemplate(requestTemplate) {
    /**
     * Adds nothing; preview uses the wrapped template's settings unchanged.
     */
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
    }
}
