/*
 * Wires NightShotCaptureController to a reprocessable session and checks that one capture comes
 * back as a single decodable JPEG, with the process reported as not interrupted. The path runs
 * from the YUV capture template into yuvReader, through the controller's engine, back into the
 * session's input surface through an ImageWriter, then through the reprocess template into
 * jpegReader and the receiver's queue. The controller needs init, then its reprocess template,
 * then a ready algorithm before capture is called.
 */
package com.elletia.camera.mode.photo.nightshot

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.params.InputConfiguration
import android.media.ImageReader
import android.media.ImageWriter
import android.view.Surface
import com.elletia.camera.mode.photo.nightshot.command.NightShotCaptureCommand
import com.elletia.camera.mode.photo.nightshot.controller.NightShotCaptureController
import com.elletia.camera.mode.photo.nightshot.request.NightShotPreviewRequestTemplate
import com.elletia.camera.mode.photo.nightshot.request.NightShotYuvCaptureRequestTemplate
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.BufferedSafeImageReader
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.closeCamera
import com.elletia.library.mcamera.openCamera
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The night shot on the camera stand-in, as NightShotCamera wires it: a sample frame plans the
 * burst, the burst is merged by the night-shot engine and the merged frame is reprocessed into one JPEG.
 */
@RunWith(RobolectricTestRunner::class)
class NightShotCaptureTest {

    private val device = openCamera()
    private val preview = Surface(SurfaceTexture(1))
    /**
     * Both readers are 640x480 to match the session's input configuration; the YUV reader can hold
     * 30 images at once, the JPEG reader 5.
     */
    private val yuvReader = YuvImageReader(ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 30))
    private val jpegReader = BufferedSafeImageReader(ImageReader.newInstance(640, 480, ImageFormat.JPEG, 5), ThreadManager.imageReaderHandler)
    private val controller = NightShotCaptureController()

    @After
    fun tearDown() {
        controller.destroy()
        closeCamera(device)
        preview.release()
    }

    @Test
    fun nightShotMergesItsBurstIntoOnePicture() {
        // Session setup is asynchronous. onConfigured hands the session over through a blocking
        // queue, and a failed configure leaves the queue empty, so the poll returns null and the
        // !! fails.
        val configured = LinkedBlockingQueue<MCameraCaptureSession>()
        device.createReprocessableCaptureSession(InputConfiguration(640, 480, ImageFormat.YUV_420_888),
            listOf(preview, yuvReader.surface, jpegReader.surface), object : MCameraCaptureSession.StateCallback {
                override fun onConfigured(captureSession: MCameraCaptureSession) = configured.put(captureSession)

                override fun onConfigureFailed(captureSession: MCameraCaptureSession) {}
            })
        val session = configured.poll(5, TimeUnit.SECONDS)!!
        val base = RequestTemplate.Builder(device).build().apply { addTarget(preview) }
        val captureTemplate = NightShotYuvCaptureRequestTemplate(base).apply { addTarget(yuvReader.surface) }
        val pictures = LinkedBlockingQueue<Pair<MCaptureResult, ByteArray>>()
        // For each result the controller reports, takes the JPEG whose timestamp matches it,
        // queues the result with its bytes and closes the image so the reader's five slots are
        // freed.
        val receiver = object : ImageReceiver {
            override fun receive(captureResult: MCaptureResult) {
                val image = jpegReader.getImage(captureResult, ImageBuffer.TimestampComparator())
                pictures.put(captureResult to image.jpegByteArray)
                image.close()
            }
        }
        val completed = LinkedBlockingQueue<Boolean>()
        // The aspect ratio is fixed at 4:3; writes are ignored.
        val aspectRatio = ObservableProvider(object : SettableProvider<AspectRatio> {
            override fun get() = AspectRatio.RATIO_4_3
            override fun set(value: AspectRatio) {}
        })
        // The ImageWriter, with five slots on the session's input surface, is how the merged frame
        // re-enters the camera for reprocessing.
        controller.init(session, NightShotPreviewRequestTemplate(base), captureTemplate, yuvReader,
            ImageWriter.newInstance(session.inputSurface!!, 5), receiver, Provider.instanceOf(false),
            Provider.instanceOf(90), aspectRatio, object : NightShotCaptureCommand.OnNightShotProcessListener {
                override fun onNightShotProcessStart() {}
                override fun onPreProcessStarted() {}
                override fun onPreProcessCompleted(frameNumber: Int, isAligned: Boolean) {}
                override fun onNightShotProcessCompleted(interrupted: Boolean) = completed.put(interrupted)
            })
        // The reprocess template is built from the controller's result provider and aimed at the
        // JPEG reader, and is given after init.
        controller.setReprocessTemplate(RequestTemplate.Builder(device, controller.getResultProvider()).build()
            .apply { addTarget(jpegReader.surface) })
        // The engine is set up on the processing thread; the shutter waits for it, as NightShotCamera does.
        val deadline = System.currentTimeMillis() + 5000
        // Waits at most five seconds; past that, capture is called whether or not the engine is
        // ready.
        while (!controller.isAlgorithmInitialized() && System.currentTimeMillis() < deadline) Thread.sleep(5)

        controller.capture()

        // false means the process was not interrupted; a timeout yields null and fails the same
        // check.
        assertEquals(false, completed.poll(10, TimeUnit.SECONDS))
        // single() fails if no picture or more than one arrived.
        val (result, jpeg) = pictures.single()
        // The engine reports a merge of more than one frame in the reprocess request.
        assertArrayEquals(intArrayOf(1, 0), result.request[MCaptureRequest.MEITU_SUPER_NIGHT_RESULT_STATUS])
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size))
    }
}
