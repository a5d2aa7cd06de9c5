package com.ralvilia

import com.elletia.camera.mode.photo.eye.processor.OpenEyeProcessor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

/** The engines that take a burst of YUV frames: the night-shot merge and the open-eye fix. */
@RunWith(RobolectricTestRunner::class)
class BurstEnginesTest {

    /** The calls NightShotProcessor makes, on 4 x 4 frames. */
    @Test
    fun nightShotMergesTheFramesItPlannedForTheSample() {
        val handle = superHDR.init()
        val sample = superHDR.runHDRDetect(handle, ByteArray(16) { 40 }, ByteArray(8) { 64 }, 4, 4,
            floatArrayOf(300f, 1f), longArrayOf(800, 33_000_000), intArrayOf(1, 90, 0))
        assertEquals(0, sample[1])
        // A dark sample (mean 40) asks for six frames at EV 0.
        val plan = superHDR.getFramesNumAndEV(handle)
        assertArrayEquals(intArrayOf(6, 0), plan.single())
        for (n in 1..6) superHDR.runDenoise(handle, ByteArray(16) { (n * 10).toByte() }, ByteArray(8) { n.toByte() }, 4, 4)
        val status = IntArray(2)
        val merged = superHDR.getResult(handle, status)
        superHDR.release()

        assertArrayEquals(ByteArray(16) { 35 } + ByteArray(8) { 4 }, merged)
        assertArrayEquals(intArrayOf(1, 0), status)
    }

    @Test
    fun openEyeGivesBackTheBaseFrameOfTheBurst() {
        val processor = OpenEyeProcessor()
        processor.init(4, 2, 0)
        // EyeCaptureCommand divides by the frame count before the first burst.
        assertEquals(1, processor.getShotInfo()[0])
        val planes = { n: Int, size: Int -> ByteBuffer.allocateDirect(size).put(ByteArray(size) { n.toByte() }) }
        for (n in 1..3) processor.takeOneImageFromRawData(planes(n, 8), planes(10 * n, 4), ByteArray(0), 4, 4, 100)
        val result = processor.getResult()
        val count = processor.getShotInfo()[0]
        processor.release()

        assertArrayEquals(ByteArray(8) { 1 } + ByteArray(4) { 10 }, result)
        assertEquals(3, count)
    }
}
