/*
 * Keeps a registry of detectors and hands them frame data, picking each detector by its trigger
 * type. Every add, remove and dispatch is posted to the handler of the attached GLRendererManager,
 * so the list is only touched on that handler's thread, in posting order. While no renderer
 * manager is set, these calls do nothing. So setRendererManager has to come before any
 * addDetector. updateMiniTexture reaches only TEX detectors, and updateRGBData reaches RGB_TEX and
 * RGB_PRV ones. Disabled detectors are skipped at dispatch time but stay registered.
 */
package com.elletia.feature.detect

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import com.elletia.feature.render.GLRendererManager
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.util.Logger

class DetectorManager(private val lifecycle: Lifecycle) : LifecycleObserver {


    companion object {
        private const val TAG = "DetectorManager"
        /**
         * Trigger types choose which update method reaches a detector; a detector with
         * TRIGGER_TYPE_NON matches neither dispatch filter and so never gets onDetect.
         */
        const val TRIGGER_TYPE_NON: Int = 0
        const val TRIGGER_TYPE_TEX: Int = 0x01
        const val TRIGGER_TYPE_RGB_TEX: Int = 0x02
        const val TRIGGER_TYPE_RGB_PRV: Int = 0x03
    }

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val detectors: ArrayList<Detector> = ArrayList()
    /**
     * This is the source of the handler that every mutation and dispatch below is posted to; a
     * null manager, or one whose handler is null, makes those calls silent no-ops.
     */
    var glRendererManager: GLRendererManager? = null

    data class FaceParams(var numOfFaces: Int, var vFeat: FloatArray?)

    /**
     * One frame's data; the same instance goes to every matching detector, so a detector that
     * changes one of its vars changes what later detectors in the list see.
     */
    data class DetectorParams(
        var textureId: Int,
        var width: Int,
        var height: Int,
        var timeStamp: Long,
        var faceData: List<FaceData>?,
        var rgbBuffer: ByteArray?
    )

    fun addDetector(detector: Detector) {
        /**
         * Posting keeps list changes on the same thread as the forEach dispatch; a detector
         * already in the list is ignored, and onAttach runs only after it has been added.
         */
        glRendererManager?.handler?.post{
            if (!detectors.contains(detector)) {
                Logger.d(TAG, "Add detector $detector")
                detectors.add(detector)
               detector.onAttach(this)
            }
        }
    }

    fun removeDetector(detector: Detector) {

        glRendererManager?.handler?.post {
            // remove returns false for a detector that is not in the list, so onDetach only
            // reaches detectors that were attached.
            val ok = detectors.remove(detector)
            if (ok) {
                Logger.d(TAG, "Remove detector $detector")
                detector.onDetach(this)
            }
        }
    }

    fun setRendererManager(glRendererManager: GLRendererManager) {
        this.glRendererManager = glRendererManager
    }

    fun updateMiniTexture(detectorParams: DetectorParams) {
        glRendererManager?.handler?.post {
            detectors.forEach { detector ->
                if (detector.isEnabled && detector.triggerType == TRIGGER_TYPE_TEX) {
                    detector.onDetect(detectorParams)
                }
            }
        }
    }

    fun updateRGBData(detectorParams: DetectorParams) {
        glRendererManager?.handler?.post {
            detectors.forEach { detector ->
                if (detector.isEnabled &&
                    (detector.triggerType == TRIGGER_TYPE_RGB_TEX ||
                            detector.triggerType == TRIGGER_TYPE_RGB_PRV)
                ) {
                    detector.onDetect(detectorParams)
                }
            }
        }
    }

    /**
     * Contract for a detector; onAttach and onDetach default to doing nothing.
     */
    interface Detector {

        var isEnabled: Boolean

        var triggerType: Int

        fun <T> setDetectorCallBack(detectorCallBack: DetectorCallBack<T>)

        /** Frame data to detect on. */
        fun onDetect(detectorParams: DetectorParams)

        /** Called when added to a detector manager. */
        fun onAttach(detectorManager: DetectorManager) {
        }

        /** Called when removed from a detector manager. */
        fun onDetach(detectorManager: DetectorManager) {
        }

    }

    interface DetectorCallBack<T> {

        fun onDetectResult(
            result: T?
        )

        fun onDetectorReset() {}

    }
}
