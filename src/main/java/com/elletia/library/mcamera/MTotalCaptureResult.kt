/*
 * A result view that also exposes the underlying platform TotalCaptureResult.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.TotalCaptureResult

interface MTotalCaptureResult  : MCaptureResult {
    val totalCaptureResult: TotalCaptureResult
}
