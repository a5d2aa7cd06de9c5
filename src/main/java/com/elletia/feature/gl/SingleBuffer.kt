/*
 * Owns one framebuffer and texture of the given size, created through GLUtils on construction and
 * deleted together by release.
 */
package com.elletia.feature.gl

import android.opengl.GLES20

class SingleBuffer  (val width: Int, val height: Int) {

    var texture = IntArray(1)
        private set
    var framebuffer = IntArray(1)
        private set

    init {
        GLUtils.createFrameBuffers(this.framebuffer, this.texture, width, height)
    }

    fun release() {
        GLES20.glDeleteFramebuffers(1, this.framebuffer, 0)
        GLUtils.deleteTextures(1, this.texture)
    }
}
