/*
 * Sends one reprocess request for an image that was already captured, blocks the calling thread
 * until the camera answers, and passes a successful result on to the image receiver. capture()
 * queues the input image on the ImageWriter, builds and submits a request from the stored
 * template, and waits on a SettableFuture. The inner callback completes that future with the
 * result on success or with null on failure, and abortCapture() completes it with null. The lock
 * `sync` keeps result delivery, callback completion and abort from interleaving. Listener
 * notifications are posted to the main looper.
 */
package com.elletia.camera.mode.photo.eye.capture

import android.hardware.camera2.CaptureResult
import android.media.Image
import android.media.ImageWriter
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.util.Logger

class ReprocessCapturer(private val captureSession: MCameraCaptureSession, private val imageWriter: ImageWriter,
                        private val imageReceiver: ImageReceiver, private val onConvergedImageCaptureListener: ConvergedImageCaptureCommand.OnConvergedImageCaptureListener?) {

    companion object {
        private const val TAG = "ReprocessCapturer"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val sync = Any()
    /**
     * Future of the request in flight. Only abortCapture() clears it; capture() overwrites it on
     * each call.
     */
    private var settableFuture: SettableFuture<MCaptureResult?>? = null
    /**
     * Nothing here resets this flag, so after one abort every later capture() returns before
     * queueing its image.
     */
    private var abortCapture = false

    private lateinit var reprocessTemplate: RequestTemplate

    /**
     * Must be called before capture(), because reading the lateinit template first throws.
     */
    fun setReprocessTemplate(requestTemplate: RequestTemplate) {
        this.reprocessTemplate = requestTemplate
    }

    /**
     * Blocks the caller until the future is set; `status` is written into the request as its super
     * night result status.
     */
    fun capture(reprocessImage: Image, status: IntArray) {
        Logger.d(TAG, "reprocess capture command Enter")
        mainHandler.post { if (onConvergedImageCaptureListener != null) onConvergedImageCaptureListener.onConvergedImageCaptureStart() }
        val future = SettableFuture<MCaptureResult?>()
        // The future is stored before the abort check, so an abort that arrives while the request
        // is being built can release the wait.
        settableFuture = future

        val builder = reprocessTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
        // The name and date are read from the template's request here so they can be copied onto
        // the result after it returns.
        val multiShotJpegName = builder[MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME]
        val multiShotJpegDate = builder[MCaptureRequest.MEITU_MULTI_SHOT_JPEG_DATE]
        builder.addCaptureCallback(OnReprocessImageCaptureCallback(future))
        builder[MCaptureRequest.MEITU_SUPER_NIGHT_RESULT_STATUS] = status
        builder[MCaptureRequest.MEITU_EYE_CLOSE_FRAME_NUM] = 0.toByte()
        // On abort this returns without queueing the image or sending the request, and the start
        // notification posted above stays sent.
        if (abortCapture) {
            Logger.d(TAG, "abort capture before send reprocess capture command")
            return
        }
        // The input image has to be queued on the writer before the reprocess request is
        // submitted, so the request has an input.
        imageWriter.queueInputImage(reprocessImage)
        captureSession.capture(builder.build())
        // The get() on the next line waits until onCaptureCompleted, onCaptureFailed or
        // abortCapture() sets the future.
        var totalCaptureResult: MCaptureResult?
        totalCaptureResult = future.get()

        // 防止与cancel顺序错乱，导致camera不流转问题
        synchronized(sync) {
            // A null result means abortCapture() released the wait or the request failed, so nothing reaches
            // imageReceiver.
            if (totalCaptureResult != null) {
                Logger.d(TAG, "get reprocess result")
                Logger.d(TAG, "Capture success: sensorTimestamp = "
                        + totalCaptureResult!![CaptureResult.SENSOR_TIMESTAMP]
                        + "; multiCount = " + totalCaptureResult!![MCaptureResult.MEITU_MULTI_QUEUE_COUNT])
                // The name arrives as bytes and becomes a String; a missing name stays null.
                totalCaptureResult!!.setMultiShotJpegName(if (multiShotJpegName != null) String(multiShotJpegName) else null)
                totalCaptureResult!!.setMultiShotJpegDate(multiShotJpegDate)
                imageReceiver.receive(totalCaptureResult!!)
                // The image is closed only on the success path.
                reprocessImage.close()
            }
        }
        Logger.d(TAG, "reprocess capture command Exit")
    }

    /**
     * Sets the flag and releases any waiting capture() with null. Taking `sync` keeps this from
     * running in the middle of result delivery.
     */
    fun abortCapture() {
        synchronized(sync) {
            abortCapture = true
            if (settableFuture != null) {
                settableFuture!!.set(null)
                settableFuture = null
            }
        }
    }

    /**
     * Each instance is bound to the future of one request.
     */
    internal inner class OnReprocessImageCaptureCallback(private val reprocessResultFuture: SettableFuture<MCaptureResult?>) : MCameraCaptureSession.CaptureCallback {
        override fun onCaptureStarted(session: MCameraCaptureSession,
                                      request: MCaptureRequest, timestamp: Long, frameNumber: Long) {
            super.onCaptureStarted(session, request, timestamp, frameNumber)
            // Posts the exposure notification with false as soon as the capture starts.
            mainHandler.post { if (onConvergedImageCaptureListener != null) onConvergedImageCaptureListener.onConvergedImageCaptureExposure(false) }
        }

        override fun onCaptureProgressed(session: MCameraCaptureSession,
                                         request: MCaptureRequest, partialResult: MCaptureResult) {
            super.onCaptureProgressed(session, request, partialResult)
        }

        override fun onCaptureCompleted(session: MCameraCaptureSession,
                                        request: MCaptureRequest, result: MTotalCaptureResult) {
            // The future is set and the shutter notification posted under `sync`, so they are
            // ordered against abortCapture().
            synchronized(sync) {
                super.onCaptureCompleted(session, request, result)
                reprocessResultFuture.set(result)
                // The shutter notification is sent only for a completed capture, not for a failed
                // one.
                mainHandler.post { if (onConvergedImageCaptureListener != null) onConvergedImageCaptureListener.onConvergedImageCaptureShutter() }
            }
        }

        override fun onCaptureFailed(session: MCameraCaptureSession,
                                     request: MCaptureRequest, failure: MCaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            synchronized(sync) {
                // A failure completes the future with null, so capture() skips the receiver.
                reprocessResultFuture.set(null)
            }
        }

        /**
         * This override and the ones below only defer to the interface defaults.
         */
        override fun onCaptureSequenceCompleted(session: MCameraCaptureSession,
                                                sequenceId: Int,
                                                frameNumber: Long) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
        }

        override fun onCaptureSequenceAborted(session: MCameraCaptureSession,
                                              sequenceId: Int) {
            super.onCaptureSequenceAborted(session, sequenceId)
        }

        override fun onCaptureBufferLost(session: MCameraCaptureSession, request: MCaptureRequest, target: Surface, frameNumber: Long) {
            super.onCaptureBufferLost(session, request, target, frameNumber)
        }
    }
}
