/*
 * Wraps another RequestTemplate and adds no settings of its own, so configuring it only runs the
 * wrapped chain.
 */
package com.elletia.camera.mode.profession.panorama.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

internal class PanoramaPreviewRequestTemplate(requestTemplate: RequestTemplate) :
        RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
    }

}
