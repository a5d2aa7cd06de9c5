/*
 * Wraps another ImageBuffer and holds back its close until a counter of expected images drops to
 * zero. Callers raise the counter before images are requested and lower it as they arrive. close
 * either closes the inner buffer at once when nothing is pending, or only marks a pending close
 * that the next decrease to zero carries out. Image traffic passes straight through.
 */
package com.elletia.library.mcamera.capture

import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.util.Logger

import java.util.concurrent.TimeUnit

/**
 * An implementation of [ImageBuffer] that will be closed asynchronously when all pending images are
 * available.
 */
internal class CloseWhenAllImagesAvailableImageBuffer(
    private val imageBuffer: ImageBuffer
) : ImageBuffer {

    /**
     * closePending marks a requested close and closed marks one that reached the inner buffer;
     * both change with pendingImages under lock.
     */
    private var closePending = false
    private var closed = false
    private var pendingImages = 0
    private val lock = Any()

    fun increasePendingImages(count: Int) {
        synchronized(lock) {
            // Once close is requested the count can no longer rise, so it can only fall toward
            // zero and trigger the held-back close.
            if (closed || closePending) return
            pendingImages += count
            Logger.d(TAG, "Increase pending images: pendingImages = $pendingImages")
        }
    }

    fun decreasePendingImages(count: Int) {
        synchronized(lock) {
            pendingImages -= count
            Logger.d(TAG, "Decrease pending images: pendingImages = $pendingImages")
            // Closes only on an exact hit of zero: with two pending and close requested, decreases
            // of 1 then 1 close it on the second call.
            if (closePending && !closed && pendingImages == 0) {
                imageBuffer.close()
                Logger.w(TAG, "ImageBuffer has been closed when all pending images available: $pendingImages")
            }
        }
    }

    override fun update(imageProxy: ImageProxy) {
        Logger.d(TAG, "Update image: ${imageProxy.timestamp}")
        imageBuffer.update(imageProxy)
    }

    /**
     * Close the image buffer after all pending images are available.
     */
    override fun close() {
        synchronized(lock) {
            if (closed || closePending) return
            closePending = true
            if (pendingImages == 0) {
                closed = true
                imageBuffer.close()
                Logger.d(TAG, "ImageBuffer has been closed immediately: $pendingImages")
            }
        }
    }

    override fun isClosed(): Boolean {
        // True from the moment close is requested, before the inner buffer is actually closed.
        return closePending || closed
    }

    @Throws(InterruptedException::class)
    override fun getImage(
        captureResult: MCaptureResult,
        comparator: ImageBuffer.Comparator
    ): ImageProxy {
        return imageBuffer.getImage(captureResult, comparator)
    }

    @Throws(InterruptedException::class)
    override fun getImage(
        captureResult: MCaptureResult,
        timeout: Long,
        timeUnit: TimeUnit,
        comparator: ImageBuffer.Comparator
    ): ImageProxy? {
        return imageBuffer.getImage(captureResult, timeout, timeUnit, comparator)
    }

    override fun abandonTimeoutImage(timestamp: Long) {
        return imageBuffer.abandonTimeoutImage(timestamp)
    }

    companion object {
        private const val TAG = "CloseWhenAllImagesAvailableImageBuffer"
    }
}
