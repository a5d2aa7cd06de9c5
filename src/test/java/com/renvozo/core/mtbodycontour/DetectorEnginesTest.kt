/*
 * Runs MTRealtimeSegmentGPU once on a blank 40 x 60 RGBA frame and releases it; the test passes if
 * neither call throws.
 */
package com.renvozo.core.mtbodycontour

import com.elletia.realtimesegment.MTRealtimeSegmentGPU
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The segmenter, called as SegmentDetector calls it (body contour: BodyContourDetectorTest). */
@RunWith(RobolectricTestRunner::class)
class DetectorEnginesTest {

    @Test
    fun segmenterRunsOnAFrame() {
        val segment = MTRealtimeSegmentGPU("/system/etc/camera_material/ar/model/segment/rh1.0.5_35d7.bin",
            "/system/etc/camera_material/ar/model/segment/shader.bin", null)
        // 40 × 60 pixels at 4 bytes each; the row stride passed below is 40 × 4 bytes.
        val frame = ByteArray(40 * 60 * 4)
        segment.RunWithGlTextrueAndRGBA(3, 4, 40, 60, 40 * 4, frame, frame.size, true, 0, 0, 0)
        segment.release()
    }
}
