/*
 * Runs a two-stage eye capture on processHandler: a burst through EyeCapturer, which is given the
 * OpenEyeProcessor, and then a reprocess of the burst image through ReprocessCapturer once the
 * processor's output has been written into that image. Exposure is locked by re-issuing the
 * preview template before the burst and unlocked afterwards. A one-shot preview request is then
 * awaited through a SettableFuture. abortCapture may run on another thread: it sets a volatile
 * flag that capture checks between stages, and it releases any pending preview wait under sync.
 */
package com.elletia.camera.mode.photo.eye.command

import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageWriter
import android.os.Handler
import android.util.Size
import com.elletia.camera.mode.photo.eye.capture.EyeCapturer
import com.elletia.camera.mode.photo.eye.capture.ReprocessCapturer
import com.elletia.camera.mode.photo.eye.processor.OpenEyeProcessor
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.util.NullableProvider
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.util.Logger

/**
 * 开眼包含两阶段捕获：
 * 第一阶段 burst 捕获，获取原图
 * 第二阶段 reprocess 从原图生成最终拍摄的画面
 */
class EyeCaptureCommand(
    private val captureSession: MCameraCaptureSession,
    private val cameraId: Int,
    private val previewRequestTemplate: RequestTemplate,
    private val captureRequestTemplate: RequestTemplate,
    private val yuvImageReader: YuvImageReader,
    private val imageWriter: ImageWriter,
    private val maxSize: Size,
    private val imageReceiver: ImageReceiver,
    private val onConvergedImageCaptureListener: ConvergedImageCaptureCommand.OnConvergedImageCaptureListener?,
    private val processHandler: Handler
) {

    /**
     * Volatile so the processHandler thread sees a value set by abortCapture on another thread;
     * nothing sets it back to false, so after an abort every later capture on this instance
     * returns at its first check.
     */
    @Volatile
    private var abortCapture = false

    /**
     * Set by callers; within this class only the successful end of capture clears it, through a
     * post to the main handler.
     */
    private var isCapturing: Boolean = false
    /**
     * Holds the burst image from the burst until the reprocess request, and is cleared after
     * reprocessing.
     */
    private var reprocessImage: Image? = null

    /**
     * Non-null only while resetPreview is waiting; abortCapture completes it with null so that
     * wait returns.
     */
    private var previewAvailableFuture: SettableFuture<MTotalCaptureResult>? = null
    private val eyeCapturer: EyeCapturer
    private val sync = Any()


    private val openEyeProcessor = OpenEyeProcessor()

    /**
     * Posted to processHandler so that init runs on the same thread as capture, getResultImage and
     * release; the Handler queue is FIFO, so a capture posted later runs after init.
     */
    init {
        processHandler.post {
            openEyeProcessor.init(maxSize.width, maxSize.height, cameraId)
        }
    }


    init {
        eyeCapturer = EyeCapturer(
            captureSession,
            captureRequestTemplate,
            openEyeProcessor,
            yuvImageReader,
            ThreadManager.imageReaderHandler
        )
    }

    private val reprocessCapture = ReprocessCapturer(
        captureSession,
        imageWriter,
        imageReceiver,
        onConvergedImageCaptureListener
    )


    /**
     * Reads eyeCapturer.totalCaptureResult on each get call, so it yields the latest burst result,
     * or null if there is none.
     */
    val resultProvider = object : NullableProvider<MTotalCaptureResult> {
        override fun get(): MTotalCaptureResult? {
            return eyeCapturer.totalCaptureResult
        }
    }


    fun setCapturing(capturing: Boolean) {
        isCapturing = capturing
    }

    fun setReprocessTemplate(requestTemplate: RequestTemplate) {
        reprocessCapture.setReprocessTemplate(requestTemplate)
    }

    fun isAlgorithmInitialized(): Boolean = openEyeProcessor.isPrepared()


    fun capture() {
        processHandler.post {
            Logger.d(TAG, "capture start")
            val info = openEyeProcessor.getShotInfo()
            Logger.d(
                TAG, "frame count = ${info[0]} totalTime = ${info[1]} sleepTime = ${(info[1] / info[0]).toLong()}"
            )

            if (abortCapture) {
                Logger.d(TAG, "abort capture before capture")
                return@post
            }

            lockExposure()
            eyeCapturer.capture()
            // The image from eyeCapturer is taken only when none is already held.
            if (reprocessImage == null) {
                reprocessImage = eyeCapturer.image
            }
            if (abortCapture) {
                Logger.d(TAG, "abort after burst capture")
                return@post
            }

            // The processor output must be written into the image before the reprocess request so
            // that the reprocessed frame carries it.
            getResultImage()
            if (abortCapture) {
                Logger.d(TAG, "abort after get result image")
                return@post
            }

            // A failed burst leaves no image, so there is nothing to reprocess.
            reprocessImage?.let { reprocessCapture.capture(it, IntArray(2)) }
            // Blocks until the one-shot preview request completes or an abort releases it.
            resetPreview()
            unLockExposure()

            reprocessImage = null
            // The abort check and the completion post share sync with abortCapture, so an abort
            // that takes the lock first makes this return without posting.
            synchronized(sync) {
                if (abortCapture) {
                    Logger.d(TAG, "abort after reprocess")
                    return@post
                }
                ThreadManager.mainHandler.post {
                    Logger.d(TAG, "capture completed isCapturing = false")
                    setCapturing(false)
                    if (onConvergedImageCaptureListener != null) {
                        onConvergedImageCaptureListener.onConvergedImageCaptureCompleted(null, null)
                    }
                }
            }
            Logger.d(TAG, "capture end")
        }

    }


    private fun getResultImage() {
        Logger.d(TAG, "get result enter")
        if (reprocessImage == null) {
            Logger.d(TAG, "image is null,must be in abort capture process")
            return
        }

        // The result holds Y bytes followed by chroma bytes: for a 1920x1080 Y plane, 2073600
        // bytes go to plane 0. The same uvSize bytes from offset 2073600 go into plane 2 and then
        // into plane 1. The first rewinds make remaining() span each whole buffer, and the final
        // rewinds undo the position advance caused by put.
        val result = openEyeProcessor.getResult()

        reprocessImage!!.planes[0].buffer.rewind()
        reprocessImage!!.planes[1].buffer.rewind()
        reprocessImage!!.planes[2].buffer.rewind()

        val ySize = reprocessImage!!.planes[0].buffer.remaining()
        val uvSize = reprocessImage!!.planes[1].buffer.remaining()
        reprocessImage!!.planes[0].buffer.put(result, 0, ySize)
        reprocessImage!!.planes[2].buffer.put(result, ySize, uvSize)
        reprocessImage!!.planes[1].buffer.put(result, ySize, uvSize)

        reprocessImage!!.planes[0].buffer.rewind()
        reprocessImage!!.planes[1].buffer.rewind()
        reprocessImage!!.planes[2].buffer.rewind()
        Logger.d(TAG, "get result exit")

    }


    fun isCapture(): Boolean = isCapturing


    private fun lockExposure() {
        // No explicit AE lock key is set here; the repeating request carries whatever the preview
        // template provides.
        val builder = previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        captureSession.setRepeatingRequest(builder.build())
    }

    private fun unLockExposure() {
        val builder = previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
        // Sets the AE lock to false explicitly so the repeating preview resumes auto-exposure.
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false)
        captureSession.setRepeatingRequest(builder.build())
    }

    private fun resetPreview() {
        // Holds sync while setting up previewAvailableFuture, the same lock abortCapture takes to
        // clear it.
        val future = synchronized(sync) {
            if (abortCapture) {
                Logger.d(TAG, "reset while capture aborted")
                return
            }
            val builder = previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
            // Both vendor keys are set to 0 on this one-shot preview request.
            builder.set(MCaptureRequest.MEITU_EYE_CLOSE_ENABLE, 0.toByte())
            // make preview cpu_perf normal
            builder.set(MCaptureRequest.MEITU_CPU_PERF, 0.toByte())
            previewAvailableFuture = SettableFuture()
            builder.addCaptureCallback(
                OnPreviewAvailableListener(previewAvailableFuture!!)
            )
            captureSession.capture(builder.build())
            previewAvailableFuture!!
        }
        // Waits outside the lock, so abortCapture can take sync and call set(null) to release this
        // thread.
        future.get()
        synchronized(sync) {
            previewAvailableFuture = null
        }
    }


    /**
     * The listener is notified on the main handler whether or not a capture is running.
     */
    fun abortCapture() {

        synchronized(sync) {
            Logger.d(TAG, "abort capture")
            abortCapture = true
            eyeCapturer.abortCapture()
            reprocessCapture.abortCapture()
            previewAvailableFuture?.set(null)
            previewAvailableFuture = null
        }
        ThreadManager.mainHandler.post {
            if (onConvergedImageCaptureListener != null) {
                onConvergedImageCaptureListener.onConvergedImageCaptureCompleted(null, null)
            }
        }

    }


    /**
     * Release is queued behind any capture already posted, so it runs only after that capture's
     * block returns.
     */
    fun destroy() {
        Logger.d(TAG, "destroy enter")
        processHandler.post {
            Logger.d(TAG, "do destroy eye processor")
            openEyeProcessor.release()
        }
        Logger.d(TAG, "do destroy done ")
    }

    /**
     * Completes the given future with the TotalCaptureResult of the reset-preview request, which
     * releases resetPreview's wait.
     */
    private class OnPreviewAvailableListener(private val settableFuture: SettableFuture<MTotalCaptureResult>) :
        MCameraCaptureSession.CaptureCallback {
        override fun onCaptureCompleted(
            session: MCameraCaptureSession,
            request: MCaptureRequest,
            result: MTotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)
            Logger.d(TAG, "resetPreview onCaptureCompleted")
            settableFuture.set(result)
        }
    }


    companion object {
        private const val TAG = "EyeCaptureCommand"
    }
}
