package com.elletia.library.mcamera.af

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.params.MeteringRectangle

/**
 * Metering around a touched point. The points are 0..1 across the preview as the display shows
 * it, already mirrored back for the front camera; [sensorOrientation] turns them into the
 * sensor's own orientation, and each request places them in its crop region.
 */
class PointMeteringParameters(
    private val afPoint: PointF,
    private val aePoint: PointF,
    private val sensorOrientation: Int?
) : MeteringParameters {

    override fun getAERegions(cropRegion: Rect) = arrayOf(regionAround(aePoint, cropRegion))

    override fun getAFRegions(cropRegion: Rect) = arrayOf(regionAround(afPoint, cropRegion))

    private fun regionAround(point: PointF, cropRegion: Rect): MeteringRectangle {
        // The display turns the sensor image clockwise by the sensor orientation; this turns back.
        val (x, y) = when (sensorOrientation) {
            90 -> point.y to 1 - point.x
            180 -> 1 - point.x to 1 - point.y
            270 -> 1 - point.y to point.x
            else -> point.x to point.y
        }
        val centerX = cropRegion.left + (x * cropRegion.width()).toInt()
        val centerY = cropRegion.top + (y * cropRegion.height()).toInt()
        val halfWidth = (REGION_SIZE * cropRegion.width() / 2).toInt()
        val halfHeight = (REGION_SIZE * cropRegion.height() / 2).toInt()
        val region = Rect(
            (centerX - halfWidth).coerceIn(cropRegion.left, cropRegion.right),
            (centerY - halfHeight).coerceIn(cropRegion.top, cropRegion.bottom),
            (centerX + halfWidth).coerceIn(cropRegion.left, cropRegion.right),
            (centerY + halfHeight).coerceIn(cropRegion.top, cropRegion.bottom)
        )
        return MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)
    }

    companion object {
        /** The region's share of the crop region's width and height. */
        private const val REGION_SIZE = 0.2f
    }
}
