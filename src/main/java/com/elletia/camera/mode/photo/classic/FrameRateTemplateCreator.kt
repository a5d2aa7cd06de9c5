/*
 * Wraps the previous request template in a FrameRateTemplate for the normal session. The range
 * arrives through a Provider of a nullable Range rather than as a fixed value.
 */
package com.elletia.camera.mode.photo.classic

import android.util.Range
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.preview.FrameRateTemplate
import com.elletia.library.mcamera.util.Provider

/**
 * Correspond to [ClassicCamera.configureNormalSession].
 */
internal class FrameRateTemplateCreator(private val frameRateRange: Provider<Range<Int>?>)
    : (RequestTemplate) -> FrameRateTemplate {

    override fun invoke(previousTemplate: RequestTemplate): FrameRateTemplate {
        return FrameRateTemplate(previousTemplate, frameRateRange)
    }
}
