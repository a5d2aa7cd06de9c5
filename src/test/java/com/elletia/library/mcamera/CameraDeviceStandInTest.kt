package com.elletia.library.mcamera

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CaptureResult
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import com.elletia.af.AFScanStartCommand
import com.elletia.af.AFScanStateCallback
import com.elletia.library.mcamera.capture.BufferedSafeImageReader
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.mcamera.preview.PreviewStartCommand
import com.elletia.library.mcamera.util.Provider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The camera runs on the device stand-in: preview frames, tap-to-focus, a still capture, closing. */
@RunWith(RobolectricTestRunner::class)
class CameraDeviceStandInTest {

    private val device = openCamera()

    private val imageThread = HandlerThread("images").apply { start() }

    private val previewTexture = SurfaceTexture(1)

    private val previewSurface = Surface(previewTexture)

    private val jpegReader = BufferedSafeImageReader(ImageReader.newInstance(640, 480, ImageFormat.JPEG, 2), Handler(imageThread.looper))

    private val previewTemplate = RequestTemplate.Builder(device).build().apply { addTarget(previewSurface) }

    private val session = configure(listOf(previewSurface, jpegReader.surface))

    @After
    fun tearDown() {
        closeCamera(device)
        imageThread.quit()
        previewSurface.release()
    }

    private fun configure(outputs: List<Surface>): MCameraCaptureSession {
        val configured = LinkedBlockingQueue<MCameraCaptureSession>()
        device.createCaptureSession(outputs, object : MCameraCaptureSession.StateCallback {
            override fun onConfigured(captureSession: MCameraCaptureSession) = configured.put(captureSession)

            override fun onConfigureFailed(captureSession: MCameraCaptureSession) {}
        })
        return configured.poll(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun previewDeliversResultsAndFramesUntilTheCameraCloses() {
        val frames = LinkedBlockingQueue<Long>()
        val frameAvailable = LinkedBlockingQueue<SurfaceTexture>()
        previewTexture.setOnFrameAvailableListener({ frameAvailable.put(it) }, Handler(imageThread.looper))
        previewTemplate.addCaptureCallback(object : MCameraCaptureSession.CaptureCallback {
            override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
                assertNotNull(result[CaptureResult.SENSOR_TIMESTAMP])
                frames.put(result.frameNumber)
            }
        })

        PreviewStartCommand(session, previewTemplate, MCameraDevice.Template.PREVIEW).run()

        val numbers = List(3) { frames.poll(2, TimeUnit.SECONDS)!! }
        assertEquals(numbers.sorted().distinct(), numbers)
        assertEquals(previewTexture, frameAvailable.poll(2, TimeUnit.SECONDS))

        closeCamera(device)
        assertTrue(device.isClosed)
    }

    @Test
    fun tapToFocusLocksFocus() {
        PreviewStartCommand(session, previewTemplate, MCameraDevice.Template.PREVIEW).run()
        val completed = CopyOnWriteArrayList<Boolean>()

        AFScanStartCommand(session, previewTemplate, object : AFScanStateCallback {
            override fun onTouchAFScanStart(hideFocusView: Boolean) {}

            override fun onTouchAFScanning(afResult: MCaptureResult) {}

            override fun onTouchAFScanCompleted(isSuccess: Boolean, afResult: MCaptureResult?, hideFocusView: Boolean) {
                completed += isSuccess
                assertEquals(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, afResult!![CaptureResult.CONTROL_AF_STATE])
            }

            override fun onTouchAFScanCancel() {}
        }, false).run()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(true), completed)
    }

    @Test
    fun convergedStillCaptureGivesOneJpegPairedWithItsResult() {
        PreviewStartCommand(session, previewTemplate, MCameraDevice.Template.PREVIEW).run()
        val captureTemplate = RequestTemplate.Builder(device).build().apply { addTarget(jpegReader.surface) }
        val received = LinkedBlockingQueue<Pair<MCaptureResult, ByteArray>>()

        ConvergedImageCaptureCommand(session, previewTemplate, captureTemplate, object : ImageReceiver {
            override fun receive(captureResult: MCaptureResult) {
                val image = jpegReader.getImage(captureResult, ImageBuffer.TimestampComparator())
                received.put(captureResult to image.jpegByteArray)
                image.close()
            }
        }, null, Provider.instanceOf(true), Provider.instanceOf(true)).run()

        val (result, jpeg) = received.single()
        assertEquals(CaptureResult.FLASH_STATE_READY, result[CaptureResult.FLASH_STATE])
        val picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(640 to 480, picture.width to picture.height)
    }
}
