/*
 * Declares a closeable store that pairs images with capture results. Producers push images through
 * update, and consumers fetch the image matching a result, with or without a timeout. A Comparator
 * decides the match, by default equal sensor timestamps. The operations are declared to throw
 * ImageBufferClosedException once the buffer is closed.
 */
package com.elletia.library.mcamera.capture

import android.hardware.camera2.CaptureResult
import com.elletia.library.mcamera.MCaptureResult
import java.io.Closeable
import java.util.concurrent.TimeUnit

interface ImageBuffer : Closeable {

    @Throws(ImageBufferClosedException::class, InterruptedException::class)
    fun getImage(
        result: MCaptureResult,
        timeout: Long,
        unit: TimeUnit,
        comparator: Comparator = TimestampComparator()
    ): ImageProxy?

    @Throws(ImageBufferClosedException::class, InterruptedException::class)
    fun getImage(
        result: MCaptureResult,
        comparator: Comparator = TimestampComparator()
    ): ImageProxy

    @Throws(ImageBufferClosedException::class)
    fun update(image: ImageProxy)

    @Throws(ImageBufferClosedException::class)
    fun abandonTimeoutImage(timeoutImgNum: Long)

    fun isClosed(): Boolean

    override fun close()

    interface Comparator {
        fun compare(captureResult: MCaptureResult, imageProxy: ImageProxy): Boolean
    }

    class TimestampComparator : Comparator {
        override fun compare(captureResult: MCaptureResult, imageProxy: ImageProxy): Boolean {
            val sensorTimestamp = captureResult.get(CaptureResult.SENSOR_TIMESTAMP)
            // A result without SENSOR_TIMESTAMP never matches; otherwise the boxed Long is
            // compared by value, so 1000 matches only an image stamped 1000.
            return sensorTimestamp != null && sensorTimestamp == imageProxy.timestamp
        }
    }

    class ImageBufferClosedException : RuntimeException("ImageBuffer has been closed.")
}
