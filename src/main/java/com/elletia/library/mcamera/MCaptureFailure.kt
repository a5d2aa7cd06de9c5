/*
 * Wraps a camera2 CaptureFailure, exposing only its reason code.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.CaptureFailure

class MCaptureFailure(private val captureFailure: CaptureFailure) {
    val reason: Int
        get() = captureFailure.reason


}
