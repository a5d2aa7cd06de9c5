/*
 * Captures a burst of YUV frames at several exposure-compensation steps and passes each frame to
 * the night-shot denoiser. capture builds one still request per frame from frameInfo, sends them
 * all as one burst, then waits on a SettableFuture. The image listener runs on handler, counts
 * arriving frames and completes that future with true once the count is reached. A stop, a quit, a
 * failed capture or an aborted sequence completes it with false instead. The stop flag and frame
 * counter are shared between the caller and the listener, which reads them under sync. In test
 * builds, per-frame exposure data and JPEG dumps are written to storage.
 */
package com.elletia.camera.mode.photo.nightshot.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.Surface

import com.elletia.camera.mode.photo.nightshot.processor.NightShotProcessor
import com.elletia.camera.mode.photo.nightshot.request.ManualEvRequestTemplate
import com.elletia.feature.util.DebugInfo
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
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.Logger

import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Locale

class ManualEvImageCapturer(
        private val captureSession: MCameraCaptureSession,
        previewRequestTemplate: RequestTemplate,
        private val captureRequestTemplate: RequestTemplate,
        private val yuvImageReader: YuvImageReader,
        private val nightShotProcessor: NightShotProcessor,
        private val processStatusProvider: SettableProvider<Int>,
        private val handler: Handler
) : NightShotCaptureState {

    /**
     * Images received in the current burst; reset to zero when the burst completes or is stopped.
     */
    private var manualExposureImageNumber: Int = 0

    /**
     * Total frames the burst must deliver, summed from the counts in frameInfo.
     */
    private var requiredFrameNumber: Int = 0

    /**
     * Set by stopCaptureSafety and cleared at the start of capture; checked before the burst is
     * sent and on every arriving image.
     */
    private var stoCaptureSafety : Boolean = false

    // 是否临时退出时候
    private var quitCaptureDirectly: Boolean = false

    /**
     * Future of the latest capture call, kept so quit and failure callbacks can release the
     * waiting caller.
     */
    private var settableFuture : SettableFuture<Boolean>? = null

    private val debugFilePath = "/sdcard/NightShotDebug"

    private val dumpJpegPath = "/sdcard/NightShotDumpJpeg"

    private val SINGLE_IMAGE_DATE_FORMAT = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault())
    /**
     * Lock shared by stopCaptureSafety and the image listener, so a stop cannot interleave with
     * the counting of a frame.
     */
    private val sync = Any()

    private var debugFile: File? = null

    /**
     * Only in test builds: each dump folder is created if absent or emptied of files if present,
     * then a FrameInfo text file named by the current time is created for onCaptureCompleted to
     * append to.
     */
    init {
        if (DebugInfo.IS_NIGHT_SHOT_IN_TEST) {
            val debugPathF = File(debugFilePath)
            if (!debugPathF.exists()) {
                debugPathF.mkdirs()
                debugPathF.createNewFile()
            } else {
                delAllFile(debugFilePath)
            }

            val dumpJpegPathF = File(dumpJpegPath)
            if (!dumpJpegPathF.exists()) {
                dumpJpegPathF.mkdirs()
                dumpJpegPathF.createNewFile()
            } else {
                delAllFile(dumpJpegPath)
            }

            debugFile = File("$debugFilePath/FrameInfo_${SINGLE_IMAGE_DATE_FORMAT.format(System.currentTimeMillis())}.txt")
            debugFile!!.createNewFile()
        }
    }

    private val manualEvRequestTemplate = ManualEvRequestTemplate(captureRequestTemplate)


    /**
     * Deletes every plain file under path, descending into subfolders but leaving the folders
     * themselves; returns false for a missing path or a non-folder, and true only when at least
     * one subfolder was found.
     */
    fun delAllFile(path: String): Boolean {
        var flag = false
        val file = File(path)
        if (!file.exists()) {
            return flag
        }
        if (!file.isDirectory) {
            return flag
        }
        val tempList: Array<String> = file.list()
        var temp: File? = null
        for (i in tempList.indices) {
            // Joins the entry name to path without doubling a trailing separator.
            temp = if (path.endsWith(File.separator)) {
                File(path + tempList[i])
            } else {
                File(path + File.separator + tempList[i])
            }
            if (temp.isFile) {
                temp.delete()
            }
            if (temp.isDirectory) {
                delAllFile("$path/${tempList[i]}")//先删除文件夹里面的文件
                flag = true
            }
        }
        return flag
    }

    /**
     * Opens in append mode and closes after each line, so every line ending in CRLF is on disk
     * even if capture stops partway.
     */
    private fun writeDebugInfo(debugFile: File, s: String) {
        val writer = BufferedWriter(FileWriter(debugFile, true))
        writer.write("$s\r\n")

        writer.flush()
        writer.close()
    }


    /**
     * The flag is set under the lock so the listener discards later images; the count is reset so
     * the next burst starts from zero.
     */
    override fun stopCaptureSafety() {
        synchronized(sync) {
            stoCaptureSafety = true
            Logger.d(TAG, "手动提前停止拍照")
        }
        manualExposureImageNumber = 0

    }

    /**
     * Completes the waiting capture's future with false; the flag, never cleared here, also makes
     * any later capture return before sending its burst.
     */
    override fun quitCaptureDirectly() {
        quitCaptureDirectly = true
        settableFuture?.set(false)
    }


    /**
     * Each frameInfo row is [frame count, exposure compensation]; rows [2, -6] and [3, 0] send a
     * burst of five requests, two at -6 then three at 0, and wait for five images. The caller
     * stays blocked meanwhile, so it must not be the handler's thread on which images are
     * delivered.
     */
    fun capture(frameInfo: Array<IntArray>) {
        processStatusProvider.set(3)
        stoCaptureSafety = false
        requiredFrameNumber = 0

        val requestList = ArrayList<Request>()
        val captureImageFuture = SettableFuture<Boolean>()
        settableFuture = captureImageFuture
        // A new listener bound to this call's future replaces any earlier one.
        yuvImageReader.setOnImageAvailableListener(OnManualExposureImageAvailableListener(captureImageFuture), handler)

        val manualEvImageCaptureCallback = OnManualEvImageCaptureCallback()

        frameInfo.forEach {
            requiredFrameNumber += it[0]
            // One builder per row, built it[0] times so each copy carries the same compensation,
            // callback and reader target.
            val createRequest = manualEvRequestTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
            // 设置曝光补偿
            createRequest[CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION] = it[1]
            // 添加回调接口
            createRequest.addCaptureCallback(manualEvImageCaptureCallback)
            // 设置IMAGE READER
            createRequest.addTarget(yuvImageReader.surface)
            for (i in 0 until it[0]) {
                requestList.add(createRequest.build())
            }
        }
        Logger.d(TAG, "debug point......")
        Logger.d(TAG, "本次需处理的总张数 = $requiredFrameNumber frameInfo size = ${frameInfo.size}")
        // 拍一组burst
        if (quitCaptureDirectly || stoCaptureSafety) {
            Logger.d(TAG, "在开始手动Ev拍照之前结束")
            return
        }
        captureSession.captureBurst(requestList)

        Logger.d(TAG, "发送命令完成，等待出图")
        // False means quit, stop, a failed capture or an aborted sequence; in every case status
        // then moves on to 4.
        if (!captureImageFuture.get()!!) {
            Logger.d(TAG, "强制退出，提前结束等图")
        }

        processStatusProvider.set(4)
        Logger.d(TAG, "拍摄手动Ev照片结束")
    }

    /**
     * Logs exposure data for each completed frame and turns capture errors into an early end of
     * the burst; the other callbacks only forward to the defaults.
     */
    private inner class OnManualEvImageCaptureCallback : MCameraCaptureSession.CaptureCallback {
        override fun onCaptureProgressed(session: MCameraCaptureSession, request: MCaptureRequest, partialResult: MCaptureResult) {
            super.onCaptureProgressed(session, request, partialResult)
        }

        override fun onCaptureSequenceCompleted(session: MCameraCaptureSession, sequenceId: Int, frameNumber: Long) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
        }

        override fun onCaptureStarted(session: MCameraCaptureSession, request: MCaptureRequest, timestamp: Long, frameNumber: Long) {
            super.onCaptureStarted(session, request, timestamp, frameNumber)
        }

        override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)

            // ISO is read from a vendor result key, EV and exposure time from standard keys.
            val iso = result.get(MCaptureResult.MEITU_NIGHTSHOT_ISO_VALUE)
            val ev = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)
            val exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)

            val info = "ev:$ev iso:$iso exposureTime:$exposureTime"
            Logger.d(TAG, info)

            if (DebugInfo.IS_NIGHT_SHOT_IN_TEST) {
                writeDebugInfo(debugFile!!, info)
            }
        }

        override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            Logger.d(TAG, "onCaptureFailed...")
            // Later frames of this burst are dropped and the count is reset, as on a stop.
            stopCaptureSafety()
            settableFuture?.set(false)

        }

        /**
         * Handled like a failure: further images are discarded and the waiting capture is
         * released.
         */
        override fun onCaptureSequenceAborted(session: MCameraCaptureSession, sequenceId: Int) {
            super.onCaptureSequenceAborted(session, sequenceId)
            Logger.d(TAG, "onCaptureSequenceAborted...")
            stopCaptureSafety()
            settableFuture?.set(false)
        }

        override fun onCaptureBufferLost(session: MCameraCaptureSession, request: MCaptureRequest, target: Surface, frameNumber: Long) {
            super.onCaptureBufferLost(session, request, target, frameNumber)
            Logger.d(TAG, "onCaptureBufferLost...")
        }
    }

    /**
     * Counts the images of one capture call and completes that call's future.
     */
    private inner class OnManualExposureImageAvailableListener(
            private val captureImageFuture: SettableFuture<Boolean>
    ) : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(imageReader: ImageReader?) {
            synchronized(sync) {
                if (quitCaptureDirectly || stoCaptureSafety) {
                    Logger.d(TAG, "手动Ev出图过程中，强制退出")
                    // The image is still acquired and closed so its buffer goes back to the reader
                    // rather than staying queued.
                    imageReader!!.acquireNextImage().close()
                    captureImageFuture.set(false)
                    manualExposureImageNumber = 0
                    return
                } else {
                    val yuvImage = imageReader!!.acquireNextImage()

                    Logger.d(TAG, "手动Ev数据到来 frame number = $manualExposureImageNumber")
                    // dump_jpeg
                    if (DebugInfo.IS_NIGHT_SHOT_IN_TEST) {
                        // Dumped before the increment, so dump files are numbered from 0.
                        dumpJpeg(yuvImage, manualExposureImageNumber)
                    }

                    manualExposureImageNumber++
                    nightShotProcessor.deNoiseProcess(yuvImage)

                    // Exact equality: with requiredFrameNumber 5 the fifth image completes the
                    // future and resets the count for the next burst.
                    if (manualExposureImageNumber == requiredFrameNumber) {
                        Logger.d(TAG, "手动Ev完成")
                        captureImageFuture.set(true)
                        manualExposureImageNumber = 0
                    }
                    Logger.d(TAG, "当前yuv时间戳:" + yuvImage.timestamp)
                    // Closed only after deNoiseProcess has returned.
                    yuvImage.close()
                }
            }
        }
    }

    /**
     * Repacks the image into one contiguous NV21-shaped array and writes it as a JPEG named by
     * index. Rows are copied one at a time because a plane's rowStride can exceed its width, and a
     * bulk copy would pull in the padding bytes.
     */
    private fun dumpJpeg(image: Image, indexID: Int) {
        // NV21 buffer: full-size Y plane plus half-size interleaved chroma
        val datas = ByteArray(4032 * 3024 * 3 / 2)
        val y = image.planes[0]
        y.buffer.rewind()
        val uv = image.planes[2]
        uv.buffer.rewind()
        val w = image.getWidth()
        val h = image.getHeight()
        // Chroma is placed right after width × height bytes of luma.
        val l = w * h
        // With w 4032 and h 3024, l is 12,192,768, so chroma rows start at that offset.
        for (row in 0 until h) {
            y.buffer.position(row * y.rowStride)
            y.buffer.get(datas, row * w, w)// 填充y 其实是一个数组
        }
        for (row in 0 until h / 2) {
            uv.buffer.position(row * uv.rowStride)
            // Capping at remaining keeps the last chroma row from reading past the buffer end,
            // which can fall short of a full stride.
            uv.buffer.get(datas, l + row * w, minOf(w, uv.buffer.remaining()))// 填充uv 从l位开始
        }
        // jpeg
        swEncode(datas, dumpJpegPath + "/" + indexID + ".jpg")
    }

    /**
     * Compresses the array as a 4032 by 3024 NV21 image to JPEG at quality 80 in memory, decodes
     * that to a Bitmap, then re-encodes it at quality 80 into url.
     */
    fun swEncode(data: ByteArray, url: String) {
        val image = YuvImage(data, ImageFormat.NV21, 4032, 3024, null)
        val baos = ByteArrayOutputStream()
        image.compressToJpeg(Rect(0, 0, 4032, 3024), 80, baos)
        val jdata = baos.toByteArray()
        val bitmap =
                BitmapFactory.decodeByteArray(jdata, 0, jdata.size)
        val fos =
                FileOutputStream(url)
        bitmap.compress(
                Bitmap.CompressFormat.JPEG, 80,
                fos
        )
        fos.close()
    }

    companion object {
        /**
         * Tag used by every log call in this class.
         */
        val TAG: String = "ManualEvImageCapturer"
    }

}
