/*
 * Fits the PanoSelfieRenderer calls into the GLRendererManager.Renderer lifecycle and maps face
 * boxes into preview coordinates for it. The setters keep the mirror flag, preview size, preview
 * rectangle, orientation flag and face point angles in fields. onAttach sends the mirror flag and
 * preview size to prepare, and onRender sends the mapped faces, orientation flag, mirror flag and
 * angles with every frame. Sensor samples, direction switches, recording and callbacks are
 * forwarded directly.
 */
package com.elletia.feature.render

import android.graphics.Rect
import android.os.Trace

import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.pano.PanoCallback
import com.elletia.pano.SelfiePanoTakenCallback
import com.elletia.panoselfie.PanoSelfieRenderer

import java.util.concurrent.atomic.AtomicBoolean

class PanoSelfieRender : GLRendererManager.Renderer {
    companion object {
        /**
         * This is the same string as PanoRender.TAG, so trace sections and log lines from both
         * renderers carry one name.
         */
        const val TAG = "PanoRender"
        const val PANO_RES = "system/etc/camera_material/selfiepano/"
    }

    override var isInit: Boolean = false
    override var markRelease: AtomicBoolean? = null
    override var isEnabled: Boolean = true
    var isEnabledMirror : Boolean = true
    var previewWidth = 0
    var previewHeight = 0
    /**
     * Target rectangle for face mapping; with the default empty Rect, every mapped face coordinate
     * comes out as 0.
     */
    var previewArea = Rect(0, 0, 0, 0)
    var isHor = 0
    /**
     * Face point angles, passed to process only on frames that have faces; the array starts as 15
     * zeros.
     */
    var values = FloatArray(15)

    override fun onCameraSwitch(cameraId: Int) {
        super.onCameraSwitch(cameraId)
    }

    override fun onSizeChange(width: Int, height: Int) {
        super.onSizeChange(width, height)
    }

    override fun onSurfaceChange(surfaceId: Int) {
        super.onSurfaceChange(surfaceId)
    }

    override fun setRendererCallbackListener(callbackListener: GLRendererManager.RendererCallbackListener) {
        super.setRendererCallbackListener(callbackListener)
    }

    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {

        try {
            if (isSystraceEnabled()) {
                Trace.beginSection(TAG)
            }
            // A null face list skips process for this frame entirely, while an empty list still
            // calls it with empty face and angle arrays.
            val faceData = renderParams.faceData
            if (faceData != null) {
                if (faceData.isNotEmpty()) {
                    // Face bounds mapped into preview coordinates as left, top, right, bottom
                    val data = FloatArray(faceData.size * 4)
                    // Each face fills four slots, so face i occupies data[4i] to data[4i+3].
                    // Bounds are scaled by the preview size and offset by its origin: with
                    // previewArea (0, 200, 1080, 1640) and a top of 0.5, top = 0.5 * 1440 + 200 =
                    // 920.
                    for (i in faceData.indices) {
                        val left = faceData[i].viewBounds.left * previewArea.width() + previewArea.left
                        val right = faceData[i].viewBounds.right * previewArea.width() + previewArea.left
                        val top = faceData[i].viewBounds.top * previewArea.height() + previewArea.top
                        val bottom = faceData[i].viewBounds.bottom * previewArea.height() + previewArea.top
                        data[i * 4] = left
                        data[i * 4 + 1] = top
                        data[i * 4 + 2] = right
                        data[i * 4 + 3] = bottom
                    }
                    PanoSelfieRenderer.process(
                        renderParams.majorTextureIn,
                        renderParams.timeStamp,
                        renderParams.width,
                        renderParams.height,
                        data,
                        isHor,
                        isEnabledMirror,
                        values
                    )
                } else {
                    // With no faces, the stored angles are not sent; both arrays are empty.
                    PanoSelfieRenderer.process(
                        renderParams.majorTextureIn,
                        renderParams.timeStamp,
                        renderParams.width,
                        renderParams.height,
                        FloatArray(0),
                        isHor,
                        isEnabledMirror,
                        FloatArray(0)
                    )
                }
            }

            return renderParams.majorTextureIn
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
    }

    fun setPanoSelfieMirror(isEnabledMirror : Boolean,previewW:Int,previewH :Int){
        this.isEnabledMirror = isEnabledMirror
        previewWidth = previewW
        previewHeight = previewH
    }

    /**
     * The Rect is kept by reference, so later changes the caller makes to it alter the mapping of
     * following frames.
     */
    fun setPreviewRect(previewArea: Rect){
        this.previewArea = previewArea
    }

    fun setDetection(detection: Int) {
        this.isHor = detection
    }

    /**
     * A non-empty array is stored without copying, so writes the caller makes to it later show up
     * in following frames.
     */
    fun setFacePointAngle(points: FloatArray) {
        if(points.size != 0) {
            this.values = points
        }else {
            this.values = FloatArray(0)
        }
    }

    override fun onAttach(rendererManager: GLRendererManager) {
        // Mirror flag and preview size are read from the fields at this moment, so
        // setPanoSelfieMirror has to run before attach for prepare to see them; after attach, only
        // the mirror flag still reaches the renderer, through process.
        PanoSelfieRenderer.prepare(
            rendererManager.majorCameraSurfaceWidth,
            rendererManager.majorCameraSurfaceHeight,
            rendererManager.cameraMajorOESTexture,
            PANO_RES,
            isEnabledMirror,
            previewWidth,
            previewHeight
        )
        Logger.e(TAG,"isEnabledMirror = $isEnabledMirror")
        Logger.e(
            TAG,
            TAG + " onAttach width:" + rendererManager.majorCameraSurfaceWidth + " height:" +
                    rendererManager.majorCameraSurfaceHeight + "texture:" + rendererManager.cameraMajorOESTexture
        )
    }

    override fun onDetach(rendererManager: GLRendererManager) {
        PanoSelfieRenderer.release()
    }

    fun onGySensorChanged(timestamp: Long, values: FloatArray) {
        PanoSelfieRenderer.updateGyInfo(values, timestamp)
    }

    fun onAccSensorChanged(timestamp: Long, values: FloatArray) {
        PanoSelfieRenderer.updateAccInfo(values, timestamp)
    }

    fun onDirectionSwitch() {
        PanoSelfieRenderer.onSwitch()
    }

    fun onStartPanoRecording() {
        PanoSelfieRenderer.startRecord()
    }

    fun onStopPanoRecording() {
        PanoSelfieRenderer.stopRecord()
    }

    fun setPanoCallback(callback: PanoCallback, captureCallback: SelfiePanoTakenCallback) {
        PanoSelfieRenderer.setPanoCallback(callback)
        PanoSelfieRenderer.setPanoCaptureCallback(captureCallback)
    }
}
