/*
 * Turns a zoom crop region into a step that wraps the previous request template in a
 * ZoomRequestTemplate. The same region object is handed to every template built.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.zoom.ZoomRequestTemplate
import com.elletia.library.mcamera.zoom.ZoomedCropRegion

internal class ReprocessSessionZoomTemplate(private val zoomCropRegion: ZoomedCropRegion)
    : (RequestTemplate) -> ZoomRequestTemplate {

    override fun invoke(previousTemplate: RequestTemplate) =
            ZoomRequestTemplate(previousTemplate, zoomCropRegion)
}
