/*
 * Adds nothing of its own: onConfigTemplate only runs the parent RequestTemplate configuration
 * unchanged.
 */
package com.elletia.camera.mode.video.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class VideoPreviewRequestTemplate(requestTemplate: RequestTemplate): RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
    }
}
