package com.elletia.library.mcamera

import android.graphics.SurfaceTexture
import android.view.Surface
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
}
