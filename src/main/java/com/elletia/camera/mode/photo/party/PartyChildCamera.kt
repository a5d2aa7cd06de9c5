/*
 * Adds a thumbnail-size helper to CameraBase for the cameras of party child modes.
 */
package com.elletia.camera.mode.photo.party

import android.os.Handler
import android.util.Size

import com.elletia.camera.mode.CameraBase
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo

import kotlin.math.max

abstract class PartyChildCamera(
        cameraMode: PartyChildMode<*, *, *>,
        cameraInfo: MCameraInfo,
        cameraHandler: Handler,
        cameraDevice: MCameraDevice
) : CameraBase(cameraMode, cameraInfo, cameraHandler, cameraDevice) {

    /**
     * Scales the size so that its longer side becomes 200; width and height are swapped.
     */
    protected fun getThumbnailSize(matureImageSize: Size): Size =
            matureImageSize.run {
                val maxSize = 200
                // Float division keeps the fraction. For example, a 4000x3000 image gives a scale
                // of 0.05.
                val scale = maxSize.toFloat() / max(height, width)
                // That 4000x3000 image gives Size(150, 200). toInt truncates, so a fractional side
                // rounds down.
                Size(
                        (height * scale).toInt(), //框高
                        (width * scale).toInt()  //框宽
                )
            }

}
