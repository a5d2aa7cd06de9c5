/*
 * Takes one sample night-shot frame before the main capture and runs it through the night-shot
 * processor to learn the expected processing time. capture() sends a single still request, then
 * blocks on a future until the image listener, running on the given handler, has matched the frame
 * with its capture result and fed both to the processor. The capture callback publishes that
 * result through a second future that the listener waits on, so image and metadata meet whichever
 * arrives first. quitCaptureDirectly() may run from another thread at any point; it releases both
 * waits so that capture() returns null.
 */
package com.elletia.camera.mode.photo.nightshot.capture

import android.hardware.camera2.CaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.Surface

import com.elletia.camera.mode.photo.nightshot.command.NightShotCaptureCommand
import com.elletia.camera.mode.photo.nightshot.processor.NightShotProcessor
import com.elletia.camera.type.AspectRatio
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.Logger

class PreDetectCapturer(
    private val captureSession: MCameraCaptureSession,
    private val captureRequestTemplate: RequestTemplate,
    private val imageReader: YuvImageReader,
    private val nightShotProcessor: NightShotProcessor,
    private val processStatusProvider: SettableProvider<Int>,
    private val waterMarkEnable: Provider<Boolean>,
    private val orientation: Provider<Int>,
    private val aspectRatio: ObservableProvider<AspectRatio>,
    private val listener: NightShotCaptureCommand.OnNightShotProcessListener,
    private val handler: Handler
) : NightShotCaptureState {

    /**
     * Set from the first element the processor returns and passed to the listener; nothing here
     * reads it again.
     */
    private var expectedProcessDuration = 0
    /**
     * Set by quitCaptureDirectly(); the image listener clears it again after discarding a frame.
     */
    private var quitCaptureDirectly = false
    /**
     * Completed with true once the sample frame has been processed, and with false on failure or
     * quit; capture() blocks on it.
     */
    private var imageFuture: SettableFuture<Boolean>? = null
    /**
     * Holds the same future the image listener waits on for the result, so quitCaptureDirectly()
     * can release that wait.
     */
    private var resultFuture: SettableFuture<MTotalCaptureResult>? = null
    /**
     * The processed sample frame, left open: capture() either returns it or closes it when a quit
     * arrives after processing.
     */
    private var tempReprocessImage: Image? = null
    /**
     * Guards the quit flag and the whole image handling, so a quit lands either before a frame is
     * taken or after it has been processed.
     */
    private val sync = Any()
    /**
     * Written by both the capture callback and the image listener; getTotalCaptureResult() throws
     * until it is set.
     */
    internal var totalCaptureResult: MTotalCaptureResult? = null

    private fun processSampleImages(
        image: Image, iso: Int, exposureTime: Long, luxIndex: Float, adrcGain: Float
    ) {
        Logger.d(TAG, "process sample image $luxIndex")
        // The processor returns an int array: element 0 is the expected processing time, and
        // element 1 equal to 1 sets needSr. For example, [1200, 1] gives 1200 and true.
        nightShotProcessor.sampleImageProcess(
            image, iso, exposureTime, luxIndex, adrcGain,
            waterMarkEnable.get(), orientation.get(), aspectRatio.get().value.getAspectType()
        ).let {
            expectedProcessDuration = it[0]
            val needSr = (it[1] == 1)
            Logger.d(TAG, "the expected process time provided by the algorithm = $expectedProcessDuration")
            listener.onPreProcessCompleted(expectedProcessDuration, needSr)
        }
        Logger.d(TAG, "process sample image done")
    }

    /**
     * Maps an aspect ratio value to the algorithm's aspect type: 4:3 -> 0, 1:1 -> 1, 18:9 -> 2, others -> 0.
     */
    private fun Float.getAspectType(): Int {
        // Floats are compared exactly, so only the enum's own values match; any other ratio falls
        // through to 0.
        return when (this) {
            AspectRatio.RATIO_4_3.value -> 0
            AspectRatio.RATIO_1_1.value -> 1
            AspectRatio.RATIO_18_9.value -> 2
            else -> 0
        }
    }

    /**
     * Carries the capture result to the waiting futures; the pass-through overrides only call the
     * defaults.
     */
    private inner class OnSampleImageCaptureCallback(
        private val captureResultFuture: SettableFuture<MCaptureResult?>,
        private val imageAndResultSyncFuture: SettableFuture<MTotalCaptureResult>
    ) :
        MCameraCaptureSession.CaptureCallback {

        override fun onCaptureStarted(
            session: MCameraCaptureSession, request: MCaptureRequest, timestamp: Long, frameNumber: Long
        ) {
            super.onCaptureStarted(session, request, timestamp, frameNumber)
            Logger.d(TAG, "onCaptureStarted() called with: timestamp = $timestamp; frameNumber = $frameNumber")
        }

        override fun onCaptureBufferLost(
            session: MCameraCaptureSession, request: MCaptureRequest, target: Surface, frameNumber: Long
        ) {
            super.onCaptureBufferLost(session, request, target, frameNumber)
        }

        override fun onCaptureSequenceAborted(session: MCameraCaptureSession, sequenceId: Int) {
            super.onCaptureSequenceAborted(session, sequenceId)
        }

        override fun onCaptureProgressed(
            session: MCameraCaptureSession, request: MCaptureRequest, partialResult: MCaptureResult
        ) {
            super.onCaptureProgressed(session, request, partialResult)
        }

        override fun onCaptureCompleted(
            session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)
            Logger.d(TAG, "Update capture result.")
            this@PreDetectCapturer.totalCaptureResult = result
            captureResultFuture.set(result)
            // Releases the image listener, which may already hold sync while it waits on this
            // result.
            imageAndResultSyncFuture.set(result)
        }

        override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            Logger.d(TAG, "onCaptureFailed() called")
            Logger.d(TAG, "Update capture failure.")
            // A null result makes the listener close the frame and report false. imageFuture is
            // also set here so that capture() does not wait for a frame that may never arrive.
            captureResultFuture.set(null)
            imageAndResultSyncFuture.set(null)
            imageFuture?.set(false)
        }

        override fun onCaptureSequenceCompleted(session: MCameraCaptureSession, sequenceId: Int, frameNumber: Long) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
        }
    }

    private inner class OnSampleImageAvailableListener(
        private val imageAvailableFuture: SettableFuture<Boolean>,
        private val resultAvailableFuture: SettableFuture<MTotalCaptureResult>
    ) : ImageReader.OnImageAvailableListener {

        override fun onImageAvailable(reader: ImageReader?) {
            // Runs on the handler thread, so capture() must not be called on that thread: it
            // blocks until this listener completes imageFuture.
            synchronized(sync) {
                Logger.d(TAG, "on sample image available $quitCaptureDirectly")
                if (quitCaptureDirectly) {
                    Logger.d(TAG, "还未送算法，强制退出")
                    // The frame is still acquired and closed so that the reader's buffer is freed.
                    reader!!.acquireNextImage().close()
                    imageAvailableFuture.set(false)
                    resultAvailableFuture.set(null)
                    // Once the flag is cleared, capture() sees only the false result after its
                    // wait and returns null through the failure branch.
                    quitCaptureDirectly = false
                    return
                } else {
                    reader!!.acquireNextImage().let { image ->
                        totalCaptureResult = resultAvailableFuture.get()
                        if (totalCaptureResult == null) {
                            image.close()
                            imageAvailableFuture.set(false)
                            return
                        }
                        // Each of these keys must be present in the result; a missing one throws.
                        val isoValue = totalCaptureResult!!.get(MCaptureResult.MEITU_NIGHTSHOT_ISO_VALUE)
                        val exposureTime = totalCaptureResult!!.get(CaptureResult.SENSOR_EXPOSURE_TIME)!!
                        val luxIndex = totalCaptureResult!!.get(MCaptureResult.AEC_SAT_LUXINDEX)!!
                        val adrcGain = totalCaptureResult!!.get(MCaptureResult.MEITU_PREVIEW_ADRC_GAIN)!!
                        processSampleImages(image, isoValue!!, exposureTime, luxIndex, adrcGain)
                        // Kept open for capture() to return; this path does not close it.
                        tempReprocessImage = image
                        imageAvailableFuture.set(true)
                        Logger.d(TAG, "sample image process done")
                    }
                }
            }
        }
    }

    /**
     * 强制退出，避免进入没有必要的下一步
     */
    override fun quitCaptureDirectly() {
        // Released before taking sync, which the image listener holds while it waits for this result.
        resultFuture?.set(null)
        // The flag is set under sync, so this waits for any frame that is being processed to
        // finish first.
        synchronized(sync) {
            quitCaptureDirectly = true
            quitCaptureDirectly
        }.let {
            if (it) {
                Logger.d(TAG, "image到来之前收到强制退出命令")
                // Releases capture() if it is still blocked waiting for the frame.
                imageFuture?.set(false)
                resultFuture?.set(null)
            }
        }
    }

    // A single sample frame: there is no later frame to stop at, so only a quit ends it early.
    override fun stopCaptureSafety() {}

    /**
     * Returns the processed sample frame, left open for the caller, or null on capture failure or
     * quit.
     */
    fun capture(): Image? {
        processStatusProvider.set(1)
        listener.onPreProcessStarted()
        Logger.d(TAG, "开始采样")
        val builder = captureRequestTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
        // Marks the still-capture request as a super-night capture with value 1.
        builder.set(MCaptureRequest.MEITU_SUPER_NIGHT_CAPTURE, 0x1.toByte())
        val captureResultFuture = SettableFuture<MCaptureResult?>()
        val imageAndResultSyncFuture = SettableFuture<MTotalCaptureResult>()
        imageFuture = SettableFuture()
        // Published so that quitCaptureDirectly() can release the listener's wait on this
        // capture's result.
        resultFuture = imageAndResultSyncFuture
        // The listener and callback are replaced on every call, and each is bound to this call's
        // own futures.
        imageReader.setOnImageAvailableListener(OnSampleImageAvailableListener(imageFuture!!, imageAndResultSyncFuture), handler)
        builder.addCaptureCallback(OnSampleImageCaptureCallback(captureResultFuture, imageAndResultSyncFuture))
        // A quit that arrived before the request is sent ends the call here, with no capture.
        if (quitCaptureDirectly) {
            Logger.d(TAG, "preCapture 发送拍照命令前强制退出")
            return null
        }
        captureSession.capture(builder.build())
        // Waits until the listener, a capture failure or a quit completes imageFuture.
        val res = imageFuture!!.get()
        if (quitCaptureDirectly) {
            Logger.d(TAG, "preCapture 发送拍照命令后强制退出")
            // A true result means the frame reached the processor and was kept; it is closed here
            // because it will not be returned.
            if (res!!) {
                // 此时图像数据已经正常送算法，需要把它释放掉
                tempReprocessImage?.close()
            } else {
                // 此时图像数据未正常送算法，直接退出即可
                Logger.d(TAG, "采样数据未正常送完算法")
            }
            return null
        }
        if (res != true) {
            Logger.d(TAG, "sample capture failed")
            return null
        }
        Logger.d(TAG, "采样正常结束")
        // Status moves from 1, set at the start, to 2 only when sampling succeeds.
        processStatusProvider.set(2)
        return tempReprocessImage!!
    }

    fun getTotalCaptureResult(): MTotalCaptureResult {
        // Throws if no capture result has been recorded yet.
        return totalCaptureResult!!
    }

    companion object {
        val TAG = "PreDetectCapturer"
    }
}
