/*
 * Wraps the previous request template in a ZoomRequestTemplate bound to the given
 * ZoomedCropRegion, for the reprocess session. Each call builds a new wrapper around the template
 * it receives.
 */
package com.elletia.camera.mode.photo.classic

import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.zoom.ZoomRequestTemplate
import com.elletia.library.mcamera.zoom.ZoomedCropRegion

/**
 * Correspond to [ClassicCamera.configureReprocessSession].
 */
internal class ReprocessZoomTemplateCreator(
        private val zoomCropRegion: ZoomedCropRegion)
    : (RequestTemplate) -> ZoomRequestTemplate {

    override fun invoke(previousTemplate: RequestTemplate): ZoomRequestTemplate {
        return ZoomRequestTemplate(previousTemplate, zoomCropRegion)
    }
}
