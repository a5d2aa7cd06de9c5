/*
 * Reuses the MCaptureResultImpl lookups while keeping the TotalCaptureResult reachable through its
 * property.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.TotalCaptureResult

class MTotalCaptureResultImpl(override val totalCaptureResult: TotalCaptureResult) : MCaptureResultImpl(
    totalCaptureResult
), MTotalCaptureResult
