package com.renvozo.core.mtbodycontour

import android.media.ExifInterface
import com.elletia.realtimesegment.MTRealtimeSegmentGPU
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The detectors, called as BodyContourDetector and SegmentDetector call them (neither is in the build yet). */
@RunWith(RobolectricTestRunner::class)
class DetectorEnginesTest {

    @Test
    fun detectorsReportWhatTheFrameHolds() {
        val root = "/system/etc/camera_material/bodyModels/realtime"
        val detector = MTBodyContourDetector.create().apply {
            switchModel("$root/ct_contour.manis", "$root/ct_pose.manis", "$root/ct_detectA.manis", "$root/ct_detectB.manis", null, true)
        }
        val point = MTBodyContourPoint.create()
        val box = MTBodyContourBox.create()
        val frame = ByteArray(40 * 60 * 4)
        detector.run(frame, 40, 60, 40 * 4, ExifInterface.ORIENTATION_NORMAL, point, box, 0, true)
        assertEquals(0, box.bodyContourBox.size)

        // A white figure over x 10..29, y 5..54, on a frame turned 90 degrees: upright it spans x 5..55, y 10..30.
        for (y in 5..54) frame.fill(-1, (y * 40 + 10) * 4, (y * 40 + 30) * 4)
        detector.run(frame, 40, 60, 40 * 4, ExifInterface.ORIENTATION_ROTATE_90, point, box, 1, true)
        assertArrayEquals(floatArrayOf(5f, 10f, 55f, 30f, 1f), box.bodyContourBox, 0f)
        assertEquals(64, point.bodyContourPoint.size)
        detector.release()
        point.release()
        box.release()

        val segment = MTRealtimeSegmentGPU("/system/etc/camera_material/ar/model/segment/rh1.0.5_35d7.bin",
            "/system/etc/camera_material/ar/model/segment/shader.bin", null)
        segment.RunWithGlTextrueAndRGBA(3, 4, 40, 60, 40 * 4, frame, frame.size, true, 0, 0, 0)
        segment.release()
    }
}
