package com.elletia.library.mcamera

import android.graphics.SurfaceTexture
import android.view.Surface
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import standin.StandInCameraDevice
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MCameraDeviceTest {

    private val device = openCamera()

    @After
    fun tearDown() = closeCamera(device)

    @Test
    fun slowMotionSessionOfAVendorTypeIsConfigured() {
        val configured = LinkedBlockingQueue<MCameraCaptureSession>()
        val initialRequest = device.createCaptureRequest(MCameraDevice.Template.RECORD)!!.build()

        device.createConstrainedCaptureSession(32888, initialRequest, listOf(Surface(SurfaceTexture(0))),
            object : MCameraCaptureSession.StateCallback {
                override fun onConfigured(captureSession: MCameraCaptureSession) = configured.put(captureSession)

                override fun onConfigureFailed(captureSession: MCameraCaptureSession) {}
            })

        assertNotNull(configured.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun aSessionTheDeviceRefusesIsReportedAsFailed() {
        val failed = LinkedBlockingQueue<MCameraCaptureSession>()
        // The camera underneath stops taking calls (taken by another app, or failed) before this
        // device hears of it, so creating the session throws.
        val camera = Shadow.extract<StandInCameraDevice>(ReflectionHelpers.getField(device, "cameraDevice"))
        ReflectionHelpers.setField(camera, "closed", true)
        try {
            device.createCaptureSession(listOf(Surface(SurfaceTexture(0))), object : MCameraCaptureSession.StateCallback {
                override fun onConfigured(captureSession: MCameraCaptureSession) {}

                override fun onConfigureFailed(captureSession: MCameraCaptureSession) = failed.put(captureSession)
            })
            assertNotNull(failed.poll(5, TimeUnit.SECONDS))
        } finally {
            ReflectionHelpers.setField(camera, "closed", false)
        }
    }
}
