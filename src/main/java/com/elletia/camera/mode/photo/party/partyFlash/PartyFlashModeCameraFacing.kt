/*
 * A facing provider that always returns the back camera and ignores every set call.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.SettableProvider

class PartyFlashModeCameraFacing : SettableProvider<CameraFacing> {
    override fun get(): CameraFacing {
        return CameraFacing.BACK
    }

    override fun set(value: CameraFacing) {
        // 固定为后置摄像头，忽略设置
    }
}
