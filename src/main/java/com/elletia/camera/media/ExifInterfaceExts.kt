/*
 * Maps the EXIF orientation tag through getRotationForOrientationValue, returning 0 when the tag
 * is missing.
 */
package com.elletia.camera.media

import com.elletia.lib.exif.ExifInterface

fun ExifInterface.orientation(): Int {
    return getTagIntValue(ExifInterface.TAG_ORIENTATION)?.let {
        ExifInterface.getRotationForOrientationValue(it.toShort())
    } ?: 0
}
