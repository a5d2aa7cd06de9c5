/*
 * Draws a blurred still of the camera preview onto a window surface while the preview aspect
 * changes. doPrepare allocates a quarter-size framebuffer and a full-scene one. doFreezeTexture
 * copies the current preview texture into the small one. doStartAnimation picks a target rect and
 * starts a ValueAnimator on the main thread. Every second update posts onBlurDraw to the
 * renderer's handler, which blurs the small texture into the full-size framebuffer, draws it into
 * the rect on the window surface, clears padded borders and swaps. doStopAnimation or onDetach
 * ends drawing, and onDetach also frees the GL objects and resets sizes.
 */
package com.elletia.feature.render

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Rect
import android.opengl.GLES20
import android.os.Looper
import android.view.animation.LinearInterpolator
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.gl.EglWindowSurface
import com.elletia.feature.gl.GLUtils
import com.elletia.feature.gl.GaussianBlurProgram
import com.elletia.library.util.Logger
import java.nio.FloatBuffer

class BlurAnimationRender {

    companion object {
        private const val TAG = "BlurAnimationRender"
        /**
         * Starting Gaussian radius set in onAttached, and the base that animated blur levels are
         * added to.
         */
        private const val MIN_BLUR_VALUE = 5f
        private const val MIN_ANIMATION_VALUE = 1f
        private const val MAX_ANIMATION_LEVEL = 1f
        private const val BLUR_ANIMATION_CONTINUE_TIME = 0L
        /**
         * Reference height from which changeAspectRect subtracts the caller's value to get the
         * shift for the aspect rects.
         */
        private const val SCREEN_HEIGHT = 2265
        private const val PREVIEW_HEIGHT = 2265
    }

    private var glRendererManager: GLRendererManager? = null
    private var gaussianBlurProgram: GaussianBlurProgram? = null

    /**
     * Single-element arrays receive GL object names from GLUtils.createFrameBuffers and are handed
     * to the delete calls; the scaled pair holds the quarter-size frozen frame, the gaussBlur pair
     * the full-scene blurred result.
     */
    private var scaledTexture = IntArray(1)
    private var scaledFbo = IntArray(1)
    private var gaussBlurTexture = IntArray(1)
    private var gaussBlurFbo = IntArray(1)

    private var sceneWidth = 0
    private var sceneHeight = 0
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var scaledWidth = 0
    private var scaledHeight = 0
    private var eglWindowSurface: EglWindowSurface? = null

    private var drawPositionBuffer: FloatBuffer? = null

    /**
     * Aspect target areas in surface pixels with y counted from the bottom as GL does, so top is
     * larger than bottom; the 1:1 area spans y 1005 to 2085 across a width of 1080.
     */
    private var rect_1x1 = Rect(0, 2085, 1080, 1005)
    private var rect_2x3 = Rect(0, 1912, 1080, 1192)
    private var rect_4x3 = Rect(0, 2265, 1080, 825)
    private var rect_16x9 = Rect(0, 2265, 1080, 345)
    private var rect_18x9 = Rect(0, 2265, 1080, 0)
    private var currentRect: Rect? = null
    private var cropPadding: IntArray? = null

    /**
     * Blur radius applied by the next onBlurDraw; animator updates rewrite it.
     */
    private var currentBlurLevel = MAX_ANIMATION_LEVEL
    private var currentAnimatedValue = 0f
    /**
     * Last aspect seen by doStartAnimation; 0 means none yet, which makes the next call only
     * record the aspect.
     */
    private var currentAspectValue = 0f
    private var isFrontCamera: Boolean = false
    private var frameCount = 0
    private var previewMirror: Boolean = false

    private var backTexturePositionBuffer: FloatBuffer = GLUtils.RECTANGLE_2D_TEXTURE_BUFFER
    private var frontTexturePositionBuffer: FloatBuffer = GLUtils.RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER

    private var switchBlurAnimator: ValueAnimator? = null

    var isDrawingBlur = false
        private set

    /**
     * Converts a pixel rect to normalized device coordinates in the order bottom-left,
     * bottom-right, top-left, top-right. With a 1080 x 2265 surface the 1:1 rect gives x from -1
     * to 1 and y from 1005/2265*2-1 ≈ -0.11 to 2085/2265*2-1 ≈ 0.84. It depends on the surface
     * size set by doPrepare; while that is 0, float division gives infinite or NaN coordinates.
     */
    private fun createPositionBuffer(rect: Rect) {
        val vertices = FloatArray(8)
        vertices[0] = rect.left.toFloat() / surfaceWidth * 2.0f - 1.0f
        vertices[1] = rect.bottom.toFloat() / surfaceHeight * 2.0f - 1.0f
        vertices[2] = rect.right.toFloat() / surfaceWidth * 2.0f - 1.0f
        vertices[3] = rect.bottom.toFloat() / surfaceHeight * 2.0f - 1.0f
        vertices[4] = rect.left.toFloat() / surfaceWidth * 2.0f - 1.0f
        vertices[5] = rect.top.toFloat() / surfaceHeight * 2.0f - 1.0f
        vertices[6] = rect.right.toFloat() / surfaceWidth * 2.0f - 1.0f
        vertices[7] = rect.top.toFloat() / surfaceHeight * 2.0f - 1.0f

        drawPositionBuffer = GLUtils.createFloatBuffer(vertices)
    }

