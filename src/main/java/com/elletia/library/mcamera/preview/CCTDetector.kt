/*
 * Reports the raw colour-temperature control value of each completed frame to the callback.
 */
package com.elletia.library.mcamera.preview

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.Updatable

class CCTDetector(private val callback: Updatable<Int>) : MCameraCaptureSession.CaptureCallback {

    override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
        super.onCaptureCompleted(session, request, result)
        // The value is passed on as is, whereas CCTStateDetector buckets it.
        val cctValue = result.get(MCaptureResult.QCAMERA_CCT_CONTROL)
        callback.update(cctValue)
    }
}
