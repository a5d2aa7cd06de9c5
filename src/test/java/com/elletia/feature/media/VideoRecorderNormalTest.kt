/*
 * Records one second of slow-motion video with the NORMAL recorder while a camera session draws
 * into the recorder's surface, then checks the finished clip's length. The order matters: prepare
 * creates the surface, the session is configured with it, the preview request targeting it is
 * started, and only then does recording begin.
 */
package com.elletia.feature.media

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.closeCamera
import com.elletia.library.mcamera.openCamera
import com.elletia.library.mcamera.preview.PreviewStartCommand
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The MediaRecorder path (slow motion, video intent): the camera draws straight into the recorder's surface. */
@RunWith(RobolectricTestRunner::class)
class VideoRecorderNormalTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aSlowMotionClipLastsItsCaptureTimeStretchedByTheCaptureRate() {
        // Hands the VideoInfo from the listener's thread to the test, which waits on it with a
        // timeout.
        val finished = LinkedBlockingQueue<VideoRecorder.VideoInfo>()
        val recorder = VideoRecorder.Builder().setRecordType(VideoRecorder.RecorderType.NORMAL)
            .setOnVideoRecordListener(object : VideoRecorder.OnVideoRecordListener {
                override fun onRecordStart() {}
                override fun onRecordError(error: Int) {}
                override fun onRecordUpdate(duration: Long) {}
                override fun onRecordFinish(videoInfo: VideoRecorder.VideoInfo, resultType: Int) = finished.put(videoInfo)
            }).build()
        recorder.prepare(VideoRecorder.RecordParams(recordAudio = false, videoWidth = 1280, videoHeight = 720,
            captureRate = VideoRecorder.SLOW_MOTION_CAPTURE_RATE, path = File(folder.root, "SLOW_MO.mp4").path))
        val device = openCamera()
        val configured = LinkedBlockingQueue<MCameraCaptureSession>()
        device.createCaptureSession(listOf(recorder.surface!!), object : MCameraCaptureSession.StateCallback {
            override fun onConfigured(captureSession: MCameraCaptureSession) = configured.put(captureSession)
            override fun onConfigureFailed(captureSession: MCameraCaptureSession) {}
        })
        val template = RequestTemplate.Builder(device).build().apply { addTarget(recorder.surface!!) }
        // poll returns null after five seconds without a configured session, and the !! then fails
        // the test.
        PreviewStartCommand(configured.poll(5, TimeUnit.SECONDS)!!, template, MCameraDevice.Template.PREVIEW).run()

        // The clock starts before startRecord and stops after stopRecord, so captured slightly
        // overstates the recorded time.
        val start = System.currentTimeMillis()
        recorder.startRecord()
        Thread.sleep(1000)
        assertTrue(recorder.stopRecord())
        val captured = System.currentTimeMillis() - start
        closeCamera(device)

        // 120 captured frames a second play at the profile's 30: four times as long, read back from the file.
        val clip = finished.poll(5, TimeUnit.SECONDS)!!
        // Worked bound: with captured at 1050 ms, the clip must last more than 2100 ms and at most
        // 4200 ms.
        assertTrue("${clip.duration} ms from $captured ms", clip.duration > 2 * captured && clip.duration <= 4 * captured)
    }
}
