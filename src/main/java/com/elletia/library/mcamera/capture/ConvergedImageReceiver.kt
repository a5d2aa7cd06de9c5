/*
 * Base receiver whose receive handlers for capture results and bitmaps do nothing; subclasses
 * override them and report through the listener set by setImageReceiveListener.
 */
package com.elletia.library.mcamera.capture

import android.graphics.Bitmap

import com.elletia.library.mcamera.MCaptureResult

open class ConvergedImageReceiver : ImageReceiver {

    /**
     * The image receive listener.
     */
    protected var onImageReceiveListener: ImageReceiveListener? = null
        private set

    fun setImageReceiveListener(listener: ImageReceiveListener) {
        this.onImageReceiveListener = listener
    }

    override fun receive(captureResult: MCaptureResult) {
    }

    open fun receive(bitmap: Bitmap) {
    }
}
