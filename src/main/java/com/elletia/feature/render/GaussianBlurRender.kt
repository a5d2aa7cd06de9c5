package com.elletia.feature.render

import android.opengl.GLES20
import android.os.Trace

import com.elletia.feature.gl.GLUtils
import com.elletia.feature.gl.GaussianBlurProgram
import com.elletia.library.util.isSystraceEnabled

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gaussian blur filter renderer
 *
 * This renderer applies a Gaussian blur effect to the camera input texture.
 *
 * Processing pipeline:
 * 1. Downscale camera texture to intermediate buffer (based on scale factor)
 * 2. Apply Gaussian blur on intermediate texture
 * 3. Write blurred result to the full resolution output
 *
 * Performance considerations:
 * - Render at lower resolution (default scale: 0.3 = 30%) to improve performance
 * - Configurable blur radius and scale for quality vs performance trade-offs
 *
 */
class GaussianBlurRender(
    private val blurRadius: Float = 15.0f,
    private var scale: Float = 0.3f
) : GLRendererManager.Renderer {

    companion object {
        private const val TAG = "GaussianBlurRender"
    }

    override var isEnabled = false
    override var isInit: Boolean = false
    override var markRelease: AtomicBoolean? = null

    /**
     * Set only between onAttach and onDetach; onRender skips drawing while it is null.
     */
    private var glRendererManager: GLRendererManager? = null
    private var gaussianBlurProgram: GaussianBlurProgram? = null

    // Scaled (downsampled) texture dimensions
    private var scaledWidth = 0
    private var scaledHeight = 0
    /**
     * Starts true so the first rendered frame allocates the intermediate buffer; after that a
     * scale change, size change or detach sets it again.
     */
    private var isScaledTextureDirty = true

    // Intermediate texture for scaled rendering
    private var scaledTexture = IntArray(1)
    private var scaledFbo = IntArray(1)

    override fun onCameraSwitch(cameraId: Int) {
        super.onCameraSwitch(cameraId)
        // No special handling needed for camera switch
    }

    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection(TAG)
            }

            val rendererManager = glRendererManager
            val blurProgram = gaussianBlurProgram

            if (blurProgram != null && rendererManager != null) {
                // Create or recreate intermediate texture if dimensions changed
                if (isScaledTextureDirty) {
                    // Dimensions come from the current frame and are truncated; for example
                    // 1080x1920 at scale 0.3 gives 324x576.
                    isScaledTextureDirty = false
                    scaledWidth = (renderParams.width * scale).toInt()
                    scaledHeight = (renderParams.height * scale).toInt()

                    // Release old textures
                    GLUtils.deleteTextures(1, scaledTexture)
                    // glDeleteFramebuffers ignores name 0, so on the first pass, before any buffer
                    // exists, this release does nothing.
                    GLES20.glDeleteFramebuffers(1, scaledFbo, 0)

                    // Create new intermediate FBO
                    GLUtils.createFrameBuffers(
                        scaledFbo, scaledTexture,
                        scaledWidth, scaledHeight
                    )
                }

                // 1. Downscale the input texture to intermediate buffer
                // Set viewport to intermediate buffer size
                GLES20.glViewport(0, 0, scaledWidth, scaledHeight)
                // The viewport set above limits this draw to the intermediate size, so the full
                // camera frame is shrunk into scaledFbo.
                rendererManager.textureProgram2D?.draw(
                    GLUtils.RECTANGLE_VERTEX_BUFFER,
                    GLUtils.RECTANGLE_2D_TEXTURE_BUFFER,
                    renderParams.majorTextureIn,
                    scaledFbo[0],
                    GLUtils.IDENTITY_MAT_2X2,
                    GLUtils.IDENTITY_MAT_4X4
                )

                // 2. Apply Gaussian blur on the intermediate texture
                // and output to final buffer
                blurProgram.draw(
                    GLUtils.RECTANGLE_VERTEX_BUFFER,
                    GLUtils.RECTANGLE_2D_TEXTURE_BUFFER,
                    scaledTexture[0],
                    scaledWidth,
                    scaledHeight,
                    renderParams.majorFbOut,
                    renderParams.width,
                    renderParams.height
                )
            }

            // The output texture is returned whether or not the blur ran this frame.
            return renderParams.majorTextureOut
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
    }

    override fun onSizeChange(width: Int, height: Int) {
        super.onSizeChange(width, height)
        isScaledTextureDirty = true
    }

    override fun onSurfaceChange(surfaceId: Int) {
        super.onSurfaceChange(surfaceId)
        // No special handling needed for surface change
    }

    override fun setRendererCallbackListener(callbackListener: GLRendererManager.RendererCallbackListener) {
        super.setRendererCallbackListener(callbackListener)
        // No callbacks needed for Gaussian blur filter
    }

    override fun onAttach(rendererManager: GLRendererManager) {
        super.onAttach(rendererManager)
        this.glRendererManager = rendererManager
        // Initialize Gaussian blur shader program
        gaussianBlurProgram = GaussianBlurProgram()
        // The constructor radius is applied here; a radius passed to setGaussianBlurParams before
        // attach is not kept.
        gaussianBlurProgram!!.setGaussianBlurRadius(blurRadius)
    }

    override fun onDetach(rendererManager: GLRendererManager) {
        super.onDetach(rendererManager)
        this.glRendererManager = null

        // Release intermediate texture
        GLUtils.deleteTextures(1, scaledTexture)
        GLES20.glDeleteFramebuffers(1, scaledFbo, 0)
        // Zeroed so a later delete on these arrays passes name 0, which GL ignores for
        // framebuffers.
        scaledTexture[0] = 0
        scaledFbo[0] = 0
        isScaledTextureDirty = true

        // Release Gaussian blur program
        gaussianBlurProgram?.release()
        gaussianBlurProgram = null
    }

    /**
     * Set Gaussian blur parameters
     * @param radius Blur radius (higher = more blur)
     * @param scale Render scale of the intermediate buffer (lower = more performance improvement)
     */
    fun setGaussianBlurParams(radius: Float, scale: Float) {
        gaussianBlurProgram?.setGaussianBlurRadius(radius)
        // Exact comparison: repeating the current scale keeps the existing buffer instead of
        // reallocating it.
        if (this.scale != scale) {
            isScaledTextureDirty = true
            this.scale = scale
        }
    }

}
