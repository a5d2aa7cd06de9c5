/*
 * Renders the incoming main texture into an offscreen, texture-backed framebuffer of a settable
 * size on every frame, and hands the caller's output texture back unchanged. The manager link is
 * set in onAttach and cleared in onDetach, and onRender needs it set. setSize only records the new
 * size and raises a flag; the next onRender then deletes and rebuilds the texture and framebuffer
 * before it draws. onSurfaceChange picks the texture-coordinate buffers that later draws use, with
 * separate buffers for the front and back cameras.
 */
package com.elletia.feature.render

import android.opengl.GLES20
import android.os.Trace
import android.util.Size
import com.elletia.feature.gl.GLUtils
import com.elletia.library.util.isSystraceEnabled
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 每帧将预览纹理绘制到缩略图帧缓冲（snFbo），前置与后置摄像头使用不同的纹理坐标与变换矩阵。
 */
open class ScreenNailRender(
    private var screenNailWidth: Int,
    private var screenNailHeight: Int
) : GLRendererManager.Renderer {

    private var glRendererManager: GLRendererManager? = null

    override var markRelease: AtomicBoolean? = null
    override var isInit: Boolean = false
    override var isEnabled: Boolean = true
    /**
     * These are single-slot arrays because the GL create and delete calls take an array plus an
     * offset. Slot 0 holds the name, which is 0 before the first render and after onDetach.
     */
    var snTexture = IntArray(1)
    var snFbo = IntArray(1)

    private var frontTexturePositionBuffer: FloatBuffer = GLUtils.RECTANGLE_2D_TEXTURE_MIRROR_X_Y_BUFFER
    private var backTexturePositionBuffer: FloatBuffer = GLUtils.RECTANGLE_2D_TEXTURE_MIRROR_X_BUFFER
    /**
     * Starts true so that the first onRender creates the framebuffer; setSize and onDetach raise
     * it again.
     */
    private var isSizeChanged = true

    override fun onSurfaceChange(rotation: Int) {
        super.onSurfaceChange(rotation)
        if (rotation == -1) {
            frontTexturePositionBuffer = GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
            backTexturePositionBuffer = GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
        } else {
            // Maps rotation to a table index with 90 and 270 swapped: 0 gives 0, 180 gives 2, 90
            // gives (270%360)/90 = 3, and 270 gives (450%360)/90 = 1. The value -1 takes the
            // branch above and uses the fixed _0 buffers instead.
            val orientationIndex = (if (rotation == 0 || rotation == 180) {
                rotation % 360
            } else {
                (rotation + 180) % 360
            }) / 90

            frontTexturePositionBuffer =
                GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[orientationIndex]
            backTexturePositionBuffer =
                GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[orientationIndex]
        }
    }

    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection(TAG)
            }

            // The GL objects are rebuilt here rather than in setSize, so a resize takes effect on
            // the next frame. The old texture and framebuffer are deleted first so each rebuild
            // leaves one pair. glDeleteFramebuffers ignores a name of 0, as on the first frame.
            if (isSizeChanged) {
                isSizeChanged = false
                GLUtils.deleteTextures(1, snTexture)
                GLES20.glDeleteFramebuffers(1, snFbo, 0)
                GLUtils.createFrameBuffers(snFbo, snTexture, screenNailWidth, screenNailHeight)
            }

            GLES20.glViewport(0, 0, screenNailWidth, screenNailHeight)
            // glRendererManager!! throws if this runs before onAttach or after onDetach, and a
            // null textureProgram2D skips the draw. Both branches draw into snFbo[0] with the same
            // 2x2 matrix; the back camera uses TEX_MAT_R90_4X4 where the front uses the identity.
            if (renderParams.isFrontCamera) {
                glRendererManager!!.textureProgram2D?.draw(
                    GLUtils.RECTANGLE_VERTEX_BUFFER,
                    frontTexturePositionBuffer,
                    renderParams.majorTextureIn,
                    snFbo[0],
                    GLUtils.Y_MIRROR_R0_MAT_2X2,
                    GLUtils.IDENTITY_MAT_4X4
                )
            } else {
                glRendererManager!!.textureProgram2D?.draw(
                    GLUtils.RECTANGLE_VERTEX_BUFFER,
                    backTexturePositionBuffer,
                    renderParams.majorTextureIn,
                    snFbo[0],
                    GLUtils.Y_MIRROR_R0_MAT_2X2,
                    GLUtils.TEX_MAT_R90_4X4
                )
            }
            // The drawing into snFbo is a side output; the texture passed on is the output texture
            // supplied in renderParams, which is not touched here.
            return renderParams.majorTextureOut
        } finally {
            // Because this runs in finally, the trace section opened above is closed even if
            // drawing throws.
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
    }

    val width: Int
        get() = screenNailWidth

    val height: Int
        get() = screenNailHeight

    fun setSize(size: Size) {
        if (screenNailWidth != size.width || screenNailHeight != size.height) {
            screenNailWidth = size.width
            screenNailHeight = size.height
            isSizeChanged = true
        }
    }

    fun getScreenNailFbo(): Int {
        return snFbo[0]
    }

    override fun onAttach(glRendererManager: GLRendererManager) {
        this.glRendererManager = glRendererManager
    }

    override fun onDetach(glRendererManager: GLRendererManager) {
        GLUtils.deleteTextures(1, snTexture)
        GLES20.glDeleteFramebuffers(1, snFbo, 0)
        snTexture[0] = 0
        snFbo[0] = 0
        // Raising the flag makes a later attach and render recreate the objects from the current
        // size.
        isSizeChanged = true

        this.glRendererManager = null
    }

    companion object {
        private const val TAG = "ScreenNailRender"
    }
}
