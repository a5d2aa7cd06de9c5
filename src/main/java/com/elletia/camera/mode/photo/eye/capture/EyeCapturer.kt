/*
 * Takes a three-frame still burst for closed-eye processing and feeds each returned YUV frame,
 * with its face info and ISO from the matching capture result, to the OpenEyeProcessor. capture()
 * builds the three requests, installs a fresh image listener and capture callback that share one
 * list of result futures, sends the burst, and blocks until the listener has processed all three
 * frames or an abort completes the wait. The capture callback fills result slots in completion
 * order, and the image listener reads them in arrival order. State that the two listeners and
 * abortCapture() share is guarded by the sync lock. The first frame is kept open afterwards and
 * exposed through image.
 */
package com.elletia.camera.mode.photo.eye.capture

import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.Surface

import com.elletia.camera.mode.photo.eye.processor.OpenEyeProcessor
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.util.Logger

/**
 * eye close capture
 */
class EyeCapturer(
        private val captureSession: MCameraCaptureSession,
        private val captureRequestTemplate: RequestTemplate,
        private val openEyeProcessor: OpenEyeProcessor,
        private val imageReader: YuvImageReader,
        private val handler: Handler
) {
    /**
     * Lock shared by image processing and abortCapture(), so an abort cannot close the first frame
     * while a frame is being handled.
     */
    private val sync = Any()

    /**
     * First frame of the burst, left open after processing; abortCapture() closes it only if the
     * burst did not finish.
     */
    private var tempReprocessImage: Image? = null
    private var captureResult: MTotalCaptureResult? = null
    val image
        get() = tempReprocessImage
    /**
     * Latest completed result; throws if no capture has completed yet.
     */
    val totalCaptureResult
        get() = captureResult!!

    /**
     * Number of frames the burst must yield before capture() is released; matches the three
     * requests and the three result futures.
     */
    private var maxRequiredFrameCounts = 3
    private var currentImageCount = 0
    private var currentResultCount = 0
    private var imageAvailableFuture: SettableFuture<Boolean>? = null
    /**
     * Published only once the burst is about to be sent, so abortCapture() can complete these
     * futures and wake every waiter.
     */
    private var resultAvailableFutureList: ArrayList<SettableFuture<MTotalCaptureResult>>? = null
    //让拍照可以提前结束
    private var abortCapture: Boolean = false

    private inner class OnSampleImageAvailableListener(
            private val imageAvailableFuture: SettableFuture<Boolean>,
            private val resultAvailableFutureList: ArrayList<SettableFuture<MTotalCaptureResult>>) : ImageReader.OnImageAvailableListener {
        /**
         * Processing runs under the same lock as abortCapture(), so an abort cannot close the kept
         * first frame while this frame is being processed. The wait for the result is done
         * outside that lock.
         */
        override fun onImageAvailable(reader: ImageReader?) {
            // The lock covers only acquiring and keeping the frame, not the wait for its result
            // below, so abortCapture() can still run during that wait.
            val image = synchronized(sync) {
                Logger.d(TAG, "on sample image available")
                val acquiredImage = reader!!.acquireNextImage()

                //判断是不是被abort了
                if (abortCapture) {
                    Logger.d(TAG, "image arrive,but abort now")
                    acquiredImage.close()
                    return
                }

                // Only the first frame of a burst is kept; later frames are closed once processed.
                if (currentImageCount == 0) {
                    tempReprocessImage = acquiredImage
                }
                acquiredImage
            }
            // Frame n waits on result slot n, where n is the count of frames processed so far.
            // get() returns once onCaptureCompleted fills the slot, or with null after an abort,
            // which the check below then handles.
            val result = resultAvailableFutureList[currentImageCount].get()
            synchronized(sync) {
            if (abortCapture) {
                Logger.d(TAG, "result arrive,but abort now")
                image.close()
                return
            }
            // Counted before processing, so on the third frame the count reaches 3 and the
            // completion check below fires.
            currentImageCount++
            val currentIsoValue = result?.get(MCaptureResult.MEITU_NIGHTSHOT_ISO_VALUE)
            val faceInfo = result?.get(MCaptureResult.MEITU_CLOSE_EYE_FACE_INFO)
            Logger.d(TAG, "onImageAvailable faceDetailInfo $faceInfo currentIsoValue $currentIsoValue image: $image")

            // Passes the Y and interleaved chroma planes with their row strides. The !! on face
            // info and ISO means a result that lacks either key throws here.
            openEyeProcessor.takeOneImageFromRawData(
                    image.planes[0].buffer,
                    image.planes[1].buffer,
                    faceInfo!!,
                    image.planes[0].rowStride,
                    image.planes[1].rowStride,
                    currentIsoValue!!)

            // The kept first frame stays open for later reprocessing, and every other frame is
            // released back to the reader.
            if (image != tempReprocessImage) {
                image.close()
            }
            if (currentImageCount == maxRequiredFrameCounts) {
                // Releases the wait in capture(): true means all frames were processed, while
                // false comes only from abortCapture().
                imageAvailableFuture.set(true)
            }
            Logger.d(TAG, "sample image process done")
            }
        }
    }

    private inner class OnSampleImageCaptureCallback(
            private val resultAvailableFutureList: ArrayList<SettableFuture<MTotalCaptureResult>>) : MCameraCaptureSession.CaptureCallback {
        override fun onCaptureStarted(session: MCameraCaptureSession, request: MCaptureRequest, timestamp: Long, frameNumber: Long) {
            super.onCaptureStarted(session, request, timestamp, frameNumber)
            Logger.d(TAG, "onCaptureStarted() called with: timestamp = $timestamp; frameNumber = $frameNumber")
        }

        override fun onCaptureBufferLost(session: MCameraCaptureSession, request: MCaptureRequest, target: Surface, frameNumber: Long) {
            super.onCaptureBufferLost(session, request, target, frameNumber)
        }

        override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            // A single failed request aborts the whole burst, which wakes both capture() and any
            // listener waiting on a result.
            abortCapture()
        }

        override fun onCaptureProgressed(session: MCameraCaptureSession, request: MCaptureRequest, partialResult: MCaptureResult) {
            super.onCaptureProgressed(session, request, partialResult)
        }

        override fun onCaptureSequenceAborted(session: MCameraCaptureSession, sequenceId: Int) {
            super.onCaptureSequenceAborted(session, sequenceId)
        }

        override fun onCaptureSequenceCompleted(session: MCameraCaptureSession, sequenceId: Int, frameNumber: Long) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
        }

        override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            Logger.d(TAG, "Update capture result.")
            captureResult = result
            // Results fill slots 0, 1, 2 in the order they complete. For example, the second
            // completed result goes to slot 1 and is read by the second frame to arrive.
            resultAvailableFutureList[currentResultCount++].set(result)

            Logger.d(TAG, "Update capture result done with info ${result.get(MCaptureResult.MEITU_CLOSE_EYE_FACE_INFO)}")
        }
    }

    /**
     * 发送三帧闭眼连拍请求，并等待所有图像处理完成
     */
    fun capture() {
        Logger.d(TAG, "capture start")
        val startCaptureTime = System.currentTimeMillis()
        //初始化变化量
        tempReprocessImage = null
        // Both counters are reset for each burst. The abortCapture flag is not reset anywhere in
        // this class, so once set, every later capture() returns early.
        currentImageCount = 0
        currentResultCount = 0

        val eyeImageAvailableFuture = SettableFuture<Boolean>()
        //result结果
        val eyeResultAvailableFutureList = arrayListOf<SettableFuture<MTotalCaptureResult>>(
                SettableFuture(),
                SettableFuture(),
                SettableFuture()
        )
        // A new listener per burst binds this burst's futures, so callbacks cannot fill futures
        // from an earlier burst.
        imageReader.setOnImageAvailableListener(
                OnSampleImageAvailableListener(eyeImageAvailableFuture, eyeResultAvailableFutureList),
                handler)
        val sampleImageCaptureCallback = OnSampleImageCaptureCallback(eyeResultAvailableFutureList)

        // Each request differs only in its frame index of 1, 2 or 3. The CPU performance key is
        // set on the first request only.
        val captureRequestBuilder1 = captureRequestTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
        captureRequestBuilder1.set(MCaptureRequest.MEITU_EYE_CLOSE_ENABLE, 1.toByte())
        captureRequestBuilder1.set(MCaptureRequest.MEITU_CPU_PERF, 4.toByte())
        captureRequestBuilder1.addCaptureCallback(sampleImageCaptureCallback)
        captureRequestBuilder1.addTarget(imageReader.surface)
        captureRequestBuilder1.set(MCaptureRequest.MEITU_EYE_CLOSE_FRAME_NUM, 1.toByte())

        val captureRequestBuilder2 = captureRequestTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
        captureRequestBuilder2.set(MCaptureRequest.MEITU_EYE_CLOSE_ENABLE, 1.toByte())
        captureRequestBuilder2.addCaptureCallback(sampleImageCaptureCallback)
        captureRequestBuilder2.addTarget(imageReader.surface)
        captureRequestBuilder2.set(MCaptureRequest.MEITU_EYE_CLOSE_FRAME_NUM, 2.toByte())

        val captureRequestBuilder3 = captureRequestTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
        captureRequestBuilder3.set(MCaptureRequest.MEITU_EYE_CLOSE_ENABLE, 1.toByte())
        captureRequestBuilder3.addCaptureCallback(sampleImageCaptureCallback)
        captureRequestBuilder3.addTarget(imageReader.surface)
        captureRequestBuilder3.set(MCaptureRequest.MEITU_EYE_CLOSE_FRAME_NUM, 3.toByte())

        val captureRequests = arrayListOf<Request>(captureRequestBuilder1.build())
        captureRequests.add(captureRequestBuilder2.build())
        captureRequests.add(captureRequestBuilder3.build())

        //拍照
        if (abortCapture) {
            //放弃拍照
            Logger.d(TAG, "abort capture before send capture command")
            return
        }
        // The futures are published only after the abort check, so abortCapture() finds either
        // nothing to complete or this burst's futures.
        imageAvailableFuture = eyeImageAvailableFuture
        resultAvailableFutureList = eyeResultAvailableFutureList
        captureSession.captureBurst(captureRequests)
        Logger.d(TAG, "before wait for images process done")
        // Blocks until all frames are processed or an abort completes the future. The image
        // listener runs on handler, so calling capture() on that handler's thread would stop
        // frames from ever being delivered.
        eyeImageAvailableFuture.get()
        Logger.d(TAG, "capture end")
        val durationTime = System.currentTimeMillis() - startCaptureTime
        Logger.d(TAG, "burst capture time:$durationTime")
    }


    //通知imageAvailableFuture，任务被提前结束
    fun abortCapture(): Unit = synchronized(sync) {
        Logger.d(TAG, "abort capture now")
        // An abort after all three frames are done is ignored, which keeps the first frame open
        // for the caller.
        if (currentImageCount != maxRequiredFrameCounts) {
            abortCapture = true
            imageAvailableFuture?.set(false)
            //这里需要吧所有的状态结束，然后吧资源也一并释放了
            resultAvailableFutureList?.apply { forEach { cFuture -> cFuture.set(null) } }
            tempReprocessImage?.close()
            tempReprocessImage = null
        } else {
            Logger.d(TAG, "abort capture while all images already be produced,return")
        }
    }


    companion object {
        val TAG = "EyeCapture"
    }
}
