/*
 * Wraps an ImageReader and passes listener registration, its surface and close straight through;
 * the surface getter reads imageReader.surface on each access rather than caching it.
 */
package com.elletia.library.mcamera.capture

import android.media.ImageReader
import android.os.Handler
import android.view.Surface

class YuvImageReader(private val imageReader: ImageReader) {

    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener, handler: Handler) {
        imageReader.setOnImageAvailableListener(listener, handler)
    }

    val surface: Surface get() {
        return imageReader.surface
    }

    fun close() {
        imageReader.close()
    }
}
