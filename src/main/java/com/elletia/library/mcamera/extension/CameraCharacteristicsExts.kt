/*
 * Reports whether the lens faces front; a missing LENS_FACING value yields null, which compares as
 * false.
 */
package com.elletia.library.mcamera.extension

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata

internal fun CameraCharacteristics.isFacingFront(): Boolean {
    return get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT
}