    fun onAttached(glRendererManager: GLRendererManager) {
        this.glRendererManager = glRendererManager
        gaussianBlurProgram = GaussianBlurProgram()
        gaussianBlurProgram?.setGaussianBlurRadius(MIN_BLUR_VALUE)
    }

    fun changeAspectRect(ratio: Int) {
        // Shift the aspect rects by the distance between the screen height and the given value
        val offset = SCREEN_HEIGHT - ratio
        // A ratio of 2085 gives an offset of 180, which moves the 1:1 rect to y 825..1905. The
        // 18:9 rect is rebuilt at full height with no offset.
        rect_1x1 = Rect(0, 2085 - offset, 1080, 1005 - offset)
        rect_2x3 = Rect(0, 1912 - offset, 1080, 1192 - offset)
        rect_4x3 = Rect(0, SCREEN_HEIGHT - offset, 1080, 825 - offset)
        rect_16x9 = Rect(0, SCREEN_HEIGHT - offset, 1080, 345 - offset)
        rect_18x9 = Rect(0, SCREEN_HEIGHT, 1080, 0)
    }

    /**
     * GL objects are reallocated only when the scene size differs from the stored one, and the
     * surface size is recorded only then. The window surface is stored on every call.
     */
    fun doPrepare(sceneWidth: Int, sceneHeight: Int, surfaceWidth: Int, surfaceHeight: Int,
                  eglWindowSurface: EglWindowSurface) {
        if (this.sceneWidth != sceneWidth || this.sceneHeight != sceneHeight) {
            this.surfaceWidth = surfaceWidth
            this.surfaceHeight = surfaceHeight
            Logger.d(TAG, "size changed from ${this.sceneWidth} X ${this.sceneHeight} to $sceneWidth $sceneHeight")
            // A stored size of zero means nothing is allocated yet (first call or after onDetach),
            // so there is nothing to delete.
            if (this.sceneWidth != 0 && this.sceneHeight != 0) {
                Logger.d(TAG, "size changed need release old textures")
                GLUtils.deleteTextures(1, scaledTexture)
                GLES20.glDeleteFramebuffers(1, scaledFbo, 0)
                GLUtils.deleteTextures(1, gaussBlurTexture)
                GLES20.glDeleteFramebuffers(1, gaussBlurFbo, 0)
            }
            this.sceneWidth = sceneWidth
            this.sceneHeight = sceneHeight
            // Quarter size, truncated: a 1080 x 1440 scene gives a 270 x 360 scaled buffer.
            scaledWidth = (this.sceneWidth * 0.25).toInt()
            scaledHeight = (this.sceneHeight * 0.25).toInt()
            Logger.d(TAG, "sceneWidth = " + this.sceneWidth + " sceneHeight =  " + this.sceneHeight)
            GLUtils.createFrameBuffers(scaledFbo, scaledTexture, scaledWidth, scaledHeight)
            GLUtils.createFrameBuffers(gaussBlurFbo, gaussBlurTexture, this.sceneWidth, this.sceneHeight)
        }
        this.eglWindowSurface = eglWindowSurface
    }

    fun removeEglWindowSurface() {
        this.eglWindowSurface = null
    }

    /**
     * Copies the source texture into the quarter-size framebuffer, with the viewport matching that
     * buffer so the draw fills it. The camera facing stored here selects the position buffer and
     * matrices in onBlurDraw.
     */
    fun doFreezeTexture(srcTextureId: Int, isFrontCamera: Boolean) {
        this.isFrontCamera = isFrontCamera
        GLES20.glViewport(0, 0, scaledWidth, scaledHeight)
        glRendererManager?.textureProgram2D?.draw(GLUtils.RECTANGLE_VERTEX_BUFFER, GLUtils.RECTANGLE_2D_TEXTURE_BUFFER,
                srcTextureId, scaledFbo[0], GLUtils.IDENTITY_MAT_2X2, GLUtils.IDENTITY_MAT_4X4)
    }

