package com.elletia.feature.gl

import android.opengl.EGLContext
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import com.elletia.library.util.Logger
import java.util.concurrent.CountDownLatch

/**
 * A looper thread that owns an EGL context (shared with sharedContext when given), current on a
 * 1x1 pbuffer, so everything posted to handler may call GL. The context exists when the
 * constructor returns, so the next thread can share eglCore's context at once.
 */
class GLThread(name: String, priority: Int, sharedContext: EGLContext?) : HandlerThread(name, priority) {

    constructor(name: String, priority: Int) : this(name, priority, null)

    constructor(name: String, sharedContext: EGLContext) : this(name, Process.THREAD_PRIORITY_DEFAULT, sharedContext)

    @Volatile
    var eglCore: EglCore? = null
        private set

    private var pbuffer: EGLSurface? = null

    val handler: Handler

    init {
        start()
        handler = Handler(looper)
        val created = CountDownLatch(1)
        handler.post {
            try {
                val core = EglCore(sharedContext)
                pbuffer = core.createOffscreenSurface(1, 1).also { core.makeCurrent(it) }
                eglCore = core
            } catch (e: RuntimeException) {
                Logger.e("GLThread", "$name has no EGL context", e)
            } finally {
                created.countDown()
            }
        }
        created.await()
    }

    /**
     * Releases the EGL context after the work already posted, then ends the thread.
     */
    fun release() {
        handler.post {
            eglCore?.let { core ->
                pbuffer?.let { core.releaseSurface(it) }
                core.release()
            }
            eglCore = null
            pbuffer = null
        }
        quitSafely()
    }
}
