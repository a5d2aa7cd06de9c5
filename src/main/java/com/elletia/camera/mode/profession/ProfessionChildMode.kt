/*
 * Base for the professional child modes: it fixes the aspect ratio, leaves the size info for each
 * ratio and camera facing to subclasses, and reports recording from the view.
 */
package com.elletia.camera.mode.profession

import com.elletia.camera.mode.CameraMode
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.SettableProvider

abstract class ProfessionChildMode<Mode : ProfessionChildMode<Mode, View, Camera>, View : ProfessionChildView<Mode, View, Camera>, Camera : ProfessionChildCamera> :
    CameraMode<Mode, View, Camera>() {

    // 固定为16:9，设置值被忽略
    override val aspectRatio = ObservableProvider(object : SettableProvider<AspectRatio> {
        override fun get() = AspectRatio.RATIO_16_9

        override fun set(value: AspectRatio) {
        }
    })


    abstract fun getAspectRatioInfo(aspectRatio: AspectRatio, facing: CameraFacing): AspectRatioInfo

    /**
     * Read live from the view's shutter button on each access, so it always matches the button and
     * keeps no flag of its own.
     */
    val isRecording: Boolean
        get() = view.shutterButton.isRecording
}
