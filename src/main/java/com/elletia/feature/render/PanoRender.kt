/*
 * Fits the PanoRenderer calls into the GLRendererManager.Renderer lifecycle. onAttach prepares
 * PanoRenderer with the manager's camera surface size and OES texture, onRender forwards each
 * frame's input texture, timestamp and size to it, and onDetach releases it. The remaining public
 * methods pass gyro samples, direction switches, recording start and stop, and callbacks straight
 * through.
 */
package com.elletia.feature.render

import android.os.Trace

import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.pano.PanoCallback
import com.elletia.pano.PanoRenderer
import com.elletia.pano.PanoTakenCallback

import java.util.concurrent.atomic.AtomicBoolean

class PanoRender : GLRendererManager.Renderer {

    companion object {
        const val TAG = "PanoRender"
        const val PANO_TOP = 510
        const val PANO_BOTTOM = 880
        const val PANO_RES = "system/etc/camera_material/pano/"
    }

    override var isInit: Boolean = false
    override var markRelease: AtomicBoolean? = null
    override var isEnabled: Boolean = true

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
            // The frame goes to PanoRenderer.process; nothing is drawn into majorFbOut here, and
            // the input texture id is returned as this renderer's output.
            PanoRenderer.process(
                renderParams.majorTextureIn,
                renderParams.timeStamp,
                renderParams.width,
                renderParams.height
            )

            return renderParams.majorTextureIn
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
    }

    override fun onAttach(rendererManager: GLRendererManager) {
        // Surface size and OES texture id are read from the manager once, at attach time; later
        // frame sizes reach PanoRenderer only through the width and height of each RenderParams in
        // onRender.
        PanoRenderer.prepare(
            rendererManager.majorCameraSurfaceWidth,
            rendererManager.majorCameraSurfaceHeight,
            rendererManager.cameraMajorOESTexture,
            PANO_TOP,
            PANO_RES
        )
        Logger.d(
            TAG,
            TAG + " onAttach width:" + rendererManager.majorCameraSurfaceWidth + " height:" +
                    rendererManager.majorCameraSurfaceHeight + "texture:" + rendererManager.cameraMajorOESTexture
        )
    }

    override fun onDetach(rendererManager: GLRendererManager) {
        PanoRenderer.release()
    }

    /**
     * The arguments are forwarded in reverse order: updateGyInfo takes the values first, then the
     * timestamp.
     */
    fun onGySensorChanged(timestamp: Long, values: FloatArray) {
        PanoRenderer.updateGyInfo(values, timestamp)
    }

    fun onDirectionSwitch() {
        PanoRenderer.onSwitch()
    }

    fun onStartPanoRecording() {
        PanoRenderer.startRecord()
    }

    fun onStopPanoRecording() {
        PanoRenderer.stopRecord()
    }

    /**
     * Both callbacks are nullable and are forwarded exactly as given.
     */
    fun setPanoCallback(callback: PanoCallback?, captureCallback: PanoTakenCallback?) {
        PanoRenderer.setPanoCallback(callback)
        PanoRenderer.setPanoCaptureCallback(captureCallback)
    }
}
