package com.elletia.library.mcamera.capture

import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.Surface

import com.elletia.library.util.Logger

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A Decorator of [ImageReaderProxy].
 *
 * Only decrease the image count when [ImageDecorator.close] method on [ImageDecorator] was called.
 * If all images were closed, close source [imageReader] asynchronously.
 * If there is no image can be obtained, do not close source [imageReader] immediately until all
 * images were closed.
 *
 * @param imageReader - the source image reader that will be decorated.
 */
class CloseWhenAllImagesCloseImageReader(
    private val imageReader: ImageReader
) : ImageReaderProxy {

    private var closePending = false
    private var closed = false
    /**
     * Number of wrapped images handed out and not yet closed.
     */
    private var openImages = 0
    private val lock = Any()
    /**
     * Starts at the reader's maxImages and tracks the slots still free; it is only logged.
     */
    private var remainingImages = imageReader.maxImages

    /**
     * Counts images still held by callers, not images queued in the reader.
     */
    override val imageCount: Int get() {
        return openImages
    }

    override val surface: Surface get() {
        return imageReader.surface
    }

    override fun acquireNextImage(): ImageProxy? {
        var current: ImageProxy? = null
        synchronized(lock) {
            var image: Image? = null
            // After close is requested no new image is handed out, so openImages can only fall.
            if (!closePending && !closed) {
                try {
                    // ImageReader throws IllegalStateException when maxImages images are already
                    // acquired; that case is returned as null.
                    image = imageReader.acquireNextImage()
                } catch (e: IllegalStateException) {
                }
                if (image != null) {
                    openImages++
                    remainingImages--
                    Logger.d(TAG, "Increase image count: $openImages")
                    Logger.d(TAG, "Remaining images: $remainingImages")
                    // The wrapper makes closing the image lower openImages exactly once.
                    current = ImageDecorator(image)
                }
            }
        }
        return current
    }

    override fun setOnImageAvailableListener(
        listener: ImageReaderProxy.OnImageAvailableListener,
        handler: Handler?
    ) {
        // The platform callback is forwarded with this wrapper as the reader, so listeners acquire
        // images through the counting path.
        imageReader.setOnImageAvailableListener(
            ForwardingOnImageAvailableListener(
                listener
            ), handler
        )
    }

    override fun close() {
        synchronized(lock) {
            if (closed || closePending) return
            closePending = true
            // While images are still open, closing the reader is left to decreaseImageCount.
            if (openImages == 0) {
                closed = true
                imageReader.close()
                Logger.d(TAG, "Close image reader immediately with: imageCount = $openImages")
            }
        }
    }

    /**
     * Called when an [ImageDecorator] is closed.
     */
    private fun decreaseImageCount() {
        synchronized(lock) {
            openImages--
            remainingImages++
            Logger.d(TAG, "Decrease image count: $openImages")
            Logger.d(TAG, "Remaining images: $remainingImages")
            // When the last open image is closed after a close request, the reader is closed.
            if (closePending && !closed && openImages == 0) {
                closed = true
                imageReader.close()
                Logger.w(TAG, "Close image reader when all image closed.")
            }
        }
    }

    private inner class ForwardingOnImageAvailableListener(
        private val listener: ImageReaderProxy.OnImageAvailableListener
    ) : ImageReader.OnImageAvailableListener {

        override fun onImageAvailable(reader: ImageReader) {
            listener.onImageAvailable(this@CloseWhenAllImagesCloseImageReader)
        }
    }


    /**
     * A Decorator of [ImageProxy].
     *
     * Override [ImageProxy.close] method and call [decreaseImageCount] after closing the image,
     * to prevent from decreasing image count more than once.
     */
    private inner class ImageDecorator(image: Image) : ForwardingImageProxy(image) {

        /**
         * Only get the value in the first time by calling [AtomicBoolean.getAndSet].
         */
        private val closed: AtomicBoolean = AtomicBoolean(false)

        override fun close() {
            // getAndSet lets only the first close through, so a double close lowers the count
            // once.
            val old = closed.getAndSet(true)
            if (!old) {
                // The image is closed before the count drops, so the reader is never closed while
                // this image is still open.
                super.close()
                decreaseImageCount()
            }
        }
    }

    companion object {

        private const val TAG = "CloseWhenAllImagesCloseImageReader"
    }

}
