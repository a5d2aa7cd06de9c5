/*
 * Checks that a continuous-capture burst still reports completion when the picture for its one
 * frame never arrives. The test starts a burst with a maximum of 20 and hands the saver one
 * capture result that no image matches. It then waits until the saver's continuous-image thread
 * has run past the work queued before it. Finally it stops the burst with a count of 1 and idles
 * the main looper before reading the completion flag.
 */
package com.elletia.camera.media

import android.graphics.ImageFormat
import android.hardware.camera2.CaptureResult
import android.media.ImageReader
import android.net.Uri
import android.os.Looper
import com.elletia.camera.CameraApplication
import com.elletia.camera.util.ImagePool
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.BufferedSafeImageReader
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ContinuousImageCaptureSaverTest {

    @Test
    fun aBurstWhoseLastFrameTimedOutBeforeTheStopCompletesOnTheStop() {
        // The reader holds at most two JPEG images at 640x480, but the test never gives it one, so
        // frame 1 gets no picture.
        val reader = BufferedSafeImageReader(ImageReader.newInstance(640, 480, ImageFormat.JPEG, 2), ThreadManager.imageReaderHandler)
        // Set only by onSaveImageCompleted, and read after the main looper is idled.
        var completed = false
        val saver = ContinuousImageCaptureSaver(CameraApplication.application, listOf(reader), ImagePool(6),
            object : ContinuousImageCaptureSaver.OnImageSaveListener {
                override fun onSavePartialImageSuccess(uri: Uri, path: String) {}
                override fun onSaveImageCompleted() { completed = true }
                override fun onSaveImageStart() {}
            })
        // As ClassicCamera joins it: the burst's maximum at its start, its count when it stops.
        saver.startReceiveContinuousImage(20)
        // Frame 1 answers only SENSOR_TIMESTAMP (as 1) and null for every other key, and any read
        // of its request throws.
        saver.receive(object : MCaptureResult {
            override val request: MCaptureRequest get() = throw UnsupportedOperationException()
            override val frameNumber = 1L
            @Suppress("UNCHECKED_CAST")
            override fun <T> get(key: CaptureResult.Key<T>): T? = if (key == CaptureResult.SENSOR_TIMESTAMP) 1L as T else null
            override fun setMultiShotJpegName(multiShotJpegName: String?) {}
            override fun setMultiShotJpegDate(multiShotJpegDate: Long?) {}
        })
        // The frame's picture never comes, so the receive ends in a timeout before the burst stops.
        val handled = CountDownLatch(1)
        // The latch opens only once this task has run on the same single thread, behind the work
        // the receive queued there.
        ThreadManager.runOnContinuousImageSingleThread { handled.countDown() }
        assertTrue(handled.await(5, TimeUnit.SECONDS))

        // The stop count of 1 matches the one frame received, so the burst has nothing left to
        // wait for.
        saver.stopReceiveContinuousImage(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(completed)
        reader.close()
    }
}
