/*
 * Builds a render GLThread and a load GLThread that shares its EGL context, then checks that a
 * task run on the load thread finds a current context. It also checks that release ends the render
 * thread and clears its eglCore.
 */
package com.elletia.feature.gl

import android.opengl.EGL14
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GLThreadTest {

    @Test
    fun contextExistsWhenBuiltSoTheNextThreadSharesItAndReleaseEndsTheThread() {
        // GLRendererManager builds its load thread on the render thread's context, one line later.
        val render = GLThread("render", 0)
        val load = GLThread("load", 0, render.eglCore!!.eglContext)
        val current = FutureTask { EGL14.eglGetCurrentContext() }
        load.handler.post(current)
        assertNotEquals(EGL14.EGL_NO_CONTEXT, current.get(5, TimeUnit.SECONDS))

        render.release()
        // join waits at most five seconds for the thread to finish.
        render.join(5000)
        assertFalse(render.isAlive)
        assertNull(render.eglCore)
        load.release()
    }
}
