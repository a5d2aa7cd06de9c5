/*
 * Wraps a native superHDR instance handle with Kotlin calls and wraps each native call in a
 * systrace section when tracing is enabled. init creates the handle. sampleImageProcess copies the
 * Y plane and the interleaved second plane of an Image into reusable byte arrays and runs HDR
 * detection on them. deNoiseProcess, getFramesNumAndEV, getResultYuv and pushGyro then work on the
 * same handle. deNoiseProcess copies into arrays that only sampleImageProcess allocates, so a
 * sample must be processed first, and later frames must have at least as many plane bytes as the
 * sampled one.
 */
package com.elletia.camera.mode.photo.nightshot.processor

import android.media.Image
import android.os.Trace

import com.ralvilia.superHDR
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled

import java.nio.ByteBuffer

class NightShotProcessor {
    private var isInitialized = false
    /**
     * The handle from superHDR.init, passed to every per-instance native call. It is 0 until init
     * runs.
     */
    private var nativeInstance: Long = 0
    /**
     * Allocated by sampleImageProcess and refilled in place by deNoiseProcess.
     */
    private var yDataArray: ByteArray? = null
    private var uvDataArray: ByteArray? = null

    private val TAG = "NightShotProcessor"

    fun init() {
        try {
            if (isSystraceEnabled()) Trace.beginSection("Super HDR Init")
            val start = System.currentTimeMillis()
            nativeInstance = superHDR.init()
            val coast = System.currentTimeMillis() - start
            // Set only after the native init returns. If it throws, the flag stays false, and
            // pushGyro and exitCamera skip their native calls.
            isInitialized = true
            Logger.d(TAG, "init time = $coast ms")
        } finally {
            if (isSystraceEnabled()) Trace.endSection()
        }
    }

    fun deNoiseProcess(image: Image) {
        var yBuffer: ByteBuffer
        var uvBuffer: ByteBuffer
        yBuffer = image.planes[0].buffer
        uvBuffer = image.planes[1].buffer
        // Rewinding resets the position to 0, so the bulk copy starts at the first byte even if
        // the buffer was read before.
        yBuffer.rewind()
        uvBuffer.rewind()
        // The bulk get copies exactly array.size bytes and throws BufferUnderflowException if the
        // buffer has fewer remaining.
        yBuffer[yDataArray]
        uvBuffer[uvDataArray]
        try {
            if (isSystraceEnabled()) Trace.beginSection("run denoise")
            // Row strides are passed with the raw bytes because a plane's rows can be longer than
            // the visible width.
            superHDR.runDenoise(nativeInstance, yDataArray, uvDataArray, image.planes[0].rowStride, image.planes[1].rowStride)
        } finally {
            if (isSystraceEnabled()) Trace.endSection()
        }
    }

    fun getFramesNumAndEV():Array<IntArray>{
        try {
            if (isSystraceEnabled()) Trace.beginSection("get FramesNum")
            return superHDR.getFramesNumAndEV(nativeInstance)
        } finally {
            if (isSystraceEnabled()) Trace.endSection()
        }
    }

    fun getResultYuv(status: IntArray): ByteArray {
        try{
            if (isSystraceEnabled()) Trace.beginSection("get result")
            return superHDR.getResult(nativeInstance, status)
        }finally {
            if (isSystraceEnabled()) Trace.endSection()
        }

    }

    fun pushGyro(values: FloatArray) {
        // Gyro samples are dropped silently before init and after release.
        if (isInitialized) {
            try{
                if (isSystraceEnabled()) Trace.beginSection("push Gyro")
                superHDR.pushGyro(nativeInstance, values)
            }finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        }
    }

    fun release() {
        try {
            if (isSystraceEnabled()) Trace.beginSection("Super HDR Release")
            Logger.d(TAG, "release superHdr")
            // Unlike the other native calls, release takes no handle. Afterwards isPrepared
            // reports false.
            superHDR.release();
            isInitialized = false
        } finally {
            if (isSystraceEnabled()) Trace.endSection()
        }
    }

    fun sampleImageProcess(image: Image, exposureTime: Int, sensitivity: Long, focalLength: Float, focusDistance: Float, isBackCamera:Boolean, rotateDegree: Int,histogramSize: Int ): IntArray {
        try{
            if (isSystraceEnabled()) Trace.beginSection("sample image process")
            var yBuffer: ByteBuffer
            var uvBuffer: ByteBuffer
            yBuffer = image.planes[0].buffer
            uvBuffer = image.planes[1].buffer
            yBuffer.rewind()
            uvBuffer.rewind()
            // The arrays are sized from the sampled image and kept for later images. They are
            // reallocated when the frame size changes.
            if (yDataArray?.size != yBuffer.remaining()) {
                yDataArray = ByteArray(yBuffer.remaining())
            }
            if (uvDataArray?.size != uvBuffer.remaining()) {
                uvDataArray = ByteArray(uvBuffer.remaining())
            }
            yBuffer[yDataArray]
            uvBuffer[uvDataArray]
            Logger.d(TAG, "Y:pixelStride = " + image.planes[0].pixelStride + ",rowStride = " + image.planes[0].rowStride)
            Logger.d(TAG, "UV:pixelStride = " + image.planes[1].pixelStride + ",rowStride = " + image.planes[1].rowStride)
            // The exposure time is widened to Long so it shares one LongArray with sensitivity, in
            // the order [exposure, sensitivity].
            val exposure = longArrayOf(exposureTime.toLong(), sensitivity)
            val focal = floatArrayOf(focalLength, focusDistance)
            // Packs 1 for the back camera or 0 otherwise, then the rotation, then the histogram
            // size, in that order.
            val cfgInfo = intArrayOf(if (isBackCamera) 1 else 0, rotateDegree,histogramSize)
            return try {
                // This inner section is nested inside the outer sample section, and its finally
                // closes it before the outer finally closes that one.
                if (isSystraceEnabled()) Trace.beginSection("run HDR Detect")
                superHDR.runHDRDetect(nativeInstance, yDataArray, uvDataArray, image.planes[0].rowStride, image.planes[1].rowStride, focal, exposure, cfgInfo)
            } finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        }finally {
            if (isSystraceEnabled()) Trace.endSection()
        }

    }

    fun isPrepared(): Boolean {
        return isInitialized
    }

    fun exitCamera(){
        // Skipped before init and after release, so the native side is not called with a stale or
        // zero handle.
        if(isInitialized){
            superHDR.exitCamera(nativeInstance)
        }
    }
}
