/*
 * Adds nothing to the wrapped template: the override only calls super, so preview requests keep
 * the inherited configuration unchanged.
 */
package com.elletia.camera.mode.photo.nightshot.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class NightShotPreviewRequestTemplate(requestTemplate: RequestTemplate) :
    RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
    }
}
