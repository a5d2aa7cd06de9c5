/*
 * Wraps a request template in an EyeBaseRequestTemplate that carries the portrait and
 * face-detection settings byte arrays, as a function object used where a template-transforming
 * lambda is expected.
 */
package com.elletia.camera.mode.photo.classic

import com.elletia.camera.mode.photo.eye.request.EyeBaseRequestTemplate
import com.elletia.library.mcamera.RequestTemplate

/**
 * Correspond to [ClassicCamera.configureReprocessSession].
 */
internal class EyeBaseTemplateCreator(
        private val portraitParams: ByteArray,
        private val fdSettingsParams: ByteArray)
    : (RequestTemplate) -> EyeBaseRequestTemplate {

    override fun invoke(previousTemplate: RequestTemplate): EyeBaseRequestTemplate {
        return EyeBaseRequestTemplate(previousTemplate, portraitParams, fdSettingsParams)
    }
}
