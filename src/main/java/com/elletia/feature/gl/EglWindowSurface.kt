package com.elletia.feature.gl

import android.view.Surface

/**
 * An EGL window surface of eglCore's context on surface (a preview view or an encoder input
 * surface). release() destroys the EGL surface only; the Surface stays its owner's.
 */
class EglWindowSurface(private val eglCore: EglCore, surface: Surface) {

    private val eglSurface = eglCore.createWindowSurface(surface)

    fun makeCurrent() = eglCore.makeCurrent(eglSurface)

    fun swapBuffers(): Boolean = eglCore.swapBuffers(eglSurface)

    fun setPresentationTime(nsecs: Long) = eglCore.setPresentationTime(eglSurface, nsecs)

    fun release() = eglCore.releaseSurface(eglSurface)
}
