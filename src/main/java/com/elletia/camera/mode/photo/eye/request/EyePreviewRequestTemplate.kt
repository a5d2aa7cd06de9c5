/*
 * Wraps another request template and adds nothing, because onConfigTemplate only runs the
 * inherited configuration.
 */
package com.elletia.camera.mode.photo.eye.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class EyePreviewRequestTemplate(requestTemplate: RequestTemplate) : RequestTemplate(requestTemplate) {
    
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
    }
}
