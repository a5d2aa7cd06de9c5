/*
 * Checks how a chain of request templates builds one capture request: the Builder stacks levels,
 * each wrapping the one before, and an outer template can wrap the built chain again. Each test
 * opens its own camera device and closes it in tearDown. The tests cover settings, targets and
 * callbacks merged across levels, AF lock state that every level of a chain sees, and the crop
 * region a zoom ratio produces.
 */
package com.elletia.library.mcamera

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CaptureRequest
import android.util.Range
import android.view.Surface
import com.elletia.af.AFLockCommand
import com.elletia.af.AFUnlockCommand
import com.elletia.library.mcamera.preview.FrameRateTemplate
import com.elletia.library.mcamera.request.MirrorRequestTemplate
import com.elletia.library.mcamera.util.NullableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.zoom.ZoomCommand
import com.elletia.library.mcamera.zoom.ZoomRequestTemplate
import com.elletia.library.mcamera.zoom.ZoomedCropRegion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestTemplateTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a device of its own, which
     * tearDown closes.
     */
    private val device = openCamera()

    @After
    fun tearDown() = closeCamera(device)

    /** A mode's base template: continuous focus, which the global AF lock must override. */
    private class BaseTemplate(requestTemplate: RequestTemplate) : RequestTemplate(requestTemplate) {
        override fun onConfigTemplate(builder: Request.Builder) {
            super.onConfigTemplate(builder)
            // This is set after super, so the base template overrides whatever the levels below it
            // put under this key.
            builder[CaptureRequest.CONTROL_AF_MODE] = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        }
    }

    @Test
    fun everyLevelOfTheChainConfiguresTheRequest() {
        val previewSurface = Surface(SurfaceTexture(0))
        val readerSurface = Surface(SurfaceTexture(1))
        val events = mutableListOf<String>()
        fun callback(name: String) = object : MCameraCaptureSession.CaptureCallback {
            override fun onCaptureSequenceCompleted(session: MCameraCaptureSession, sequenceId: Int, frameNumber: Long) {
                events += name
            }
        }
        // Each lambda gets the template built so far as it and wraps it, so the levels run in
        // order: mirror, then frame rate 7–15, then base.
        val base = RequestTemplate.Builder(device)
            .add { MirrorRequestTemplate(it, Provider.instanceOf(true)) }
            .add { FrameRateTemplate(it, Provider.instanceOf(Range(7, 15))) }
            .add { BaseTemplate(it).apply { addTarget(previewSurface); addCaptureCallback(callback("base")) } }
            .build()
        // An outer template sets the same key again: the level added last wins.
        val capture = FrameRateTemplate(base, Provider.instanceOf(Range(30, 30))).apply {
            addTarget(readerSurface)
            addCaptureCallback(callback("capture"))
        }

        // The capture level's 30–30 frame rate replaces the 7–15 set lower in the chain.
        val request = capture.create(MCameraDevice.Template.STILL_CAPTURE).build()
        val builder = request.captureRequestBuilder!!
        assertEquals(1, builder[MCaptureRequest.MEITU_IMAGE_MIRROR])
        assertEquals(Range(30, 30), builder[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE])
        // Targets add up across levels: the chain keeps the preview surface, and the outer level
        // adds the reader surface.
        assertEquals(setOf(previewSurface, readerSurface), builder.build().captureRequest.targets.toSet())
        request.captureCallback.onCaptureSequenceCompleted(RecordingSession(), 1, 1)
        // The merged callback calls the inner level's callback before the outer one's.
        assertEquals(listOf("base", "capture"), events)

        // A reprocess chain has nothing to start from until its provider holds a result.
        val reprocess = RequestTemplate.Builder(device, object : NullableProvider<MTotalCaptureResult?> {
            override fun get(): MTotalCaptureResult? = null
        }).add { BaseTemplate(it) }.build()
        // With no result to start from, create() gives a request with a null builder and does not
        // fail.
        assertNull(reprocess.create(MCameraDevice.Template.STILL_CAPTURE).build().captureRequestBuilder)
    }

    @Test
    fun globalParametersOverrideTemplatesAlongTheWholeChain() {
        val base = RequestTemplate.Builder(device).add { BaseTemplate(it) }.build()
        val preview = ZoomRequestTemplate(base, ZoomedCropRegion(Rect(0, 0, 4000, 3000), 1f))
        val session = RecordingSession()

        AFLockCommand(session, base).run()
        // The lock overrides the base template's CONTINUOUS_PICTURE in the repeating request it
        // sends.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, session.repeating.last().captureRequestBuilder!![CaptureRequest.CONTROL_AF_MODE])
        // A zoom template built on the locked base sees AUTO as well, so the lock holds for every
        // level above it.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, preview.create(MCameraDevice.Template.PREVIEW)[CaptureRequest.CONTROL_AF_MODE])

        // Unlocking through the outer preview template also clears the lock for base, as the next
        // assertion shows.
        AFUnlockCommand(session, preview).run()
        assertEquals(
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            session.repeating.last().captureRequestBuilder!![CaptureRequest.CONTROL_AF_MODE]
        )
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, base.create(MCameraDevice.Template.PREVIEW)[CaptureRequest.CONTROL_AF_MODE])
    }

    @Test
    fun zoomCropsTheActiveArrayAroundItsCentre() {
        val cropRegion = ZoomedCropRegion(device.cameraInfo)
        val session = RecordingSession()
        val zoom = ZoomCommand(session, ZoomRequestTemplate(RequestTemplate.Builder(device).build(), cropRegion))

        // A wide pinch asks for more than the default 8x digital zoom allows.
        cropRegion.update(MCameraUtils.getZoomRatio(4f, 2f, 1f, device.cameraInfo.cameraCharacteristics))
        zoom.run()
        // The ratio is capped at 8x: 4000 / 8 = 500 wide and 3000 / 8 = 375 high, centred at
        // (2000, 1500), gives 1750..2250 and 1312.5..1687.5, rounded to 1313..1687.
        assertEquals(Rect(1750, 1313, 2250, 1687), session.repeating.last().captureRequestBuilder!![CaptureRequest.SCALER_CROP_REGION])

        cropRegion.update(2f)
        zoom.run()
        // At 2x the crop is 2000 x 1500 around the same centre: 1000..3000 and 750..2250.
        assertEquals(Rect(1000, 750, 3000, 2250), session.repeating.last().captureRequestBuilder!![CaptureRequest.SCALER_CROP_REGION])
    }
}
