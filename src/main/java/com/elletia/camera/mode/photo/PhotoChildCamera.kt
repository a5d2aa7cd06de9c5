/*
 * Base for photo-mode cameras that passes its constructor arguments to CameraBase and gives
 * subclasses a thumbnail sizing helper.
 */
package com.elletia.camera.mode.photo

import android.os.Handler
import android.util.Size
import com.elletia.camera.mode.CameraBase
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import kotlin.math.max

abstract class PhotoChildCamera(
        cameraMode: PhotoChildMode<*, *, *>,
        cameraInfo: MCameraInfo,
        cameraHandler: Handler,
        cameraDevice: MCameraDevice
) : CameraBase(cameraMode, cameraInfo, cameraHandler, cameraDevice) {

    /**
     * Scales so the longer side becomes 200 and puts the scaled height first in the result: a
     * 4000x3000 image gives ratio 0.05 and Size(150, 200).
     */
    protected fun getThumbnailSize(matureImageSize: Size): Size {
        val maxThumbnailSize = 200
        val scaleRatio = 1f * maxThumbnailSize / max(
                matureImageSize.height, matureImageSize.width
        )
        return Size(
                (matureImageSize.height * scaleRatio).toInt(),
                (matureImageSize.width * scaleRatio).toInt()
        )
    }

}
