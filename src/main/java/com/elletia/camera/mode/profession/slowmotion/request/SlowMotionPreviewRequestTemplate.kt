/*
 * Wraps another request template for slow-motion preview and adds no settings beyond the parent
 * configuration.
 */
package com.elletia.camera.mode.profession.slowmotion.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class SlowMotionPreviewRequestTemplate(requestTemplate: RequestTemplate) :
    RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
    }
}
