/*
 * Adapts an ImageReader so each image it produces is taken off the reader callback and parked in a
 * buffer, where capture code later fetches the image matching a capture result. The buffer is a
 * BlockingImageBuffer wrapped in CloseWhenAllImagesAvailableImageBuffer. Pending-image counts go
 * both to the parent reader and to that wrapper, so the buffer's close waits for counted images.
 */
package com.elletia.library.mcamera.capture

import android.media.ImageReader
import android.os.Handler

import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.util.Logger

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.NotImplementedError

/**
 * A implementation of [SafeImageReader] and [ImageBuffer] that receive images on ImageReader
 * callbacks immediately, then stores images in the image buffer to await further processing.
 *
 */
internal class BufferedSafeImageReader(
    imageReader: ImageReader,
    handler: Handler
) : SafeImageReader(imageReader), ImageBuffer, ImageReaderProxy.OnImageAvailableListener {

    private val imageBuffer = CloseWhenAllImagesAvailableImageBuffer(
        BlockingImageBuffer()
    )

    init {
        // Registers through super because this class's own override refuses listeners, so reader
        // callbacks feed the buffer.
        super.setOnImageAvailableListener(this, handler)
    }

    override fun setOnImageAvailableListener(
        listener: ImageReaderProxy.OnImageAvailableListener,
        handler: Handler?
    ) {
        // Refusing outside listeners means nothing else can take images off the reader before they
        // reach the buffer.
        throw NotImplementedError("BufferedSafeImageReader do not support setOnImageAvailableListener().")
    }

    override fun onImageAvailable(imageReader: ImageReaderProxy) {
        Logger.d(TAG, "onImageAvailable() called")
        // When acquireNextImage returns null, nothing is buffered.
        imageReader.acquireNextImage()?.let {
            imageBuffer.update(it)
        }
    }

    override fun increasePendingImages(count: Int) {
        super.increasePendingImages(count)
        imageBuffer.increasePendingImages(count)
    }

    @Throws(IOException::class)
    override fun decreasePendingImages(count: Int) {
        super.decreasePendingImages(count)
        imageBuffer.decreasePendingImages(count)
    }

    /**
     * The reader closes first; the buffer closes at once only if no pending images remain,
     * otherwise when the count reaches zero.
     */
    override fun close() {
        super.close()
        imageBuffer.close()
    }

    override fun update(imageProxy: ImageProxy) {
        imageBuffer.update(imageProxy)
    }

    /**
     * Turns true as soon as close is requested, even while pending images are still awaited.
     */
    override fun isClosed() = imageBuffer.isClosed()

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
        private const val TAG = "BufferedSafeImageReader"
    }
}