    fun doStartAnimation(currentAspectValue: Float) {
        Logger.d(TAG, "doStartAnimation")
        // With no stored aspect, the call only records the aspect and rect; it builds no position
        // buffer and starts no animation.
        if (this.currentAspectValue == 0f) {
            this.currentAspectValue = currentAspectValue
            currentRect = getAspectRect(currentAspectValue)

        } else {
            isDrawingBlur = true
            glRendererManager?.enableNormalFrames(false)
            // Draws with the rect of the larger of the old and new aspects. Going from 4/3 to 1
            // keeps the 4/3 rect and then stores 1; going from 1 to 16/9 uses the 16/9 rect. The
            // aspect must be one getAspectRect knows, or the !! throws.
            if (currentAspectValue > this.currentAspectValue) {
                Logger.d(TAG, "aspect from ${this.currentAspectValue} to $currentAspectValue")
                this.currentAspectValue = currentAspectValue
                currentRect = getAspectRect(currentAspectValue)
                createPositionBuffer(currentRect!!)
            } else {
                Logger.d(TAG, "aspect from ${this.currentAspectValue} to $currentAspectValue")
                currentRect = getAspectRect(this.currentAspectValue)
                createPositionBuffer(currentRect!!)
                this.currentAspectValue = currentAspectValue
            }
            // The animator is always created on the main thread, either directly or by posting, so
            // its callbacks run there.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                createBlurAnimation(0)
            } else {
                ThreadManager.runOnMainThread {
                    createBlurAnimation(0)
                }
            }
        }
    }

    /**
     * Once the flag is cleared, any onBlurDraw task already posted returns without drawing.
     */
    fun doStopAnimation() {
        switchBlurAnimator?.cancel()
        isDrawingBlur = false
    }

    fun setCropPadding(cropPadding: IntArray?) {
        this.cropPadding = cropPadding
    }

    /**
     * Matches by exact float equality, so callers must pass values computed the same way, such as
     * 4f / 3; any other value yields null.
     */
    private fun getAspectRect(aspect: Float): Rect? {
        var rect: Rect? = null
        if (aspect == 1f) {
            rect = rect_1x1
        } else if (aspect == 4f / 3) {
            rect = rect_4x3
        } else if (aspect == 16f / 9) {
            rect = rect_16x9
        } else if (aspect == 18f / 9) {
            rect = rect_18x9
        } else if (aspect == 2f / 3) {
            rect = rect_2x3
        }
        return rect
    }

    private fun onBlurDraw() {
        // The task runs on the renderer handler's thread. The flag and surface are checked when it
        // runs, so a stop or removeEglWindowSurface between posting and running skips the frame.
        glRendererManager?.handler?.post {
            if (eglWindowSurface == null || !isDrawingBlur) {
                return@post
            }
            val startTime = System.currentTimeMillis()
            Logger.d(TAG, "onBlurAnimationDraw begin...")
            gaussianBlurProgram?.setGaussianBlurRadius(currentBlurLevel)
            // First pass: blurs the quarter-size frozen frame into the full-scene framebuffer at
            // the current radius.
            gaussianBlurProgram?.draw(
                    GLUtils.RECTANGLE_VERTEX_BUFFER, GLUtils.RECTANGLE_2D_TEXTURE_BUFFER,
                    scaledTexture[0], scaledWidth, scaledHeight,
                    gaussBlurFbo[0], sceneWidth, sceneHeight
            )
            Logger.d(TAG, "draw blur time = " + (System.currentTimeMillis() - startTime) + " ms")

            // The second pass targets the window surface, so that surface must be made current
            // before the viewport and draw calls.
            eglWindowSurface?.makeCurrent()
            var positionBuffer = backTexturePositionBuffer
            val mirror: FloatArray
            val crop: FloatArray
            // The front camera uses the front position buffer and mirrors only when previewMirror
            // is set; the back camera uses the 90-degree texture matrix instead.
            if (isFrontCamera) {
                positionBuffer = frontTexturePositionBuffer
                mirror = if (previewMirror) GLUtils.Y_MIRROR_R180_MAT_2X2 else GLUtils.IDENTITY_MAT_2X2
                crop = GLUtils.IDENTITY_MAT_4X4
            } else {
                mirror = GLUtils.IDENTITY_MAT_2X2
                crop = GLUtils.TEX_MAT_R90_4X4
            }

            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
            // Target framebuffer 0 is the window surface. drawPositionBuffer limits the blurred
            // image to the chosen aspect rect and must already have been built by
            // doStartAnimation.
            glRendererManager?.textureProgram2D?.draw(drawPositionBuffer!!, positionBuffer,
                    gaussBlurTexture[0], 0, mirror, crop)

            // The border clears come after the draw so they overwrite it, and before the swap so
            // they are shown.
            cropFrame(cropPadding)
            eglWindowSurface?.swapBuffers()
            Logger.d(TAG, "onBlurAnimationDraw really end time = " + (System.currentTimeMillis() - startTime) + " ms...")
        }
    }

    // Clears the padded left, top, right and bottom borders with a dark color
    private fun cropFrame(cropPadding: IntArray?) {
        // Padding is read as left, top, right, bottom at indices 0 to 3. Scissor y counts from the
        // bottom, so a top padding of 100 on a 2265-high surface clears y 2165 to 2265.
        if (cropPadding == null) return
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        if (cropPadding[0] != 0)  {
            GLES20.glScissor(0, 0, cropPadding[0], surfaceHeight)
            GLES20.glClearColor(0.06f, 0.06f, 0.06f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
        if (cropPadding[1] != 0) {
            GLES20.glScissor(0, surfaceHeight - cropPadding[1], surfaceWidth, cropPadding[1])
            GLES20.glClearColor(0.06f, 0.06f, 0.06f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
        if (cropPadding[2] != 0) {
            GLES20.glScissor(surfaceWidth - cropPadding[2], 0, cropPadding[2], surfaceHeight)
            GLES20.glClearColor(0.06f, 0.06f, 0.06f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
        if (cropPadding[3] != 0) {
            GLES20.glScissor(0, 0, surfaceWidth, cropPadding[3])
            GLES20.glClearColor(0.06f, 0.06f, 0.06f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
        // Scissor is turned off so later draws are not clipped to the last band.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    /**
     * Names and sizes are zeroed so the next doPrepare sees a size change, allocates fresh objects
     * and skips the delete.
     */
    fun onDetach() {
        Logger.d(TAG, "onDetached")
        GLUtils.deleteTextures(1, scaledTexture)
        GLES20.glDeleteFramebuffers(1, scaledFbo, 0)
        GLUtils.deleteTextures(1, gaussBlurTexture)
        GLES20.glDeleteFramebuffers(1, gaussBlurFbo, 0)

        scaledTexture[0] = 0
        scaledFbo[0] = 0
        gaussBlurTexture[0] = 0
        gaussBlurFbo[0] = 0
        sceneWidth = 0
        sceneHeight = 0
        switchBlurAnimator?.cancel()
        switchBlurAnimator = null
        gaussianBlurProgram?.release()
        gaussianBlurProgram = null
        Logger.d(TAG, "onDetached done")
        glRendererManager = null
    }

    fun onSurfaceChange(rotation: Int) {
        if (rotation == -1) {
            frontTexturePositionBuffer = GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
            backTexturePositionBuffer = GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
        } else {
            // Rotations 90 and 270 are swapped: 90 gives index 3 and 270 gives (270+180)%360/90 =
            // 1, while 0 and 180 give 0 and 2. Rotation is expected to be -1 or a multiple of 90
            // from 0 to 270.
            val addAngle = if (rotation == 0 || rotation == 180) 0 else 180
            val finalOrientation = (rotation + addAngle) % 360
            val index = (finalOrientation / 90)
            frontTexturePositionBuffer = GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[index]
            backTexturePositionBuffer = GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[index]
        }
    }

    fun setPreviewMirror(previewMirror: Boolean) {
        this.previewMirror = previewMirror
    }

    private fun createBlurAnimation(startDelay: Long) {
        // Any earlier animator is cancelled so that only one drives drawing.
        if (switchBlurAnimator != null) {
            switchBlurAnimator!!.cancel()
            switchBlurAnimator = null
        }
        // With MAX_ANIMATION_LEVEL at 1, both ends are 1, so each update sets the blur level to 5
        // + 1 * 10 = 15.
        switchBlurAnimator = ValueAnimator.ofFloat(2f - MAX_ANIMATION_LEVEL, 1f)
        // The argument sets the duration; both callers pass 0.
        switchBlurAnimator?.duration = startDelay
        switchBlurAnimator?.interpolator = LinearInterpolator()
        switchBlurAnimator?.addUpdateListener { animation ->
            currentAnimatedValue = animation.animatedValue as Float
            currentBlurLevel = MIN_BLUR_VALUE + currentAnimatedValue * 10
            // Draws only on even counts, which is every second update; frameCount is reset when
            // the animation starts.
            if (frameCount++ % 2 == 0) {
                Logger.d(TAG, "onAnimation update required draw $currentBlurLevel")
                onBlurDraw()
            }
        }
        switchBlurAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                frameCount = 0
                // Keeps normal preview frames disabled while the animation runs.
                glRendererManager?.enableNormalFrames(false)
                Logger.d(TAG, "switchBlurAnimator start and set isInSwitchMode true")
            }

            override fun onAnimationEnd(animation: Animator) {
                Logger.d(TAG, "onAnimationEnd")
            }
        })
        switchBlurAnimator?.start()
    }
}
