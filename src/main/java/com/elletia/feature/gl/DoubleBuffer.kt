/*
 * Holds two framebuffer and texture pairs of the same size, each id kept in a one-element IntArray
 * for the GL calls, so one pair can be sampled while the other is drawn into. swap exchanges the
 * two roles, and release deletes both pairs with the GL context current.
 */
package com.elletia.feature.gl

import android.opengl.GLES20

import com.elletia.library.util.Logger

class DoubleBuffer(val width: Int, val height: Int) {

    var textureIn = IntArray(1)
        private set
    var textureOut = IntArray(1)
        private set
    var fboIn = IntArray(1)
        private set
    var fboOut = IntArray(1)
        private set

    init {
        GLUtils.createFrameBuffers(this.fboIn, this.textureIn, width, height)
        GLUtils.createFrameBuffers(this.fboOut, this.textureOut, width, height)
        Logger.d("DoubleBuffer",
            "After creating texture and fbo (w:$width, h:$height), " +
                    "textureIn = ${this.textureIn[0]}, fboIn = ${this.fboIn[0]}, " +
                    "textureOut = ${this.textureOut[0]}, fboOut = ${this.fboOut[0]}"
        )
    }

    /**
     * Exchanges the IntArray references, not their contents. also captures the old fboOut, the
     * block gives fboOut the old fboIn, and the captured value lands in fboIn. The texture arrays
     * are swapped the same way, so each fbo stays paired with its own texture.
     */
    fun swap() {
        this.fboIn = this.fboOut.also { fboOut = this.fboIn }
        this.textureIn = this.textureOut.also { textureOut = this.textureIn }
    }

    fun release() {
        GLES20.glDeleteFramebuffers(1, this.fboIn, 0)
        GLES20.glDeleteFramebuffers(1, this.fboOut, 0)
        GLUtils.deleteTextures(1, this.textureIn)
        GLUtils.deleteTextures(1, this.textureOut)
        Logger.d("DoubleBuffer",
            "After deleting texture and fbo (w:$width, h:$height), " +
                    "textureIn = ${this.textureIn[0]}, fboIn = ${this.fboIn[0]}, " +
                    "textureOut = ${this.textureOut[0]}, fboOut = ${this.fboOut[0]}"
        )
    }
}
