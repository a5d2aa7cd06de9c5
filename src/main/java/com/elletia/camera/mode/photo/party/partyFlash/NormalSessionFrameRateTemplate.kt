/*
 * Turns a frame-rate range provider into a step that wraps the previous request template in a
 * FrameRateTemplate. The provider is passed on unread, and its range may be null.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import android.util.Range
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.preview.FrameRateTemplate
import com.elletia.library.mcamera.util.Provider

internal class NormalSessionFrameRateTemplate(private val frameRateRange: Provider<Range<Int>?>)
    : (RequestTemplate) -> FrameRateTemplate {

    override fun invoke(previousTemplate: RequestTemplate) =
            FrameRateTemplate(previousTemplate, frameRateRange)
}
