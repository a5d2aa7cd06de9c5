/*
 * Renders the frame through ScreenNailRender and posts the resulting texture id, size and
 * timestamp to a listener on the main thread, with no pixel data. onRender returns the input
 * texture unchanged.
 */
package com.elletia.feature.render

import android.os.Handler
import android.os.Looper
import android.os.Trace
import com.elletia.feature.detect.DetectorManager
import com.elletia.library.util.isSystraceEnabled

class FrameTexProvide(
    width: Int,
    height: Int,
    private val onScreenFameTexAvailableListener: OnScreenFameTexAvailableListener?
) : ScreenNailRender(width, height) {

    companion object {
        private const val TAG = "FrameDataProvide"
    }

    /**
     * Bound to the main looper, so the listener runs on the main thread after onRender has already
     * returned.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection(TAG)
            }
            super.onRender(renderParams)

            val detParams = DetectorManager.DetectorParams(
                snTexture[0], width, height,
                renderParams.timeStamp, null, null
            )

            if (onScreenFameTexAvailableListener != null) {
                mainHandler.post {
                    onScreenFameTexAvailableListener?.onScreenFrameTexAvailable(detParams)
                }
            }

            return renderParams.majorTextureIn
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
    }

    interface OnScreenFameTexAvailableListener {
        fun onScreenFrameTexAvailable(detectorParams: DetectorManager.DetectorParams)
    }
}
