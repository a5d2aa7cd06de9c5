/*
 * Wraps an ImageReader in two nested reader layers and forwards every ImageReaderProxy member,
 * plus pending-image counting, to the outer layer.
 */
package com.elletia.library.mcamera.capture

import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import java.io.IOException

open class SafeImageReader(imageReader: ImageReader) : ImageReaderProxy {

    /**
     * Acquisition, listener setup and close all go through this outer layer, so both wrappers see
     * them.
     */
    private val safeImageReader = CloseWhenAllImagesAvailableImageReader(CloseWhenAllImagesCloseImageReader(imageReader))

    open fun increasePendingImages(count: Int) = safeImageReader.increasePendingImages(count)

    /**
     * Declares IOException so Java callers must handle it.
     */
    @Throws(IOException::class)
    open fun decreasePendingImages(count: Int) = safeImageReader.decreasePendingImages(count)

    fun getCounting() = safeImageReader.getCounting()

    /**
     * Same value as getCounting(); JvmName makes Java see the getter as counting().
     */
    val counting: Int @JvmName("counting") get() = getCounting()

    override val imageCount: Int get() = safeImageReader.imageCount

    override val surface: Surface get() = safeImageReader.surface

    override fun acquireNextImage(): ImageProxy? = safeImageReader.acquireNextImage()

    override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, handler: Handler?) =
            safeImageReader.setOnImageAvailableListener(listener, handler)

    override fun close() {
        safeImageReader.close()
    }
}
