/*
 * Classifies each completed frame's lux index as bright or dark and reports changes to an
 * Updatable. It combines a dead band with a time debounce. The first decisive frame is reported at
 * once. After that, a new state is reported only once it has stayed the pending candidate for more
 * than 200 ms of uptime.
 */
package com.elletia.library.mcamera.preview

import android.os.SystemClock
import android.view.Surface

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.util.Updatable

/**
 * 亮度检测
 */
class LightStateDetector(private val callback: Updatable<LightState>) : MCameraCaptureSession.CaptureCallback {
    /**
     * Last reported state; null until the first frame outside the 310–340 band.
     */
    private var currentLightState: LightState? = null
    /**
     * Candidate state waiting out the 200 ms hold; UNKNOWN means none.
     */
    private var bufferFrameLightState = LightState.UNKNOWN
    /**
     * Uptime in ms when the candidate was recorded, or when a frame matching the reported state
     * last reset it.
     */
    private var bufferFrameTime: Long = 0
    override fun onCaptureBufferLost(session: MCameraCaptureSession, request: MCaptureRequest, target: Surface, frameNumber: Long) {
        super.onCaptureBufferLost(session, request, target, frameNumber)
    }

    override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
        super.onCaptureFailed(session, request, failure)
    }

    override fun onCaptureProgressed(session: MCameraCaptureSession, request: MCaptureRequest, partialResult: MCaptureResult) {
        super.onCaptureProgressed(session, request, partialResult)
    }

    override fun onCaptureSequenceAborted(session: MCameraCaptureSession, sequenceId: Int) {
        super.onCaptureSequenceAborted(session, sequenceId)
    }

    override fun onCaptureSequenceCompleted(session: MCameraCaptureSession, sequenceId: Int, frameNumber: Long) {
        super.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
    }

    override fun onCaptureStarted(session: MCameraCaptureSession, request: MCaptureRequest, timestamp: Long, frameNumber: Long) {
        super.onCaptureStarted(session, request, timestamp, frameNumber)
    }

    override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
        // Frames without a lux index are skipped and leave all state untouched.
        val luxIndex = result[MCaptureResult.AEC_SAT_LUXINDEX] ?: return
        // A lower index means brighter: 300 gives BRIGHT, 350 gives DARK, and 310 through 340
        // inclusive fall in the dead band.
        val state = when {
            luxIndex < 310 -> {
                LightState.BRIGHT
            }
            luxIndex > 340 -> {
                LightState.DARK
            }
            else -> {
                LightState.UNKNOWN
            }
        }
        // Dead-band frames return early, so they neither confirm nor reset a pending candidate.
        if (state == LightState.UNKNOWN) {
            return
        }
        val currentTime = SystemClock.uptimeMillis()
        if (currentLightState == null) {
            currentLightState = state
            bufferFrameLightState = state
            callback.update(state)
            bufferFrameTime = currentTime

            return
        }
        val localLightState = currentLightState
        if (state == localLightState) {
            //当前亮度与目标亮度相等
            bufferFrameLightState = LightState.UNKNOWN
            bufferFrameTime = currentTime

        } else if (state == bufferFrameLightState) {
            // 当前亮度与记录到的亮度相等
            if (currentTime - bufferFrameTime > 200) {
                // 保持超过200ms，更新亮度
                currentLightState = bufferFrameLightState
                // Example: with BRIGHT reported, a DARK frame at 1000 ms becomes the candidate.
                // DARK at 1150 keeps waiting, and DARK at 1250 (250 > 200) is reported. A BRIGHT
                // frame in between would clear the candidate and restart the wait.
                callback.update(bufferFrameLightState)
                bufferFrameTime = currentTime

            }
        } else {
            // 记录此亮度
            bufferFrameLightState = state
            bufferFrameTime = currentTime
        }
    }
}
