/*
 * Runs a burst of still captures as a repeating request and stops once a target number of frames
 * has been counted. run() sets isRepeating, picks a frame-rate level from how many images
 * imageReceiver holds, and installs the still request. Each completed frame reaches
 * RepeatingCaptureCallback, which counts it, hands it to imageReceiver, lowers the frame rate as
 * that backlog grows, and stops at the target or past 25 held images. Stopping sends a preview
 * capture whose StopCaptureCallback reports the final count and restores preview; later frames are
 * drained by OverflowedImageReceiver, and listener events go to the main looper.
 */
package com.elletia.library.mcamera.capture

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import android.util.Range
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.util.Logger
import java.util.concurrent.TimeUnit

internal class RepeatingImageCaptureCommand(
        private val captureSession: MCameraCaptureSession,
        private val previewRequestTemplate: RequestTemplate,
        private val captureRequestTemplate: RequestTemplate,
        private val imageReceiver: ImageReceiver,
        private val imageBuffers: List<ImageBuffer>,
        private val onContinuousImageCaptureListener: ContinuousImageCaptureCommand.OnContinuousImageCaptureListener? = null,
        private val repeatingCount: Int = 99,
        timeout: Long = 500
) : ContinuousImageCaptureCommand {

    /**
     * Weight only orders the levels; a change is made only when the new weight is lower, so within
     * one burst the frame rate can only step down.
     */
    enum class FPSLevel(val weight: Int) {
        LOW(0),
        MIDDLE(1),
        HIGH(2)
    }

    private var isAllImageReceived = false
    private val notify = ConditionVariable(false)

    /**
     * Read on the camera callback thread; it is cleared before the stop requests are sent, so
     * frames still in flight go to the overflow receiver.
     */
    @Volatile
    private var isRepeating = false
    /**
     * Counts frames completed or failed in the current burst; reset by run() and reported to the
     * listener when the stop capture finishes.
     */
    private var realRepeatingCount = 0
    /**
     * Listener callbacks are posted here so they reach the main looper whatever thread the camera
     * callbacks use.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val overflowedImageReceiver = OverflowedImageReceiver()

    /**
     * Level of the still request currently installed; set from getLevel() in run() and lowered by
     * the capture callback.
     */
    private var level = FPSLevel.HIGH

    /**
     * Maps the number of images imageReceiver holds to a level: 0 to 10 gives HIGH, 11 to 20 gives
     * MIDDLE, above 20 or negative gives LOW. For example 15 passes the outer test (15 > 10),
     * fails the inner one (not below 10, not above 20), and yields MIDDLE.
     */
    private fun getLevel(): FPSLevel {
        val count = imageReceiver.getImageCount()
        return when {
            count < 0 || count > 10 -> when {
                count < 10 || count > 20 -> {
                    FPSLevel.LOW
                }
                else -> FPSLevel.MIDDLE
            }
            else -> {
                FPSLevel.HIGH
            }
        }
    }

    /**
     * Replaces the session's repeating request with a fresh still request carrying a new
     * RepeatingCaptureCallback and an AE target range of 7 up to 20, 15 or 10 fps for HIGH, MIDDLE
     * or LOW, so a larger backlog slows frame delivery.
     */
    private fun adjustFPSRange(level: FPSLevel) {
        Logger.d(TAG, "adjustFPSRange:$level ${imageReceiver.getImageCount()}")
        val captureRequestBuilder = captureRequestTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
        captureRequestBuilder.addCaptureCallback(RepeatingCaptureCallback())
        when (level) {
            FPSLevel.HIGH -> {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(7, 20))
            }
            FPSLevel.MIDDLE -> {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(7, 15))
            }
            FPSLevel.LOW -> {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(7, 10))
            }
        }
        captureRequestBuilder[MCaptureRequest.MEITU_CAPTURE_MODE] = 0
        captureSession.setRepeatingRequest(captureRequestBuilder.build())
    }

    fun stopContinuousCapture() {
        Logger.d(TAG, "stopContinuousCapture() called")
        resetContinuousCaptureRequest()
    }

    /**
     * Does nothing unless a burst is running, so repeated stop calls act only once. The one-shot
     * preview capture is queued before the preview repeating request, and the preview range
     * returns to 7 to 30 fps.
     */
    override fun resetContinuousCaptureRequest() {
        Logger.d(TAG, "resetContinuousCaptureRequest")
        if (isRepeating) {
            isRepeating = false
            previewRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                addCaptureCallback(StopCaptureCallback())
            }.build().also {
                captureSession.capture(it)
            }
            previewRequestTemplate.create(MCameraDevice.Template.PREVIEW).apply {
                set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(7, 30))
            }.build().also {
                captureSession.setRepeatingRequest(it)
            }
        }
    }

    /**
     * Completion and failure both post onContinuousImageCaptureCompleted with realRepeatingCount,
     * so the listener learns the burst ended either way.
     */
    private inner class StopCaptureCallback : MCameraCaptureSession.CaptureCallback {

        override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            Logger.d(TAG, "Complete repeating image capture")
            mainHandler.post {
                onContinuousImageCaptureListener?.onContinuousImageCaptureCompleted(realRepeatingCount)
            }
        }

        override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            Logger.d(TAG, "Complete repeating image capture")
            mainHandler.post {
                onContinuousImageCaptureListener?.onContinuousImageCaptureCompleted(realRepeatingCount)
            }
        }
    }

    /**
     * Frames counted minus those imageReceiver reports as timed out; e.g. 12 counted with 2
     * timeouts gives 10, so the target is met only by images that arrived.
     */
    private fun getRealReceivedCount() = realRepeatingCount - imageReceiver.getTimeoutImageCount()

    private inner class RepeatingCaptureCallback : MCameraCaptureSession.CaptureCallback {

        override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            Logger.d(TAG, "onCaptureCompleted, realRepeatingCount:$realRepeatingCount, realReceivedCount:${getRealReceivedCount()}" +
                    ", repeatingCount:$repeatingCount")
            // After the target is reached or the burst is stopped, frames still in flight are
            // drained instead of counted.
            if (!isRepeating || getRealReceivedCount() >= repeatingCount) {
                overflowedImageReceiver.receive(result)
            } else {
                Logger.d(TAG, "Repeating[${realRepeatingCount + 1}] capture success: ${result[CaptureResult.SENSOR_TIMESTAMP]}")
                ++realRepeatingCount
                // The count is read when the posted block runs on the main looper, so it can
                // already include later frames.
                mainHandler.post {
                    onContinuousImageCaptureListener?.onContinuousImageCaptureProgressChanged(
                            getRealReceivedCount())
                }
                imageReceiver.receive(result)
                // The level is recomputed after the frame is handed over; if the held count rises
                // from 10 to 11, HIGH becomes MIDDLE and the request is reinstalled at 7 to 15
                // fps.
                val newLevel = getLevel()
                if (newLevel.weight < level.weight) {
                    adjustFPSRange(newLevel)
                    level = newLevel
                }

                // Check if all repeating image arrived
                if (getRealReceivedCount() == repeatingCount) {
                    stopContinuousCapture()
                }

                // Beyond 25 held images the burst stops before the target; if the target check
                // above already stopped it, this call does nothing because isRepeating is false.
                if (imageReceiver.getImageCount() > 25) {
                    Logger.e(TAG, "Force stop continuous capture, image reader will OOM (${imageReceiver.getImageCount()} > 25)")
                    stopContinuousCapture()
                }
            }
        }

        // A failed frame still counts toward realRepeatingCount while it is below repeatingCount,
        // and the burst stops when failures bring it exactly to the target.
        override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            if (realRepeatingCount < repeatingCount) {
                Logger.e(TAG, "Repeating[${realRepeatingCount + 1}] capture failure: ${failure.reason}")
                ++realRepeatingCount
                isAllImageReceived = false
                if (realRepeatingCount == repeatingCount) {
                    stopContinuousCapture()
                }
            }
        }
    }

    /**
     * For each open buffer it waits up to 500 ms for the image matching the result and closes it,
     * or on timeout makes the buffer abandon that timestamp; closed buffers are skipped.
     */
    private inner class OverflowedImageReceiver : ImageReceiver {
        override fun receive(captureResult: MCaptureResult) {
            val timestamp = captureResult[CaptureResult.SENSOR_TIMESTAMP]
            imageBuffers.forEach {
                if (!it.isClosed()) {
                    val imageProxy = it.getImage(captureResult, 500, TimeUnit.MILLISECONDS)
                    if (imageProxy != null) {
                        imageProxy.close()
                        Logger.w(TAG, "Close overflowed image[$timestamp]")
                    } else {
                        // A null SENSOR_TIMESTAMP throws here.
                        it.abandonTimeoutImage(timestamp!!)
                        Logger.e(TAG, "Close overflowed image[$timestamp] timeout.")
                    }
                } else {
                    Logger.d(TAG, "OverflowedImage imageBuffer closed")
                }
            }
        }
    }

    /**
     * The start event is posted first, then isRepeating and the counter are reset before the
     * request is installed so its first frames are counted; prepared is posted after submission.
     */
    override fun run() {
        Logger.d(TAG, "Start repeating image capture ImageReader count = ${imageReceiver.getImageCount()}")
        mainHandler.post {
            onContinuousImageCaptureListener?.onContinuousImageCaptureStart()
        }
        isRepeating = true
        realRepeatingCount = 0
        level = getLevel()
        adjustFPSRange(level)
        mainHandler.post {
            onContinuousImageCaptureListener?.onContinuousImageCapturePrepared()
        }
    }

    companion object {
        private const val TAG = "RepeatingImageCaptureCommand"
    }
}
