/*
 * Encodes a processed night-shot YUV image by sending it back through the camera as a reprocess
 * capture, then hands the capture result to an ImageReceiver. capture() queues the image into the
 * ImageWriter, submits a STILL_CAPTURE request built from the template given to
 * setReprocessTemplate, and blocks on a SettableFuture. The inner callback completes that future
 * with the total result, or with null on failure or abort. quitCaptureDirectly, called from
 * another thread, also completes it with null and sets a flag that capture checks before and after
 * submitting. setReprocessTemplate must run before capture because the template is lateinit.
 */
package com.elletia.camera.mode.photo.nightshot.capture

import android.media.Image
import android.media.ImageWriter
import android.view.Surface

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.util.Logger.d

class ReprocessCapturer(
    private val captureSession: MCameraCaptureSession,
    private val imageWriter: ImageWriter,
    private val imageReceiver: ImageReceiver
) : NightShotCaptureState {
    private lateinit var reprocessTemplate: RequestTemplate
    /**
     * Once true, nothing resets it, so every later capture on this instance returns before
     * submitting.
     */
    private var quitCaptureDirectly = false      //如果直接退出拍照过程,关闭流程
    /**
     * Holds the pending capture's future so that quitCaptureDirectly can wake a thread blocked in
     * capture.
     */
    private var settableFuture: SettableFuture<MCaptureResult>? = null

    companion object {
        val TAG = "ReprocessCapturer"
    }

    /**
     * 将yuv算法处理结果提交reprocess进行编码，并交给imageReceiver
     */
    fun capture(
        reprocessImage: Image,
        status: IntArray
    ) {
        // status is read at indices 0 and 1, so it needs at least two elements or this throws
        // before anything is queued.
        d(TAG, "开始对YUV结果数据进行编码 状态 " + status.get(0) + " " + status.get(1))
        val reprocessResultFuture = SettableFuture<MCaptureResult>()
        // Published before submission so that a concurrent quit can complete this call's future.
        settableFuture = reprocessResultFuture
        //准备reprocess命令
        val reprocessRequestBuilder =
            reprocessTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
        // The callback is bound to this call's own future, not to the field, so a later capture
        // that replaces the field cannot receive this result.
        val captureCallback = OnReprocessImageCaptureCallback(reprocessResultFuture)
        reprocessRequestBuilder.addCaptureCallback(captureCallback)
        // The status array travels with the request under the vendor key.
        reprocessRequestBuilder.set(
            MCaptureRequest.MEITU_SUPER_NIGHT_RESULT_STATUS,
            status
        )
        try {
            // The input must be in the writer before the reprocess request that consumes it is
            // submitted.
            imageWriter.queueInputImage(reprocessImage)
        } catch (e: Exception) {
            // A failed queue is reported to the caller, and the request is never submitted.
            throw e
        }
        // A quit before this point leaves the image queued, but no request is sent.
        if (quitCaptureDirectly) {
            d(TAG, "reprocess之前强制退出,不存图")
            return
        }
        //提交命令
        d(TAG, "before submit capture command")
        captureSession.capture(reprocessRequestBuilder.build())
        d(TAG, "after submit capture command")

        // Checked again because a quit may arrive during submission, and returning here skips the
        // blocking get.
        if (quitCaptureDirectly) {
            d(TAG, "reprocess提交命令后 退出")
            return
        }

        // Blocks until onCaptureCompleted supplies the result, or quitCaptureDirectly or a failed or
        // aborted capture completes the future with null. Null means the capture was abandoned, so
        // nothing is passed to imageReceiver.
        val totalCaptureResult: MCaptureResult? = reprocessResultFuture.get()
        if (totalCaptureResult != null) {
            d(TAG, "get reprocess result")
            imageReceiver.receive(totalCaptureResult)
            // The input image is closed only after the result is handed over; on the null path it
            // is left open.
            reprocessImage.close()
        } else {
            d(TAG, "reprocess过程中强制退出")
        }
        d(TAG, "YUV结果数据编码结束")
    }

    /**
     * Must be called before capture, or reading the lateinit template throws.
     */
    fun setReprocessTemplate(requestTemplate: RequestTemplate) {
        reprocessTemplate = requestTemplate
    }

    // One reprocess request: there is no later frame to stop at, so only a quit ends it early.
    override fun stopCaptureSafety() {}

    override fun quitCaptureDirectly() {
        d(TAG, "quitCaptureDirectly")
        quitCaptureDirectly = true
        // Completing with null makes a blocked capture take its else branch and skip
        // imageReceiver.
        settableFuture?.set(null)
        settableFuture = null
    }

    private inner class OnReprocessImageCaptureCallback(private val reprocessResultFuture: SettableFuture<MCaptureResult>) :
        MCameraCaptureSession.CaptureCallback {
        override fun onCaptureCompleted(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            result: MTotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)
            // Only the total result completes the future; partial results below are only logged.
            reprocessResultFuture.set(result)
            d(TAG, "OnReprocessImageCaptureCallback onCaptureCompleted() called")
        }

        override fun onCaptureSequenceCompleted(
            session: MCameraCaptureSession,
            sequenceId: Int,
            frameNumber: Long
        ) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
        }

        override fun onCaptureSequenceAborted(session: MCameraCaptureSession, sequenceId: Int) {
            super.onCaptureSequenceAborted(session, sequenceId)
            // Null tells capture that the request was abandoned.
            reprocessResultFuture.set(null)
            d(TAG, "OnReprocessImageCaptureCallback onCaptureSequenceAborted() called")
        }

        override fun onCaptureStarted(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            timestamp: Long,
            frameNumber: Long
        ) {
            super.onCaptureStarted(session, request, timestamp, frameNumber)
        }

        override fun onCaptureFailed(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            failure: MCaptureFailure
        ) {
            super.onCaptureFailed(session, request, failure)
            // A failed reprocess ends the same way as an aborted one: null, so nothing is passed
            // on.
            reprocessResultFuture.set(null)
            d(TAG, "OnReprocessImageCaptureCallback onCaptureFailed() called")
        }

        /**
         * Only logged; this does not complete the future.
         */
        override fun onCaptureBufferLost(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            target: Surface,
            frameNumber: Long
        ) {
            super.onCaptureBufferLost(session, request, target, frameNumber)
            d(TAG, "onCaptureBufferLost onCaptureFailed() called")
        }

        override fun onCaptureProgressed(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            partialResult: MCaptureResult
        ) {
            super.onCaptureProgressed(session, request, partialResult)
            d(TAG, "onCaptureProgressed onCaptureFailed() called")

        }
    }
}
