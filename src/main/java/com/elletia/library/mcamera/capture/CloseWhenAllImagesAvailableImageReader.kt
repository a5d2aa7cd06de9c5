package com.elletia.library.mcamera.capture

import android.os.Handler
import android.view.Surface

import com.elletia.library.util.Logger

import java.io.IOException

/**
 * A Decorator of [ImageReaderProxy].
 *
 * Close the source [imageReaderProxy] when all handled images are available.
 *
 * @param imageReaderProxy - the source class that will be decorated.
 */
class CloseWhenAllImagesAvailableImageReader(
    private val imageReaderProxy: ImageReaderProxy
) : ImageReaderProxy {

    /**
     * closePending means close was requested; closed means the source reader has actually been
     * closed.
     */
    private var closePending = false
    private var closed = false
    private var pendingImages = 0
    private val lock = Any()

    /**
     * Read without the lock, so the value may be stale.
     */
    fun getCounting():Int{
        return pendingImages
    }
    /**
     * Increase the counting of pending images.
     */
    fun increasePendingImages(count: Int) {
        synchronized(lock) {
            // Once close is requested the count can only fall, so the deferred close is reached.
            if (closed || closePending) return
            pendingImages += count
            Logger.d(TAG, "Increase pending images: pendingImages = $pendingImages")
        }
    }

    /**
     * Decrease counting of pending images.
     */
    @Throws(IOException::class)
    fun decreasePendingImages(count: Int) {
        synchronized(lock) {
            // For example, increase(2), close(), decrease(1), decrease(1) closes the source on the
            // second decrease.
            pendingImages -= count
            Logger.d(TAG, "Decrease pending images: pendingImages = $pendingImages")
            if (closePending && !closed && pendingImages == 0) {
                // Set before closing so that a later close() or decrease never closes the source a
                // second time.
                closed = true
                imageReaderProxy.close()
                Logger.w(TAG, "ImageReader has been closed when all pending images available: pendingImages = $pendingImages")
            }
        }
    }

    override val imageCount: Int get() {
        return imageReaderProxy.imageCount
    }

    override val surface: Surface get() {
        return imageReaderProxy.surface
    }

    override fun acquireNextImage(): ImageProxy? {
        return imageReaderProxy.acquireNextImage()
    }

    /**
     * The listener is wrapped before it is registered with the source reader.
     */
    override fun setOnImageAvailableListener(
        listener: ImageReaderProxy.OnImageAvailableListener,
        handler: Handler?
    ) {
        imageReaderProxy.setOnImageAvailableListener(
            OnImageAvailableCountDownListener(listener),
            handler
        )
    }

    /**
     * Close method is decorated.
     *
     * When call close() method, if there is no image need to be handled, the ImageReader will be
     * closed immediately, but if not, close method will wait until all pending images receive call
     * available.
     */
    override fun close() {
        synchronized(lock) {
            // Repeated calls do nothing. With images still pending, the source is closed later in
            // decreasePendingImages.
            if (closed || closePending) return
            closePending = true
            if (pendingImages == 0) {
                closed = true
                imageReaderProxy.close()
                Logger.d(TAG, "ImageReader has been closed immediately: pendingImages = $pendingImages")
            }
        }
    }

    private inner class OnImageAvailableCountDownListener(
        private val onImageAvailableListener: ImageReaderProxy.OnImageAvailableListener
    ) : ImageReaderProxy.OnImageAvailableListener {

        /**
         * Forwards the same reader it received and leaves the pending count unchanged.
         */
        override fun onImageAvailable(imageReader: ImageReaderProxy) {
            onImageAvailableListener.onImageAvailable(imageReader)
        }
    }

    companion object {
        private const val TAG = "CloseWhenAllImagesAvailableImageReader"
    }
}
