/*
 * Request template layer that sets the image-mirror key to 1 or 0 from a boolean provider, after
 * the base configuration has run.
 */
package com.elletia.library.mcamera.request

import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.Provider

class MirrorRequestTemplate(
    requestTemplate: RequestTemplate,
    private val enableMirror: Provider<Boolean>
) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        // Both branches write the key, so every configured request carries an explicit mirror
        // value, read fresh from the provider each time.
        if (enableMirror.get()) {
            builder[MCaptureRequest.MEITU_IMAGE_MIRROR] = 1
        } else {
            builder[MCaptureRequest.MEITU_IMAGE_MIRROR] = 0
        }
    }

    override fun toString(): String {
        return "MirrorRequestTemplate"
    }
}
