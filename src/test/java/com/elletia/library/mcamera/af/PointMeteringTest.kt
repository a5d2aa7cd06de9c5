package com.elletia.library.mcamera.af

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.MeteringRectangle
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.characteristics
import com.elletia.library.mcamera.zoom.ZoomedCropRegion
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PointMeteringTest {

    /** The regions metered for a tap a quarter across and a tenth down a portrait preview. */
    private fun regionsForTap(facing: Int, sensorOrientation: Int, zoom: Float): Pair<MeteringRectangle, MeteringRectangle> {
        val characteristics = characteristics(facing, sensorOrientation, Rect(0, 0, 4000, 3000))
        val metering = MCameraUtils.calculatePointMeteringParameters(characteristics, 0.25f, 0.1f)
        val cropRegion = ZoomedCropRegion(MCameraInfo("0", characteristics), zoom).get()
        return metering.getAFRegions(cropRegion)[0] to metering.getAERegions(cropRegion)[0]
    }

    @Test
    fun tapIsTurnedIntoTheSensorsOrientationAndCropRegion() {
        // Back sensor turned 90°: the preview's top is the sensor's left; the region stops at the edge.
        val (backAF, backAE) = regionsForTap(CameraCharacteristics.LENS_FACING_BACK, 90, 1f)
        assertEquals(Rect(0, 1950, 800, 2550), backAF.rect)
        assertEquals(backAF, backAE)
        assertEquals(MeteringRectangle.METERING_WEIGHT_MAX, backAF.meteringWeight)

        // The front preview is mirrored and its sensor turned 270°: the tap lands on the right.
        assertEquals(Rect(3200, 1950, 4000, 2550), regionsForTap(CameraCharacteristics.LENS_FACING_FRONT, 270, 1f).first.rect)

        // Zoomed 2x, the same tap meters inside the smaller crop region.
        assertEquals(Rect(1000, 1725, 1400, 2025), regionsForTap(CameraCharacteristics.LENS_FACING_BACK, 90, 2f).first.rect)
    }
}
