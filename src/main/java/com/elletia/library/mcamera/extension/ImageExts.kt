/*
 * Reads bytes from the first plane of an Image as JPEG data, either into a new array or into an
 * array the caller supplies.
 */
package com.elletia.library.mcamera.extension

import android.media.Image
import java.nio.ByteBuffer

internal val Image.jpegByteBuffer: ByteBuffer
    get() {
        val plane = planes[0]
        return plane.buffer
    }

internal val Image.jpegByteArray: ByteArray
    get() {
        val jpegBuffer = jpegByteBuffer
        val bytes = ByteArray(jpegBuffer.remaining())
        jpegBuffer.get(bytes)
        return bytes
    }

/**
 * Get jpeg byte array, and returns its actual size.
 */
internal fun Image.getJpegByteArray(byteArray: ByteArray): Int {
    val jpegBuffer = jpegByteBuffer
    val size = jpegBuffer.remaining()
    // With 5000 bytes remaining, a 4096-byte array throws. An 8192-byte array gets the 5000 bytes
    // at its start, its remaining bytes are left untouched, and 5000 is returned.
    if (byteArray.size < size) {
        throw RuntimeException(
            "Failed to get jpeg byte array. " +
                    "expect size($size) actual size(${byteArray.size})"
        )
    } else {
        jpegBuffer.get(byteArray, 0, size)
        return size
    }
}
