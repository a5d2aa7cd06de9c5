/*
 * Drives both panorama renderers through their static prepare, startRecord, process, stopRecord
 * and release calls, with callbacks registered before prepare. Each callback type is recorded in
 * order, along with the picture handed back. The back panorama returns JPEG bytes, decoded here
 * for bounds only. The selfie panorama passes a texture and size to its capture callback only on
 * the frame after stopping.
 */
package com.elletia.pano

import android.graphics.BitmapFactory
import com.elletia.panoselfie.PanoSelfieRenderer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The panorama engines, called as PanoRender and PanoSelfieRender call them. */
@RunWith(RobolectricTestRunner::class)
class PanoramaEnginesTest {

    @Test
    fun panoramaReportsItsStepsAndHandsBackThePictureOfTheFramesFed() {
        val codes = mutableListOf<Int>()
        var offset = 0
        var jpeg = ByteArray(0)
        // Type 102 carries an offset in its last argument; each one overwrites the last, so only
        // the final value is checked.
        PanoRenderer.setPanoCallback { type, _, msg2 -> codes += type; if (type == 102) offset = msg2 }
        PanoRenderer.setPanoCaptureCallback { jpeg = it }
        PanoRenderer.prepare(160, 120, 9, 510, "system/etc/camera_material/pano/")
        PanoRenderer.startRecord()
        // Tilted up at 5 rad/s for 0.1 s: 0.5 rad, 60 pixels at the 120-pixel preview height.
        PanoRenderer.updateGyInfo(floatArrayOf(5f, 0f, 0f), 1_000_000_000)
        PanoRenderer.updateGyInfo(floatArrayOf(5f, 0f, 0f), 1_100_000_000)
        repeat(3) { PanoRenderer.process(7, it * 33_000_000L, 160, 120) }
        PanoRenderer.stopRecord()
        PanoRenderer.release()

        // Expected: 101 once recording starts, 102 for each of the three frames, and 100 at stop.
        assertEquals(listOf(101, 102, 102, 102, 100), codes)
        assertEquals(60, offset)
        // One band of an eighth of the width from each of the three frames.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        // 160 / 8 = 20 pixels per band and three bands give 60 wide; the height stays at the full
        // 120.
        assertEquals(listOf(60, 120), listOf(bounds.outWidth, bounds.outHeight))
    }

    @Test
    fun selfiePanoramaHandsItsPictureToTheGlThreadAtTheNextFrame() {
        val codes = mutableListOf<Int>()
        var picture = IntArray(0)
        PanoSelfieRenderer.setPanoCallback { type, _, _ -> codes += type }
        PanoSelfieRenderer.setPanoCaptureCallback { texture, width, height -> picture = intArrayOf(texture, width, height) }
        PanoSelfieRenderer.prepare(160, 120, 9, "system/etc/camera_material/selfiepano/", true, 160, 120)
        val frame = { PanoSelfieRenderer.process(7, 0, 160, 120, FloatArray(0), 0, true, FloatArray(0)) }
        PanoSelfieRenderer.startRecord()
        repeat(2) { frame() }
        PanoSelfieRenderer.stopRecord()
        // After stopping, only 101 and 100 have been reported and the capture callback has not yet
        // run, so picture is still empty.
        assertEquals(listOf(101, 100), codes)
        assertEquals(0, picture.size)

        // This frame, processed after stopRecord, is the one on which the picture reaches the
        // capture callback.
        frame()
        PanoSelfieRenderer.release()
        assertEquals(true, picture[0] != 0)
        // copyOfRange(1, 3) takes width and height, skipping the texture id checked as non-zero
        // above.
        assertArrayEquals(intArrayOf(40, 120), picture.copyOfRange(1, 3))
    }
}
