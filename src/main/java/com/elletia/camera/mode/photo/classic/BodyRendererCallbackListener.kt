/*
 * Routes renderer callbacks about body detection into state on the given ClassicMode. A body-tips
 * event uses its arg1 flag to switch the face and body renders and then updates the view, and a
 * body-length event stores the reported length.
 */
package com.elletia.camera.mode.photo.classic

import com.elletia.camera.util.ThreadManager
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.RenderCallBackInfo
import com.elletia.library.util.Logger

/**
 * Correspond to [ClassicMode.bodyRendererCallbackListener].
 */
class BodyRendererCallbackListener(internal val mode: ClassicMode) : GLRendererManager.RendererCallbackListener {
    override fun onRendererCallback(info: RenderCallBackInfo) {
        when (info.what) {
            // body tips
            RenderCallBackInfo.RENDER_CB_TYPE_BODY_TIPS -> {
                mode.bodyBeautyParams[0] = info.arg1.toByte()
                mode.realTimeFaceARRender?.isEnabled = info.arg1 == 0
                mode.realTimeMakeupFilterRender?.setFaceUpdateEnable(info.arg1 == 0)
                mode.realTimeBeautyRender?.setBodyBeautify(info.arg1 == 1)
                // A flag of 0 clears the stored body length, and any other value keeps the length
                // last set by a body-length callback.
                mode.curBodyLength = if (info.arg1 == 0) 0 else mode.curBodyLength
                Logger.d("ClassicMode",
                        "onRendererCallback RENDER_CB_TYPE_BODY_TIPS: isComparing = ${mode.isComparing}, " +
                                "isBeautyBodyEnable:${info.arg1 == 1}")
                // Outside comparison, SetBeautyBodyEnableAction sets the view flag on the main
                // thread; while comparing, only isBodyBeautyPrompting records the state.
                if (!mode.isComparing) {
                    ThreadManager.runOnMainThread(SetBeautyBodyEnableAction(this, info))
                } else {
                    mode.isBodyBeautyPrompting = info.arg1 == 1
                }
            }
            // body length
            RenderCallBackInfo.RENDER_CB_TYPE_BODY_LENGTH -> {
                mode.curBodyLength = info.arg1
                Logger.d("ClassicMode",
                        "onRendererCallback RENDER_CB_TYPE_BODY_LENGTH curBodyLength:${mode.curBodyLength}}")
            }
        }
    }
}
