/*
 * Consumes capture results; both counts default to zero unless overridden.
 */
package com.elletia.library.mcamera.capture

import com.elletia.library.mcamera.MCaptureResult

interface ImageReceiver {
    fun receive(captureResult: MCaptureResult)

    fun getImageCount(): Int {
        return 0
    }

    fun getTimeoutImageCount(): Int {
        return 0
    }
}
