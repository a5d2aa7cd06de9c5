package com.elletia.library.mcamera.af

import android.graphics.Rect
import android.hardware.camera2.params.MeteringRectangle

/**
 * No metering point: one region of weight 0, which lets the camera meter as it likes.
 */
object ZeroMeteringParameters : MeteringParameters {
    override fun getAERegions(cropRegion: Rect) = arrayOf(MeteringRectangle(0, 0, 0, 0, 0))

    override fun getAFRegions(cropRegion: Rect) = arrayOf(MeteringRectangle(0, 0, 0, 0, 0))
}
