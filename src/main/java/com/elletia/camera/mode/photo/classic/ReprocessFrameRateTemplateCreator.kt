/*
 * Wraps the previous request template in a FrameRateTemplate for the reprocess session, just as
 * FrameRateTemplateCreator does for the normal one, and passes the nullable range Provider through
 * unchanged.
 */
package com.elletia.camera.mode.photo.classic

import android.util.Range
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.preview.FrameRateTemplate
import com.elletia.library.mcamera.util.Provider

/**
 * Correspond to [ClassicCamera.configureReprocessSession].
 */
internal class ReprocessFrameRateTemplateCreator(
        private val frameRateRange: Provider<Range<Int>?>)
    : (RequestTemplate) -> FrameRateTemplate {

    override fun invoke(previousTemplate: RequestTemplate): FrameRateTemplate {
        return FrameRateTemplate(previousTemplate, frameRateRange)
    }
}
