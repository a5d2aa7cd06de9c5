/*
 * Adds one step named RestartPreview to the given Enqueueing. The startPreview call sits inside
 * the queued lambda, so invoke itself never starts the preview.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import com.elletia.camera.CameraStageManager

internal class RestartPreviewEnqueueing(private val camera: PartyFlashCamera)
    : (CameraStageManager.Enqueueing) -> Unit {

    override fun invoke(enqueueing: CameraStageManager.Enqueueing) {
        enqueueing.enqueue("RestartPreview") {
            camera.previewController.startPreview()
        }
    }
}
