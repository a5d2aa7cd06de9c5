/*
 * Checks two recorders without drawing any frames. VideoRecorder's TEXTURE type must move through
 * idle, prepare, recording and stopping only in that order. MediaRecordFactory must refuse a stop
 * before prepare and report a muxer that never started when stopped after start. Listener
 * callbacks are awaited on latches with five-second limits.
 */
package com.elletia.feature.media

import android.media.CamcorderProfile
import com.elletia.feature.media.nova.MediaRecordFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The MediaCodec recorder (video, movie and time-lapse modes) with no frame drawn on its encoder's
 * surface: the video track never gets its format, so the muxer never starts.
 */
@RunWith(RobolectricTestRunner::class)
class VideoRecorderTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun textureRecorderRunsOnlyInPrepareStartStopOrder() {
        val started = CountDownLatch(1)
        val finished = CountDownLatch(1)
        val recorder = VideoRecorder.Builder().setRecordType(VideoRecorder.RecorderType.TEXTURE)
            .setOnVideoRecordListener(object : VideoRecorder.OnVideoRecordListener {
                override fun onRecordStart() = started.countDown()
                override fun onRecordError(error: Int) {}
                override fun onRecordUpdate(duration: Long) {}
                override fun onRecordFinish(videoInfo: VideoRecorder.VideoInfo, resultType: Int) = finished.countDown()
            }).build()
        // Neither start nor stop before prepare.
        recorder.startRecord()
        // Both calls before prepare are ignored: stopRecord returns false and the state stays
        // idle.
        assertFalse(recorder.stopRecord())
        assertEquals(VideoRecorder.State.STATE_IDLE, recorder.state)

        recorder.prepare(VideoRecorder.RecordParams(quality = CamcorderProfile.QUALITY_720P, recordAudio = false,
            path = File(folder.root, "VID.mp4").path))
        // prepare moves the recorder out of idle, which startRecord needs.
        assertEquals(VideoRecorder.State.STATE_PREPARE, recorder.state)
        recorder.startRecord()
        // The state is checked only after onRecordStart has fired.
        assertTrue(started.await(5, TimeUnit.SECONDS))
        assertEquals(VideoRecorder.State.STATE_RECORDING, recorder.state)
        assertTrue(recorder.stopRecord())
        assertTrue(finished.await(5, TimeUnit.SECONDS))
        // Once finished, the recorder stays in STATE_STOPPING instead of returning to idle, and a
        // second stop returns false.
        assertEquals(VideoRecorder.State.STATE_STOPPING, recorder.state)
        assertFalse(recorder.stopRecord())
    }

    @Test
    fun stopBeforeTheMuxerStartsReportsMuxerNotStarted() {
        val stopped = CountDownLatch(1)
        // Error and success codes land in one list, so the assertion covers whichever way the
        // result is reported.
        val results = mutableListOf<MediaRecordFactory.CodeEnum>()
        val output = File(folder.root, "VID.mp4")
        val factory = MediaRecordFactory()
        factory.setEnable(true, false)
        factory.setVideoProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P))
        factory.setOutputPath(output.path)
        factory.setOnRecordListener(object : MediaRecordFactory.OnRecordListener {
            override fun onRecordPrepare() {}
            override fun onRecordStart() {}
            override fun onRecordUpdate(frameTime: Long) {}
            override fun onRecordRecording() {}
            override fun onRecordStop() = stopped.countDown()
            override fun onRecordError(code: MediaRecordFactory.CodeEnum) { results += code }
            override fun onRecordSuccess(file: String, first: Long, current: Long, code: MediaRecordFactory.CodeEnum) { results += code }
        })
        // Sent before prepare, this stop must add no code to results.
        factory.stop()
        factory.prepare()
        factory.start()
        // This stop follows start with no frame drawn, so the video track's format never arrives.
        factory.stop()
        assertTrue(stopped.await(5, TimeUnit.SECONDS))
        // The stop before prepare was refused; the real one found no started muxer, and left no empty file.
        assertEquals(listOf(MediaRecordFactory.CodeEnum.ERROR_MUXER_NOT_START), results)
        assertFalse(output.exists())
    }
}
