/*
 * Drives the touch-focus commands against a recording session that keeps the captures and
 * repeating requests they submit, and can answer a trigger with scripted results. The template
 * chain wraps the device's root in the AF scan template, with the shared metering provider and a
 * 4000x3000 crop at zoom 1. The tests check both the keys on the submitted requests and the events
 * the scan callback reports, in order.
 */
package com.elletia.af

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Looper
import com.elletia.library.mcamera.FakeResult
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.RecordingSession
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.MeteringParameters
import com.elletia.library.mcamera.af.PointMeteringParameters
import com.elletia.library.mcamera.af.ZeroMeteringParameters
import com.elletia.library.mcamera.closeCamera
import com.elletia.library.mcamera.openCamera
import com.elletia.library.mcamera.util.UpdatableProvider
import com.elletia.library.mcamera.zoom.ZoomedCropRegion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AFScanCommandTest {

    private val device = openCamera()

    /**
     * The point is the centre on both axes, and orientation 90 maps (0.5, 0.5) to (0.5, 0.5). The
     * region's centre is then (2000, 1500), and 0.2 of 4000 by 3000 gives half sizes of 400 and
     * 300, hence Rect(1600, 1200, 2400, 1800) below.
     */
    private val metering = UpdatableProvider<MeteringParameters>(PointMeteringParameters(PointF(0.5f, 0.5f), PointF(0.5f, 0.5f), 90))

    private val baseTemplate = RequestTemplate.Builder(device)
        .add { AFScanRequestTemplate(it, device.cameraInfo, metering, ZoomedCropRegion(Rect(0, 0, 4000, 3000), 1f)) }
        .build()

    private val events = mutableListOf<String>()

    private val scanStateCallback = object : AFScanStateCallback {
        override fun onTouchAFScanStart(hideFocusView: Boolean) {
            events += "start"
        }

        override fun onTouchAFScanning(afResult: MCaptureResult) {}

        override fun onTouchAFScanCompleted(isSuccess: Boolean, afResult: MCaptureResult?, hideFocusView: Boolean) {
            events += "completed $isSuccess frame ${afResult?.frameNumber}"
        }

        override fun onTouchAFScanCancel() {
            events += "cancel"
        }
    }

    @After
    fun tearDown() = closeCamera(device)

    @Test
    fun tapToFocusWaitsForTheLockThatFollowsItsTrigger() {
        lateinit var session: RecordingSession
        // session is lateinit because the lambda, given the trigger request, reads the repeating
        // requests of the very session it is passed to.
        session = RecordingSession { trigger ->
            val idle = session.repeating.last()
            fun afState(request: Request, frame: Long, state: Int) =
                FakeResult(request, frame, mapOf(CaptureResult.CONTROL_AF_STATE to state)).deliver(session, request)
            // Still locked from an earlier scan: this frame comes before the trigger.
            afState(idle, 1, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
            afState(trigger, 2, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
            // Frame 1's lock comes before the trigger frame 2 and must not end the scan. Frame 3
            // is the first lock at or after the trigger, which is why the expected event reports
            // frame 3.
            afState(idle, 3, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
        }

        AFScanStartCommand(session, baseTemplate, scanStateCallback, false).run()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("start", "completed true frame 3"), events)
        val trigger = session.captures.single().captureRequestBuilder!!
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, trigger[CaptureRequest.CONTROL_AF_TRIGGER])
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, trigger[CaptureRequest.CONTROL_AF_MODE])
        assertEquals(Rect(1600, 1200, 2400, 1800), trigger[CaptureRequest.CONTROL_AF_REGIONS]!![0].rect)
    }

    @Test
    fun cancelSendsOneCancelTriggerAndResumesPreviewWithoutMetering() {
        val session = RecordingSession()
        // captures.single() below shows the lock adds no one-shot capture, so the only capture is
        // the cancel trigger.
        AFLockCommand(session, baseTemplate).run()

        AFScanCancelCommand(session, baseTemplate, metering, scanStateCallback).run()
        shadowOf(Looper.getMainLooper()).idle()

        // The cancel swaps the shared provider to ZeroMeteringParameters, which is why the cancel
        // request's AF region has weight 0.
        assertSame(ZeroMeteringParameters, metering.get())
        val cancel = session.captures.single().captureRequestBuilder!!
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, cancel[CaptureRequest.CONTROL_AF_TRIGGER])
        assertEquals(0, cancel[CaptureRequest.CONTROL_AF_REGIONS]!![0].meteringWeight)
        val preview = session.repeating.last().captureRequestBuilder!!
        // The resumed preview sets neither key, so no trigger repeats on every frame and the AUTO
        // mode used for the scan is not kept.
        assertNull(preview[CaptureRequest.CONTROL_AF_TRIGGER])
        assertNull(preview[CaptureRequest.CONTROL_AF_MODE])
        assertEquals(listOf("cancel"), events)
    }
}
