/*
 * Abstracts an image reader whose surface receives images, with a listener, optionally on a
 * handler, signalling when acquireNextImage has data.
 */
package com.elletia.library.mcamera.capture

import android.os.Handler
import android.view.Surface
import java.io.Closeable

interface ImageReaderProxy : Closeable {
    fun acquireNextImage(): ImageProxy?

    val surface: Surface

    val imageCount: Int

    fun setOnImageAvailableListener(listener: OnImageAvailableListener, handler: Handler?)

    interface OnImageAvailableListener {
        fun onImageAvailable(reader: ImageReaderProxy)
    }
}
