/*
 * Preview request template that adds nothing to the wrapped template except a fixed toString
 * label.
 */
package com.elletia.camera.mode.photo.classic.request

import com.elletia.library.mcamera.RequestTemplate

class ClassicPreviewRequestTemplate(
        requestTemplate: RequestTemplate
) : RequestTemplate(requestTemplate) {

    override fun toString(): String {
        return "ClassicPreviewRequestTemplate"
    }
}
