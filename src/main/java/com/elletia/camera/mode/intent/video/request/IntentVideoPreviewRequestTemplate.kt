/*
 * Preview template for intent video that adds nothing of its own: onConfigTemplate only runs the
 * parent RequestTemplate's configuration.
 */
package com.elletia.camera.mode.intent.video.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class IntentVideoPreviewRequestTemplate(requestTemplate: RequestTemplate) : RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
    }
}
