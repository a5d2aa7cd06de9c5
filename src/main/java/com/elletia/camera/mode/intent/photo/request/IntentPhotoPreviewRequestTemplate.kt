/*
 * Wraps another request template and adds no settings; configuration only defers to the parent.
 */
package com.elletia.camera.mode.intent.photo.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class IntentPhotoPreviewRequestTemplate(requestTemplate: RequestTemplate) :
    RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
    }
}
