/*
 * Forwards the preview ADRC gain from every completed capture result to the given Updatable.
 */
package com.elletia.library.mcamera.preview

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.Updatable

class ADRCGainDetector(private val callback: Updatable<Float>) : MCameraCaptureSession.CaptureCallback {

    override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
        super.onCaptureCompleted(session, request, result)
        // There is no filtering or change check, so the callback runs once per completed frame.
        callback.update(result.get(MCaptureResult.MEITU_PREVIEW_ADRC_GAIN))
    }
}
