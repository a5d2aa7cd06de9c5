/*
 * Abstracts a closeable captured image: size, timestamp, and JPEG data as a buffer or byte array.
 */
package com.elletia.library.mcamera.capture

import java.io.Closeable
import java.nio.ByteBuffer

interface ImageProxy : Closeable {
    val width: Int
    val height: Int
    val timestamp: Long
    val jpegByteBuffer: ByteBuffer

    val jpegByteArray: ByteArray

    fun getJpegByteArray(byteArray: ByteArray): Int
}
