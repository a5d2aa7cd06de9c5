package com.elletia.library.mcamera.af

import android.graphics.Rect
import android.hardware.camera2.params.MeteringRectangle

/**
 * The AE and AF metering regions, worked out against the crop region of the request they go into.
 */
interface MeteringParameters {
    fun getAERegions(cropRegion: Rect): Array<MeteringRectangle>

    fun getAFRegions(cropRegion: Rect): Array<MeteringRectangle>
}
