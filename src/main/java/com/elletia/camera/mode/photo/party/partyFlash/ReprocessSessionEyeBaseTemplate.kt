/*
 * Turns two byte-array parameter blocks into a step that wraps the previous request template in an
 * EyeBaseRequestTemplate. The arrays are passed through unchanged and are never inspected here.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import com.elletia.camera.mode.photo.eye.request.EyeBaseRequestTemplate
import com.elletia.library.mcamera.RequestTemplate

internal class ReprocessSessionEyeBaseTemplate(
        private val portraitParams: ByteArray,
        private val fdSettingsParams: ByteArray)
    : (RequestTemplate) -> EyeBaseRequestTemplate {

    override fun invoke(previousTemplate: RequestTemplate) =
            EyeBaseRequestTemplate(previousTemplate, portraitParams, fdSettingsParams)
}
