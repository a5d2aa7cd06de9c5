/*
 * Counts rendered frames per wall-clock second and reports the count to an optional listener,
 * while returning the input texture unchanged. Each onRender calls updateFps, which keeps
 * frameCount, totalTime and lastTime across calls without any synchronization.
 */
package com.elletia.feature.render

import android.os.Handler
import android.os.Trace
import com.elletia.library.util.isSystraceEnabled
import java.util.concurrent.atomic.AtomicBoolean

//计算每秒中预览的帧数
class FpsSampler : GLRendererManager.Renderer {

    companion object {
        private const val TAG = "FpsSampler"
    }


    private var frameCount: Int = 0
    private var totalTime: Long = 0
    private var lastTime: Long = 0
    private var fps = 0
    private var onFpsUpdateListener: OnFpsUpdateListener? = null
    private var handler: Handler? = null

    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {
        // The trace section is closed in finally, so it ends even if updateFps throws.
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("FpsSampler")
            }
            updateFps()
            return renderParams.majorTextureIn
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
    }

    private fun updateFps() {
        val currentTimeMillis = System.currentTimeMillis()
        // Accumulates elapsed milliseconds; with a frame every 40 ms, 24 calls reach 960 and the
        // 25th reaches 1000, publishes 24 and resets both counters.
        totalTime += currentTimeMillis - lastTime
        if (totalTime >= 1000) {
            fps = frameCount
            val tmpFps = fps
            // With a handler the listener runs later on that handler's thread; without one it runs
            // synchronously on the render thread.
            if (onFpsUpdateListener != null) {
                if (handler != null) {
                    handler?.post {
                        onFpsUpdateListener!!.onFpsUpdate(fps)
                    }
                } else {
                    onFpsUpdateListener?.onFpsUpdate(tmpFps)
                }
            }
            frameCount = 0
            totalTime = 0
        } else {
            ++frameCount
        }
        lastTime = currentTimeMillis
    }


    fun setOnFpsUpdateListener(
        onFpsUpdateListener: OnFpsUpdateListener,
        handler: android.os.Handler? = null
    ) {
        this.onFpsUpdateListener = onFpsUpdateListener
        this.handler = handler
    }


    interface OnFpsUpdateListener {
        fun onFpsUpdate(fps: Int)
    }

    override var isInit: Boolean = false
    override var markRelease: AtomicBoolean? = null
    override var isEnabled: Boolean = false
}
