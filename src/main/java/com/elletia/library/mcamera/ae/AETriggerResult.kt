package com.elletia.library.mcamera.ae

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.mcamera.util.Updatable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Follows the results of an AE precapture trigger. It is done once exposure is locked, or once
 * AE has converged (or asks for flash) on a frame after the one carrying the trigger. A total
 * result without an AE state also ends it. Every result until then goes to [stateCallback].
 */
class AETriggerResult(private val stateCallback: StateCallback) : Updatable<MCaptureResult> {

    interface StateCallback {
        fun onAETriggerStateUpdate(aeTriggerResult: AETriggerResult, isDone: Boolean, result: MCaptureResult)
    }

    private val doneResult = SettableFuture<MCaptureResult>()

    private var triggerFrameNumber = Long.MAX_VALUE

    override fun update(result: MCaptureResult) {
        if (doneResult.isDone) return
        if (result.request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER) == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
            triggerFrameNumber = minOf(triggerFrameNumber, result.frameNumber)
        }
        val isDone = when (result.get(CaptureResult.CONTROL_AE_STATE)) {
            null -> result is MTotalCaptureResult
            CaptureResult.CONTROL_AE_STATE_LOCKED -> true
            CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ->
                result.frameNumber > triggerFrameNumber
            else -> false
        }
        stateCallback.onAETriggerStateUpdate(this, isDone, result)
        if (isDone) doneResult.set(result)
    }

    /** The result that ended the wait, or null when none came within the timeout. */
    fun waitDone(timeout: Long, unit: TimeUnit): MCaptureResult? =
        try {
            doneResult.get(timeout, unit)
        } catch (e: TimeoutException) {
            null
        }
}
