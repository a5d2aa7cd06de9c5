/*
 * Extends a preview request template with the current party shot count. The count is read from the
 * provider on each configuration, narrowed to a Byte, and written only when the vendor key is
 * supported.
 */
package com.elletia.camera.mode.photo.party.partyFlash.request

import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper
import com.elletia.library.mcamera.util.Provider

class PartyFlashPreviewRequestTemplate(
    requestTemplate: RequestTemplate,
    private val shotTimes: Provider<Int>
) : RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_PARTY_SHOT_TIMES)) {
            builder.set(MCaptureRequest.MEITU_PARTY_SHOT_TIMES, shotTimes.get().toByte())
        }
    }

    override fun toString() = "PartyFlashPreviewRequestTemplate"
}
