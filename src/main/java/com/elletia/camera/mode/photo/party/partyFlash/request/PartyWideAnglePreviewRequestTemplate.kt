/*
 * Preview request template that only wraps the given template, adding no settings beyond a fixed
 * toString label.
 */
package com.elletia.camera.mode.photo.party.partyFlash.request

import com.elletia.library.mcamera.RequestTemplate

class PartyWideAnglePreviewRequestTemplate(requestTemplate: RequestTemplate) : RequestTemplate(requestTemplate) {

    override fun toString(): String {
        return "PartyWideAnglePreviewRequestTemplate"
    }
}
