/*
 * Forwards the float array stored under a custom capture-result key to the callback after every
 * completed capture, with no face rectangles involved.
 */
package com.elletia.library.mcamera.preview

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.Updatable

/**
 * Description 人脸关键点轨迹(不带人脸检测框)
 */
class FacePointDetector(private val callback: Updatable<FloatArray>) :
    MCameraCaptureSession.CaptureCallback {

    override fun onCaptureCompleted(
        session: MCameraCaptureSession,
        request: MCaptureRequest,
        result: MTotalCaptureResult
    ) {
        super.onCaptureCompleted(session, request, result)
        var resultArray: FloatArray? = null
        // The callback receives null when the result lacks this key.
        result.get(MCaptureResult.MEITU_FACE_POINT_ANGLE)?.let {
            resultArray = it
        }
        callback.update(resultArray)
    }

}
