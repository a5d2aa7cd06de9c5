package com.elletia.library.mcamera.ae

import android.hardware.camera2.CaptureResult
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.mcamera.util.Updatable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Waits for the front camera's AE under the screen flash, where no precapture trigger is sent: it
 * is done at the first result whose AE state is converged, asks for flash or is locked. A total
 * result without an AE state also ends it. Every result until then goes to [stateCallback].
 */
class FrontAETriggerResult(private val stateCallback: StateCallback) : Updatable<MCaptureResult> {

    interface StateCallback {
        fun onAETriggerStateUpdate(frontAETriggerResult: FrontAETriggerResult, isDone: Boolean, result: MCaptureResult)
    }

    private val doneResult = SettableFuture<MCaptureResult>()

    override fun update(result: MCaptureResult) {
        if (doneResult.isDone) return
        val isDone = when (result.get(CaptureResult.CONTROL_AE_STATE)) {
            null -> result is MTotalCaptureResult
            CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED,
            CaptureResult.CONTROL_AE_STATE_LOCKED -> true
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
