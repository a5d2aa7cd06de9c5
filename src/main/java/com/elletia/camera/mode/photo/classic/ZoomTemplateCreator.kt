/*
 * Wraps the previous request template in a ZoomRequestTemplate bound to the given ZoomedCropRegion
 * for the normal session. It matches ReprocessZoomTemplateCreator except for the session it
 * serves.
 */
package com.elletia.camera.mode.photo.classic

import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.zoom.ZoomRequestTemplate
import com.elletia.library.mcamera.zoom.ZoomedCropRegion

/**
 * Correspond to [ClassicCamera.configureNormalSession].
 */
internal class ZoomTemplateCreator(
        private val zoomCropRegion: ZoomedCropRegion)
    : (RequestTemplate) -> ZoomRequestTemplate {

    override fun invoke(previousTemplate: RequestTemplate): ZoomRequestTemplate {
        return ZoomRequestTemplate(previousTemplate, zoomCropRegion)
    }
}
