/*
 * Turns per-frame colour-temperature values into a debounced LOW/HIGH state. Values below 3000
 * count as LOW and values above 4000 count as HIGH; values in between and frames without a value
 * are skipped. A differing state is held as a candidate with a timestamp and is reported only
 * after it persists past 600 ms. The first classified frame is reported at once.
 */
package com.elletia.library.mcamera.preview

import android.os.SystemClock
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.Updatable

class CCTStateDetector(private val callback: Updatable<CCTState>) : MCameraCaptureSession.CaptureCallback {
    /**
     * While disabled, frames are dropped entirely and the held state is kept.
     */
    private var isEnabled = true
    private var bufferFrameCCTState = CCTState.UNKNOWN // default state
    private var bufferFrameTime: Long = 0
    private var currentCCTState: CCTState? = null

    fun setEnabled(isEnabled: Boolean) {
        this.isEnabled = isEnabled
    }

    override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
        super.onCaptureCompleted(session, request, result)
        if (!isEnabled) {
            return
        }

        val cctValue = result.get(MCaptureResult.QCAMERA_CCT_CONTROL)
        val cctState = when {
            cctValue == null -> return
            cctValue < 3000 -> CCTState.LOW
            cctValue > 4000 -> CCTState.HIGH
            else -> CCTState.UNKNOWN
        }

        // Band frames return before any timing, so they neither confirm nor cancel a pending
        // candidate.
        if (cctState === CCTState.UNKNOWN) {
            return
        }

        val currentTime = SystemClock.uptimeMillis()
        val currentCCTState = currentCCTState

        when {
            currentCCTState == null -> {
                bufferFrameCCTState = cctState
                this.currentCCTState = cctState
                callback.update(cctState)
                bufferFrameTime = currentTime
            }
            // Seeing the committed state again cancels any pending candidate.
            cctState === currentCCTState -> {
                bufferFrameCCTState = CCTState.UNKNOWN
                bufferFrameTime = currentTime
            }
            // For example, with LOW committed, HIGH at t=1000 sets the candidate. HIGH at t=1500
            // does nothing, and HIGH at t=1650 switches (650 > 600).
            cctState === this.bufferFrameCCTState -> {
                // switch only once the new state has lasted longer than 600 ms
                if (currentTime - bufferFrameTime > 600) {
                    this.currentCCTState = bufferFrameCCTState
                    callback.update(bufferFrameCCTState)
                    bufferFrameTime = currentTime
                }
            }
            else -> {
                bufferFrameCCTState = cctState
                bufferFrameTime = currentTime
            }
        }
    }
}
