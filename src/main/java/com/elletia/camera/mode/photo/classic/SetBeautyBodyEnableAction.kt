/*
 * Posted to the main thread by BodyRendererCallbackListener, this sets the mode view's body beauty
 * flag to true only when the callback's arg1 is 1.
 */
package com.elletia.camera.mode.photo.classic

import com.elletia.feature.render.RenderCallBackInfo

/**
 * Correspond to [BodyRendererCallbackListener.onRendererCallback].
 */
internal class SetBeautyBodyEnableAction(
        private val listener: BodyRendererCallbackListener,
        private val info: RenderCallBackInfo)
    : () -> Unit {

    override fun invoke() {
        listener.mode.view.isBeautyBodyEnable = info.arg1 == 1
    }
}
