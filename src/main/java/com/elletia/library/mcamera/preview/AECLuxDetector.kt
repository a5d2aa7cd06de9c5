/*
 * Reads the AEC saturation lux index from each completed capture result and hands it to the
 * callback on every frame.
 */
package com.elletia.library.mcamera.preview

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.Updatable

/**
 * for aecSatLux
 */
class AECLuxDetector(private val callback: Updatable<Float>) : MCameraCaptureSession.CaptureCallback {

    override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
        super.onCaptureCompleted(session, request, result)
        // This local shadows the parameter, so from here on result is the lux value, not the
        // capture result.
        val result = result.get(MCaptureResult.AEC_SAT_LUXINDEX)
        callback.update(result)
    }
}
