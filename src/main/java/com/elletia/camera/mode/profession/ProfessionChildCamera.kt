/*
 * Abstract camera base for professional child modes; it adds nothing to CameraBase and only
 * narrows the mode parameter to ProfessionChildMode.
 */
package com.elletia.camera.mode.profession

import android.os.Handler
import com.elletia.camera.mode.CameraBase
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo

abstract class ProfessionChildCamera(
    cameraMode: ProfessionChildMode<*, *, *>,
    cameraInfo: MCameraInfo,
    cameraHandler: Handler,
    cameraDevice: MCameraDevice
) : CameraBase(cameraMode, cameraInfo, cameraHandler, cameraDevice) {

}
