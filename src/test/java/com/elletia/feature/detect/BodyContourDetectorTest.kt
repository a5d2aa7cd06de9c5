package com.elletia.feature.detect

import android.content.Intent
import com.elletia.bodydetect.BodyContourInfo
import com.elletia.camera.CameraActivity
import com.elletia.camera.mode.CameraScreen
import com.elletia.camera.mode.photo.PhotoMode
import com.elletia.camera.mode.photo.classic.ClassicMode
import com.elletia.camera.widget.CameraBeautySelector
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties
import java.util.concurrent.atomic.AtomicReference

/** Body contour on the classic camera: with the body beauty chosen, the detector ClassicMode adds reads the frames handed to the mode. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class BodyContourDetectorTest : CameraScreen() {

    @Test
    fun bodyBeautyFindsNoBodyInAnEmptyFrameAndTheFigureInAnother() {
        val activity = launch(CameraActivity::class.java, Intent(Intent.ACTION_MAIN))
        val classic = (activity.currentMode as PhotoMode).childMode as ClassicMode
        classic.view.onBeautyTypeSelect(CameraBeautySelector.BeautyType("QS", "body"))

        val frame = ByteArray(40 * 60 * 4)
        classic.onScreenFrameInfoAvailable(DetectorManager.DetectorParams(0, 40, 60, 0, null, frame))
        record(300)
        assertArrayEquals(FloatArray(5), classic.bodyPoseParams, 0f)

        // A white figure over x 10..29, y 5..54; the back camera's frame is turned 90 degrees, so upright it spans x 5..55, y 10..30 of 60x40.
        for (y in 5..54) frame.fill(-1, (y * 40 + 10) * 4, (y * 40 + 30) * 4)
        waitUntil("a body") {
            classic.onScreenFrameInfoAvailable(DetectorManager.DetectorParams(0, 40, 60, 0, null, frame))
            classic.bodyPoseParams[4] > 0f
        }
        assertArrayEquals(floatArrayOf(5 / 60f, 10 / 40f, 55 / 60f, 30 / 40f, 1f), classic.bodyPoseParams, 1e-6f)
    }

    @Test
    fun aFrameHandedRightAfterAttachDoesNotStopLaterDetections() {
        val activity = launch(CameraActivity::class.java, Intent(Intent.ACTION_MAIN))
        val box = AtomicReference<FloatArray>()
        val detector = BodyContourDetector(BodyContourDetector.BODY_DETECTOR_TYPE_PHOTO).apply {
            setDetectorCallBack(object : DetectorManager.DetectorCallBack<BodyContourInfo> {
                override fun onDetectResult(result: BodyContourInfo?) { if (result?.bodyNum == 1) box.set(result.bodyContourBox.copyOf()) }
            })
            triggerType = 3
            isEnabled = true
        }
        val frame = ByteArray(40 * 60 * 4)
        // The detect thread's looper reads a system property before taking its first task, so holding that lock keeps
        // the detector's creation queued while the first frame comes in.
        synchronized(ShadowSystemProperties::class.java) {
            detector.onAttach(activity.detectorManager)
            detector.onDetect(DetectorManager.DetectorParams(0, 40, 60, 0, null, frame.copyOf()))
        }

        for (y in 5..54) frame.fill(-1, (y * 40 + 10) * 4, (y * 40 + 30) * 4)
        waitUntil("a body") {
            detector.onDetect(DetectorManager.DetectorParams(0, 40, 60, 0, null, frame))
            box.get() != null
        }
        // The same figure as above, unturned: the detector alone has no camera rotation.
        assertArrayEquals(floatArrayOf(10f, 5f, 30f, 55f, 1f), box.get(), 0f)
        detector.onDetach(activity.detectorManager)
    }
}
