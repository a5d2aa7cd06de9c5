/*
 * Renders the frame through ScreenNailRender and hands it to a listener as
 * DetectorManager.DetectorParams, together with RGB bytes read back from snFbo[0] when
 * rgbDataNeeded is set. onRender returns majorTextureIn unchanged.
 */
package com.elletia.feature.render

import android.os.Trace
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.gl.GLUtils
import com.elletia.feature.util.DebugInfo
import com.elletia.library.util.isSystraceEnabled
import java.nio.ByteBuffer

class FrameInfoProvider(
    width: Int,
    height: Int,
    private val screenFrameInfoAvailableListener: OnScreenFrameInfoAvailableListener?,
    private val rgbDataNeeded: Boolean = true
) : ScreenNailRender(width, height) {

    companion object {
        private const val TAG = "FrameDataProvide"
    }

    /**
     * Reuses readback buffers across frames; each acquired buffer is recycled once the listener
     * has returned.
     */
    private val bufferPool = BufferPool()

    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection(TAG)
            }
            super.onRender(renderParams)

            var rgbBuffer: ByteBuffer? = null
            if (rgbDataNeeded) {
                rgbBuffer = bufferPool.acquire(width, height)
                GLUtils.createBufferFromFbo(rgbBuffer, snFbo[0], width, height)
            }

            val rgbaData = renderParams.rgbaData
            // The frame's own rgbaData and its size are used only when no readback was made.
            // Otherwise the params carry this renderer's width and height and the readback array,
            // which is null when rgbDataNeeded is false and the frame has no rgbaData.
            val detParams = if (rgbBuffer == null && rgbaData != null) {
                DetectorManager.DetectorParams(snTexture[0], rgbaData.width, rgbaData.height, renderParams.timeStamp, null, rgbaData.rgbaData)
            } else {
                DetectorManager.DetectorParams(snTexture[0], width, height, renderParams.timeStamp, null, rgbBuffer?.array())
            }

            if (DebugInfo.IS_RAW_PREVIEW_DUMP_ENABLED) {
                val buffer = detParams.rgbBuffer!!
                var bMap = GLUtils.createBitmapFromByteArray(buffer, detParams.width, detParams.height)

                GLUtils.saveBitmap( bMap, null, -1)
            }

            // Called synchronously on the render thread, before the buffer goes back to the pool.
            screenFrameInfoAvailableListener?.onScreenFrameInfoAvailable(detParams)

            if (rgbBuffer != null) {
                bufferPool.recycle(rgbBuffer)
            }

            return renderParams.majorTextureIn
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
    }

    /**
     * Id of the texture the parent renders into, the same id passed to the listener.
     */
    val texture: Int
        get() = snTexture[0]

    interface OnScreenFrameInfoAvailableListener {
        fun onScreenFrameInfoAvailable(detectorParams: DetectorManager.DetectorParams)
    }
}
