/*
 * Adapts an android.media.Image to ImageProxy by forwarding every member to the wrapped image,
 * with JPEG access delegated to extension functions on Image.
 */
package com.elletia.library.mcamera.capture

import android.media.Image
import com.elletia.library.mcamera.extension.getJpegByteArray
import com.elletia.library.mcamera.extension.jpegByteArray
import com.elletia.library.mcamera.extension.jpegByteBuffer
import java.nio.ByteBuffer

abstract class ForwardingImageProxy(private val image: Image) : ImageProxy {

    /**
     * Closing releases the underlying Image, so the getters must not be used afterwards.
     */
    override fun close() {
        image.close()
    }

    override val height: Int
        get() = image.height
    override val timestamp: Long
        get() = image.timestamp
    override val width: Int
        get() = image.width
    override val jpegByteBuffer: ByteBuffer
        get() = image.jpegByteBuffer
    override val jpegByteArray: ByteArray
        get() = image.jpegByteArray

    override fun getJpegByteArray(byteArray: ByteArray): Int {
        return image.getJpegByteArray(byteArray)
    }
}
