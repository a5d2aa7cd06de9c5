package com.elletia.library.mcamera.af

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.mcamera.util.Updatable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Follows the results of an AF trigger. It is done at the first result, from the frame that
 * carried AF_TRIGGER_START on, whose AF state is locked (focused or not); results before that
 * frame still show an earlier scan. A total result without an AF state also ends it.
 */
class AFTriggerResult(private val stateCallback: StateCallback? = null) : Updatable<MCaptureResult> {

    interface StateCallback {
        fun onAFTriggerStateUpdate(isScanning: Boolean, afResult: MCaptureResult)
    }

    private val doneResult = SettableFuture<MCaptureResult>()

    private var triggerFrameNumber = Long.MAX_VALUE

    override fun update(result: MCaptureResult) {
        if (doneResult.isDone) return
        if (result.request.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            triggerFrameNumber = minOf(triggerFrameNumber, result.frameNumber)
        }
        val afState = result.get(CaptureResult.CONTROL_AF_STATE)
        stateCallback?.onAFTriggerStateUpdate(
            afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN,
            result
        )
        val isLocked = when (afState) {
            null -> result is MTotalCaptureResult
            CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> true
            else -> false
        }
        if (isLocked && result.frameNumber >= triggerFrameNumber) {
            doneResult.set(result)
        }
    }

    /** The result that ended the scan, or null when none came within the timeout. */
    fun waitDone(timeout: Long, unit: TimeUnit): MCaptureResult? =
        try {
            doneResult.get(timeout, unit)
        } catch (e: TimeoutException) {
            null
        }

    fun isSuccess(result: MCaptureResult) =
        result.get(CaptureResult.CONTROL_AF_STATE) == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
}
