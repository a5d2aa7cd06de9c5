/*
 * Sets up EGL in the constructor: it initializes the default display, picks an RGBA8888 GLES2
 * config marked recordable, and creates a context on that config. Any failure in these steps
 * throws a RuntimeException carrying the EGL error in hex. Window and pbuffer surfaces are all
 * made from that one config, so any of them can be made current with the single context. release()
 * only unbinds and destroys the context; surfaces are destroyed separately through releaseSurface,
 * as GLThread does with its pbuffer before calling release().
 */
package com.elletia.feature.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface

/**
 * An EGL display with one GLES2 context, shared with sharedContext when given. Its config is
 * recordable, so its window surfaces can feed a MediaCodec input surface.
 */
class EglCore(sharedContext: EGLContext? = null) {

    private val eglDisplay: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val eglConfig: EGLConfig
    val eglContext: EGLContext

    init {
        val version = IntArray(2)
        // eglInitialize writes the major version into index 0 and the minor version into index 1.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw RuntimeException("Unable to initialize EGL14")
        }
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Only one config is requested; a count of 0 means no config matched the attributes, even
        // though the call itself succeeded.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw RuntimeException("Unable to find a recordable GLES2 EGLConfig")
        }
        eglConfig = configs[0]!!
        // A sharedContext lets textures and buffers be used across both contexts; client version 2
        // matches the ES2 renderable bit asked for in the config.
        eglContext = EGL14.eglCreateContext(
            eglDisplay, eglConfig, sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
        }
    }

    /**
     * surface is a Surface or SurfaceTexture.
     */
    fun createWindowSurface(surface: Any): EGLSurface =
        checkSurface(EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0))

    fun createOffscreenSurface(width: Int, height: Int): EGLSurface = checkSurface(
        EGL14.eglCreatePbufferSurface(
            eglDisplay, eglConfig, intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0
        )
    )

    private fun checkSurface(surface: EGLSurface?): EGLSurface {
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw RuntimeException("EGL surface was not created: 0x" + Integer.toHexString(EGL14.eglGetError()))
        }
        return surface
    }

    fun makeCurrent(surface: EGLSurface) {
        // The same surface is bound for both drawing and reading.
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            throw RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
        }
    }

    /**
     * Unlike makeCurrent, a failed swap does not throw; it returns false and leaves the handling
     * to the caller.
     */
    fun swapBuffers(surface: EGLSurface): Boolean = EGL14.eglSwapBuffers(eglDisplay, surface)

    /**
     * Stamps the next frame swapped on surface with nsecs, which an encoder takes as its time.
     */
    fun setPresentationTime(surface: EGLSurface, nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, surface, nsecs)
    }

    fun releaseSurface(surface: EGLSurface) {
        EGL14.eglDestroySurface(eglDisplay, surface)
    }

    fun release() {
        // The context is unbound first so that destroying it takes effect now instead of being
        // deferred while it is still current.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglReleaseThread()
    }

    companion object {
        /**
         * EGL14 defines no constant for this extension attribute, so it is declared here.
         */
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
