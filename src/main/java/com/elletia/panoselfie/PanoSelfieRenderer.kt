/*
 * Singleton whose init loads the rtPanoSelfieCam native library the first time the object is
 * referenced, so the first call to any of its functions triggers the load. Every function is
 * declared external and implemented in that library, and nullable arguments are handed to the
 * native side as they are.
 */
package com.elletia.panoselfie

import com.elletia.pano.PanoCallback
import com.elletia.pano.SelfiePanoTakenCallback

object PanoSelfieRenderer {

    init {
        System.loadLibrary("rtPanoSelfieCam")
    }

    external fun prepare(width: Int, height: Int, displayRot: Int, previewRot: String?, fully360: Boolean, maxRotateAngle: Int, lang: Int)
    external fun process(textureId: Int, timeStamp: Long, width: Int, height: Int, faceCameraPreview: FloatArray?, faceCameraPreviewStrideSize: Int, isMirror: Boolean, gravity: FloatArray?): Int
    external fun release()
    external fun startRecord()
    external fun stopRecord()
    external fun setPanoCallback(callback: PanoCallback?)
    external fun updateAccInfo(acc: FloatArray?, timeStamp: Long)
    external fun updateGyInfo(gy: FloatArray?, timeStamp: Long)
    external fun setPanoCaptureCallback(callback: SelfiePanoTakenCallback?)
    external fun onSwitch()
}
