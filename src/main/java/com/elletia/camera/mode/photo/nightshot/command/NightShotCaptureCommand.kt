/*
 * Runs one night-shot capture on processHandler. Focus is locked and PreDetectCapturer takes a
 * sample image. The shared NightShotProcessor then sets how many manual-EV frames
 * ManualEvImageCapturer takes. The processor's merged YUV is written back into the sample image,
 * and ReprocessCapturer sends that image through the session again. The three capturers share the
 * processor and a stage integer through processStatusProvider, which quitCapture reads to pick
 * whose abort to call. quitCaptureDirectly is checked between stages, so an abort ends the flow at
 * the next check with an interrupted completion callback.
 */
package com.elletia.camera.mode.photo.nightshot.command

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageWriter
import android.os.Handler

import com.elletia.camera.mode.photo.nightshot.capture.ManualEvImageCapturer
import com.elletia.camera.mode.photo.nightshot.capture.PreDetectCapturer
import com.elletia.camera.mode.photo.nightshot.capture.ReprocessCapturer
import com.elletia.camera.mode.photo.nightshot.processor.NightShotProcessor
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.util.NullableProvider
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.Logger

/**
 * 拍照逻辑执行的入口
 * Current class performs preparation and notify the observer of the capture flow
 */
class NightShotCaptureCommand(
    private val captureSession: MCameraCaptureSession,
    private val previewRequestTemplate: RequestTemplate,
    private val captureRequestTemplate: RequestTemplate,
    private val yuvImageReader: YuvImageReader,
    private val imageWriter: ImageWriter,
    private val imageReceiver: ImageReceiver,
    private val waterMarkEnableProvider: Provider<Boolean>,
    private val orientationProvider: Provider<Int>,
    private val aspectRatio: ObservableProvider<AspectRatio>,
    private val listener: OnNightShotProcessListener,
    private val processHandler: Handler
) {
    /**
     * Stage code of the flow. quitCapture reads 0 as before capture, 1 as pre-capture, 2 and 3 as
     * manual EV, and 4 and 5 as reprocess.
     */
    private var currentProcessStatus = 0
    /**
     * Handed to the pre-detect and manual-EV capturers, which can set the stage that quitCapture
     * reads.
     */
    private val processStatusProvider = object : SettableProvider<Int> {
        override fun get(): Int {
            return currentProcessStatus
        }

        override fun set(target: Int) {
            currentProcessStatus = target
        }
    }
    /**
     * Nullable so destroy can drop it, but both capturers get the non-null instance here and keep
     * their own reference.
     */
    private var nightShotProcessor: NightShotProcessor? = NightShotProcessor()
    private val preDetectCapture = PreDetectCapturer(
            captureSession,
            captureRequestTemplate,
            yuvImageReader,
            nightShotProcessor!!,
            processStatusProvider,
            waterMarkEnableProvider,
            orientationProvider,
            aspectRatio,
            listener,
            ThreadManager.imageReaderHandler
    )
    private val manualEvImageCapturer = ManualEvImageCapturer(
            captureSession,
            previewRequestTemplate,
            captureRequestTemplate,
            yuvImageReader,
            nightShotProcessor!!,
            processStatusProvider,
            ThreadManager.imageReaderHandler

    )
    private val reprocessCapture = ReprocessCapturer(
            captureSession,
            imageWriter,
            imageReceiver)
    /**
     * Sample image from the pre-detect stage. getResultImage overwrites it with the merged frame,
     * and it then becomes the reprocess input.
     */
    private var reprocessImage: Image? = null
    /**
     * Not volatile. Set back to false only at the normal end of the posted task or in
     * resetAfterQuit.
     */
    private var isCapturing = false
    /**
     * Written by quitCapture on the caller's thread and read by the task on processHandler, so
     * writes must be visible across threads.
     */
    @Volatile
    private var quitCaptureDirectly = false
    /**
     * Set by stopCaptureSafety. If still true after the result is fetched, slot 1 of the result
     * state is forced to 1 before reprocess.
     */
    private var stoCaptureSafety = false
    /**
     * Lock shared by pushGyro and the release in destroy, so a gyro sample never reaches a
     * processor being released.
     */
    private val sync = Object()

    init {
        // Init runs on the process thread, so isAlgorithmInitialized can return false for a while
        // after construction.
        processHandler.post {
            nightShotProcessor!!.init()
        }
    }

    val resultProvider: NullableProvider<MTotalCaptureResult> =
            object : NullableProvider<MTotalCaptureResult> {
                // Null until the pre-detect capturer has produced a total capture result.
                override fun get(): MTotalCaptureResult? = preDetectCapture.totalCaptureResult
            }

    /**
     * 设置复制拍照模板，用于创建执行复制拍照命令
     */
    fun setReprocessTemplate(requestTemplate: RequestTemplate) {
        reprocessCapture.setReprocessTemplate(requestTemplate)
    }

    fun isAlgorithmInitialized(): Boolean {
        // False both before init has prepared the processor and after destroy has cleared it.
        return nightShotProcessor?.isPrepared() ?: false
    }

    /**
     * 执行暗拍拍照流程的入口
     */
    fun capture() {
        // A call made while a flow runs is dropped, not queued.
        if (isCapturing) {
            Logger.d(TAG, "last capture is in process,return")
            return
        } else {
            Logger.d(TAG, "super night shot capture enter.")
            stoCaptureSafety = false
            isCapturing = true
        }
        // The start callback fires on the caller's thread before any capture work is posted.
        listener.onNightShotProcessStart()
        processHandler.post {
            // isCapturing is already true here; capture() sets it before posting this task.
            lockFocus()

            reprocessImage = preDetectCapture.capture()
            // Each abort check closes the pre-detect image and reports the capture as interrupted.
            // A failed sample capture returns no image and ends the same way.
            if (quitCaptureDirectly || reprocessImage == null) {
                reprocessImage?.close()
                resetAfterQuit()
                listener.onNightShotProcessCompleted(true)
                Logger.d(TAG, "abort capture while the step of pre-capture")
                return@post
            }

            Logger.d(TAG, "begin to obtain the needed expose value")
            // The returned count comes from the pre-detect data and is passed straight to the
            // manual-EV capturer.
            val needExtraImageCount = nightShotProcessor!!.getFramesNumAndEV()
            // capture the needed images
            manualEvImageCapturer.capture(needExtraImageCount)
            Logger.d(TAG, "manual ev images captured done")
            if (quitCaptureDirectly) {
                Logger.d(TAG, "abort capture before getResult")
                reprocessImage?.close()
                resetAfterQuit()
                listener.onNightShotProcessCompleted(true)
                return@post
            }
            // Writes the merged YUV into reprocessImage and returns the two-slot state array that
            // goes with it to reprocess.
            val result = getResultImage()
            if (quitCaptureDirectly) {
                Logger.d(TAG, "abort capture after getResult")
                reprocessImage?.close()
                resetAfterQuit()
                listener.onNightShotProcessCompleted(true)
                return@post
            }
            // An early stop does not discard the frames taken so far. The flow still reprocesses
            // them, marked through slot 1.
            if (stoCaptureSafety) {
                Logger.d(TAG, "stop Capture ahead of time")
                result[1] = 1
            }

            Logger.d(TAG, "begin to do reprocess capture")
            try {
                // reprocessImage is non-null here because the null case already returned after
                // pre-capture.
                reprocessCapture.capture(reprocessImage!!, result)
            } catch (e: Exception) {
                // The image could not be queued for reprocess, so nothing is saved.
                Logger.e(TAG, "reprocess capture failed", e)
                reprocessImage?.close()
                resetPreview()
                resetAfterQuit()
                listener.onNightShotProcessCompleted(true)
                return@post
            }
            Logger.d(TAG, "reprocess capture done")
            Logger.d(TAG, "reset preview")
            // Runs on both the normal path and the late-abort path, so preview is restored
            // whenever reprocess was reached.
            resetPreview()
            Logger.d(TAG, "reset preview done")
            // Past this point the reprocess capture has used the image, so it is not closed here.
            if (quitCaptureDirectly) {
                resetAfterQuit()
                listener.onNightShotProcessCompleted(true)
                return@post
            }
            // Normal end. Focus is unlocked before the completion callback, and both flags are
            // cleared after it.
            unLockFocus()
            listener.onNightShotProcessCompleted()
            isCapturing = false
            stoCaptureSafety = false
            Logger.d(TAG, "super night capture exit.")
        }
    }

    /**
     * 安全地停止拍照流程
     */
    fun stopCaptureSafety(): Boolean {
        // Takes effect only while capturing. It tells the manual-EV capturer to stop early and
        // unlocks focus at once, but the posted flow still goes on to produce an image.
        return if (isCapturing) {
            Logger.d(TAG, "send the message to stop capture safety")
            manualEvImageCapturer.stopCaptureSafety()
            unLockFocus()
            stoCaptureSafety = true
            true
        } else {
            false
        }
    }


    /**
     * 中止拍照流程，根据当前所处阶段通知对应的拍照器
     */
    fun quitCapture(): Boolean {
        // The flag is set first, so the posted task sees it at its next check even when the
        // current stage has no capturer to notify.
        quitCaptureDirectly = true
        Logger.d(TAG, " current status = ${processStatusProvider.get()}")
        // Status 0, or any value not matched below, notifies no capturer. The flag alone then ends
        // the flow at its next check.
        when (processStatusProvider.get()) {
            0 -> {
                Logger.d(TAG, "send abort capture message before we start a capture")
            }
            1 -> {
                Logger.d(TAG, "send abort capture message while the process of pre-capture")
                preDetectCapture.quitCaptureDirectly()
            }
            2,
            3 -> {
                Logger.d(TAG, "send abort capture message while the process of manual ev capture")
                manualEvImageCapturer.quitCaptureDirectly()
            }
            4,
            5 -> {
                Logger.d(TAG, "send abort capture message while the reprocess of reprocess capture")
                reprocessCapture.quitCaptureDirectly()
            }
        }
        // Returns false in every case.
        return false
    }

    fun isCapture(): Boolean {
        return isCapturing
    }

    /**
     * Clears all three flags so the next capture() call can start, and restores autofocus.
     */
    private fun resetAfterQuit() {
        unLockFocus()
        isCapturing = false
        quitCaptureDirectly = false
        stoCaptureSafety = false
    }

    /*
     * 获取画面结果
     */
    private fun getResultImage(): IntArray {
        Logger.d(TAG, "get result enter")
        // Passed to getResultYuv, then returned to capture, which may set slot 1.
        var stateInfo = IntArray(2)
        val finalYUV = nightShotProcessor!!.getResultYuv(stateInfo)
        //reposition buffer
        reprocessImage!!.let { image ->
            image.planes[0].buffer.rewind()
            image.planes[1].buffer.rewind()
            image.planes[2].buffer.rewind()
            // After rewind, remaining is each plane's limit, so ySize and uvSize are the full
            // plane lengths.
            val ySize = image.planes[0].buffer.remaining()
            val uvSize = image.planes[1].buffer.remaining()
            // Copy example: with ySize 100 and uvSize 49, bytes 0–99 go to plane 0 and bytes
            // 100–148 go to planes 2 and 1.
            image.planes[0].buffer.put(finalYUV, 0, ySize)
            // the chroma data goes into both chroma planes
            image.planes[2].buffer.put(finalYUV, ySize, uvSize)
            image.planes[1].buffer.put(finalYUV, ySize, uvSize)
            //rewind buffers
            for (i in 0 until 3) {
                // The puts advanced every position, so the planes are rewound for the reprocess
                // writer to read from the start.
                image.planes[i].buffer.rewind()
            }
        }

        Logger.d(TAG, "get result exit")
        return stateInfo
    }

    /*
     * 重置预览请求
     */
    private fun resetPreview() {
        previewRequestTemplate.create(MCameraDevice.Template.PREVIEW).let {
            // One-shot preview request that sends this key with byte value 0 before the repeating
            // preview is rebuilt.
            it.set(MCaptureRequest.MEITU_SUPER_NIGHT_CAPTURE, (0 and 0xFF).toByte())
            captureSession.capture(it.build())
        }
        previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
                .apply {
                    // Built from the template as it stands, so on the normal path the AF mode
                    // added by lockFocus is still in this request.
                    captureSession.setRepeatingRequest(build())
                }
    }

    /*
     * 锁定AF
     */
    private fun lockFocus() {
        // Value 1 is CONTROL_AF_MODE_AUTO. As a global parameter it goes into every request built
        // from the template until removed, and the new repeating request applies it to preview.
        previewRequestTemplate.addGlobalParameter(CaptureRequest.CONTROL_AF_MODE, 1)
        previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
                .apply { captureSession.setRepeatingRequest(build()) }
    }

    /*
     * 解锁AF
     */
    private fun unLockFocus() {
        // Removing the parameter lets later requests fall back to the template's own AF mode.
        previewRequestTemplate.removeGlobalParameter(CaptureRequest.CONTROL_AF_MODE)
        previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
                .apply { captureSession.setRepeatingRequest(build()) }
    }

    /**
     * 关闭拍照流程
     */
    fun destroy() {
        Logger.d(TAG, "destroy enter")
        // exitCamera runs at once on the caller's thread. The release is queued behind any capture
        // task already posted on processHandler.
        nightShotProcessor!!.exitCamera()
        processHandler.post {
            Logger.d(TAG, "do destroy night shot processor")
            // Holding sync means a gyro push already in progress finishes before release and
            // nulling.
            synchronized(sync) {
                nightShotProcessor!!.release()
                nightShotProcessor = null
            }
        }
        Logger.d(TAG, "do destroy done ")
    }

    /*
     * 用于监听传感器变化的，比如陀螺仪
     */
    fun onDeviceSensorChanged(event: SensorEvent?) {
        if (null != event) {
            val sensor = event.sensor
            // Only gyroscope events are forwarded. All other sensors are ignored.
            if (sensor?.type == Sensor.TYPE_GYROSCOPE) {
                synchronized(sync) {
                    // Null after destroy, so late samples are dropped.
                    if (null != nightShotProcessor) {
                        nightShotProcessor!!.pushGyro(event.values)
                    }
                }
            }
        }
    }

    /**
     * onNightShotProcessCompleted gets true on every abort, on a null pre-detect image and on
     * reprocess failure. The two pre-process callbacks are left to PreDetectCapturer, which
     * receives this listener.
     */
    interface OnNightShotProcessListener {
        fun onNightShotProcessStart()

        fun onPreProcessStarted()

        fun onPreProcessCompleted(frameNumber: Int, isAligned: Boolean)

        /**
         * @param interrupted 是否中断拍照流程
         */
        fun onNightShotProcessCompleted(interrupted: Boolean = false)
    }

    companion object {
        private const val TAG = "NightShotCaptureCommand"
    }
}
