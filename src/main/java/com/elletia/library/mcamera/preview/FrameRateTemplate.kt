/*
 * Wraps another RequestTemplate and adds the AE target frame-rate range from a Provider to each
 * request it configures, after the wrapped template's own settings.
 */
package com.elletia.library.mcamera.preview

import android.hardware.camera2.CaptureRequest
import android.util.Range

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger

/**
 * 给preview surface绑定帧率
 */
class FrameRateTemplate(requestTemplate: RequestTemplate,
                        private val frameRateRange: Provider<Range<Int>?>) : RequestTemplate(requestTemplate) {
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)
        // The provider is read twice, here and for the log, so a changing provider may log a range
        // other than the one set.
        builder[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE] = frameRateRange.get()
        Logger.d(TAG, "Preview frame rate setting range: ${frameRateRange.get()}")
    }

    override fun toString(): String {
        return TAG
    }

    companion object {
        private const val TAG = "FrameRateTemplate"
    }
}
