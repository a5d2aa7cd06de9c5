/*
 * Draws the incoming camera texture into an EGL window surface built on the preview Surface, while
 * a BlurAnimationRender can take over output during a blur transition. Setters called from outside
 * (surface, preview area, mirror, orientation) only record state and raise dirty flags. The next
 * onRender, on the rendering thread, rebuilds the window surface or the vertex buffer from those
 * flags. onAttach must come before any frame reaches a valid surface, because surface creation
 * reads the manager's eglCore. Every frame returns renderParams.majorTextureIn unchanged, so any
 * later renderer in the chain gets the same texture.
 */
package com.elletia.feature.render

import android.graphics.Rect
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.view.Surface
import com.elletia.feature.gl.EglWindowSurface
import com.elletia.feature.gl.GLUtils
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 负责将纹理显示在预览窗口上
 */
open class PreviewRender @JvmOverloads constructor(
    private val previewStateCallback: PreviewStateCallback? = null
) : GLRendererManager.Renderer  {
    /*
     * 属性
     */
    override var isInit = false
    override var isEnabled = true
    override var markRelease: AtomicBoolean? = null
    var isCameraPreview = false
    var isFirstFrameAvailable = false
    /*
     * 绘制相关的属性
     */
    protected var frontTexturePositionBuffer: FloatBuffer = GLUtils.RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER
    protected var backTexturePositionBuffer: FloatBuffer = GLUtils.RECTANGLE_2D_TEXTURE_BUFFER
    /**
     * Starts true so the first frame with a valid preview Surface builds the window surface; it is
     * set back to true by every setPreviewSurface call.
     */
    private var isPreviewSurfaceDirty = true
    /**
     * Raised when the preview area or surface size changes (and when the texture size changes in
     * onRender); drawPositionBuffer rebuilds its vertices lazily on the next read.
     */
    protected var isDrawPositionBufferDirty = true

    private var eglWindowSurface: EglWindowSurface? = null

    private var previewSurface: Surface? = null

    protected var previewArea: Rect? = null
    /*
     * 纹理尺寸
     * 注意，该属性表示纹理尺寸，而非预览图像尺寸
     */
    protected var textureWidth = 0
    protected var textureHeight = 0
    protected var surfaceWidth = 0
    protected var surfaceHeight = 0
    private var previewMirror = false
    protected var orientation = 0

    /*
     * 模糊过渡动画的绘制
     */
    private val blurAnimationRender = BlurAnimationRender()

    protected var glRendererManager: GLRendererManager? = null

    public override fun onRender(renderParams: GLRendererManager.RenderParams) : Int {
        return try {
            if (isSystraceEnabled) Trace.beginSection("PreviewRender")
            val eglWindowSurface = windowSurface

            // Fires once for a camera preview: the first rendered frame sets the flag, notifies
            // the callback on the main looper and stops any running blur so the live image shows.
            if (!isFirstFrameAvailable && isCameraPreview) {
                isFirstFrameAvailable = true
                mainHandler.post {
                    previewStateCallback?.onFirstFrameAvailable()
                }
                blurAnimationRender.doStopAnimation()
            }

            val result: Int
            // With no window surface yet (no valid Surface given), nothing is drawn and the input
            // texture passes straight through.
            if (eglWindowSurface == null) {
                result = renderParams.majorTextureIn
            } else {
                blurAnimationRender.doPrepare(
                    renderParams.width,
                    renderParams.height,
                    surfaceWidth,
                    surfaceHeight,
                    eglWindowSurface
                )

                // The blur renderer is handed each frame's texture, so when a transition starts it
                // already holds the latest frame.
                blurAnimationRender.doFreezeTexture(renderParams.majorTextureIn, renderParams.isFrontCamera)

                // While the blur is drawing, that renderer owns the window output, so the plain
                // draw and swap are skipped for this frame.
                if (!blurAnimationRender.isDrawingBlur) {
                    if (glRendererManager != null) {
                        if (textureWidth != renderParams.width || textureHeight != renderParams.height) {
                            isDrawPositionBufferDirty = true
                            textureWidth = renderParams.width
                            textureHeight = renderParams.height
                        }

                        // glGetError returns and clears a pending flag, so this read also keeps
                        // earlier errors out of the after-draw check; errors are only logged,
                        // never thrown.
                        val error = GLES20.glGetError()
                        if (error != 0) {
                            Logger.e(TAG, "GL error before surface render: $error")
                        }
                        eglWindowSurface.makeCurrent()
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
                        // The front camera uses the orientation-dependent front texture
                        // coordinates, and previewMirror only chooses its 2x2 matrix; the back
                        // camera always draws with the identity 2x2 and TEX_MAT_R90_4X4.
                        if (renderParams.isFrontCamera) {
                            glRendererManager!!.textureProgram2D?.draw(
                                drawPositionBuffer,
                                frontTexturePositionBuffer,
                                renderParams.majorTextureIn,
                                0,
                                if (previewMirror) GLUtils.Y_MIRROR_R180_MAT_2X2 else GLUtils.IDENTITY_MAT_2X2,
                                GLUtils.IDENTITY_MAT_4X4
                            )
                        } else {
                            glRendererManager!!.textureProgram2D?.draw(
                                drawPositionBuffer,
                                backTexturePositionBuffer,
                                renderParams.majorTextureIn,
                                0,
                                GLUtils.IDENTITY_MAT_2X2,
                                GLUtils.TEX_MAT_R90_4X4
                            )
                        }

                        // Swapping publishes the frame to the preview Surface; without it nothing
                        // drawn becomes visible.
                        eglWindowSurface.swapBuffers()

                        val errorAfterDraw = GLES20.glGetError()
                        if (errorAfterDraw != 0) {
                            Logger.e(TAG, "GL error after surface render: $errorAfterDraw")
                        }
                    }
                    result = renderParams.majorTextureIn
                } else {
                    result = renderParams.majorTextureIn
                }
            }

            result
        } finally {
            if (isSystraceEnabled) Trace.endSection()
        }
    }

    public override fun onCameraSwitch(cameraId: Int) {
        super.onCameraSwitch(cameraId)
    }

    public override fun onSizeChange(textureWidth: Int, textureHeight: Int) {
        super.onSizeChange(textureWidth, textureHeight)
    }

    public override fun setRendererCallbackListener(listener: GLRendererManager.RendererCallbackListener) {
        super.setRendererCallbackListener(listener)
    }

    /**
     * The backing field is never read; the getter always reports the blur renderer's live state.
     */
    var isDoingBlurAnimation: Boolean = false
        get() = blurAnimationRender.isDrawingBlur

    /*
     * 开启过渡动画
     */
    fun startGaussianBlurTranslation(sharpSigma: Float) {
        blurAnimationRender.doStartAnimation(sharpSigma)
    }

    override fun onAttach(glRendererManager: GLRendererManager) {
        blurAnimationRender.onAttached(glRendererManager)
        this.glRendererManager = glRendererManager
    }

    /**
     * The manager reference is cleared before the EGL surface is released; a later onAttach and a
     * frame on a valid Surface are needed before anything is drawn again.
     */
    override fun onDetach(glRendererManager: GLRendererManager) {
        this.glRendererManager = null
        eglWindowSurface?.release()
        eglWindowSurface = null
        blurAnimationRender.onDetach()
    }

    /**
     * Posted to the GL handler so that makeCurrent and the clear run on the rendering thread. It
     * does nothing if no manager or handler is attached, or if no window surface has been created
     * yet.
     */
    fun clearPreview() {
        if (glRendererManager != null) {
            glRendererManager!!.handler?.post(Runnable {
                if (eglWindowSurface != null) {
                    Logger.d(TAG, "clearPreview")
                    eglWindowSurface?.makeCurrent()
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                    eglWindowSurface?.swapBuffers()
                }
            })
        }
    }

    override fun onSurfaceChange(orientation: Int) {
        super.onSurfaceChange(orientation)
        this.orientation = orientation
        // -1 selects dedicated buffers; other values must give an index 0..3 into the arrays.
        if (orientation == -1) {
            frontTexturePositionBuffer = GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
            backTexturePositionBuffer = GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
        } else {
            // Quarter-turn index: 0→0, 180→(180+0)%360/90=2, 90→(90+180)%360/90=3,
            // 270→(270+180)%360=90, /90=1. The 90 and 270 cases are swapped by the added 180.
            val d = (orientation + (if (orientation == 0 || orientation == 180) 0 else 180)) % 360 / 90
            Logger.d(TAG, "[onSurfaceChange] d = $d")
            frontTexturePositionBuffer = GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[d]
            backTexturePositionBuffer = GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[d]
        }

        blurAnimationRender.onSurfaceChange(orientation)
    }

    /**
     * Lazily builds the EGL surface. If the Surface is null or invalid, the dirty flag stays set,
     * the old EGL surface (possibly null) is returned, and the next frame tries again.
     */
    protected val windowSurface: EglWindowSurface?
        get() {
            val surface = previewSurface
            val error = GLES20.glGetError()
            if (error != 0) {
                Logger.e(TAG, "GL error before create window surface: $error")
            }
            if (isPreviewSurfaceDirty) {
                if (surface != null && surface.isValid) {
                    isPreviewSurfaceDirty = false
                    eglWindowSurface?.release()
                    // Needs glRendererManager and its eglCore to be non-null here; the !! throws
                    // otherwise.
                    eglWindowSurface = EglWindowSurface(
                        glRendererManager!!.eglCore!!, surface
                    )
                }
            }
            val actualError = GLES20.glGetError()
            if (actualError != 0) {
                Logger.e(TAG, "GL error after create window surface: $actualError")
            }
            return eglWindowSurface
        }

    /*
     * 将预览区域换算为归一化设备坐标（y 轴翻转）
     */
    protected var drawPositionBuffer: FloatBuffer = GLUtils.RECTANGLE_VERTEX_BUFFER
        get() {
            // Built from a copy of previewArea in surface pixels, with y flipped because surface
            // rows grow downward while NDC y grows upward. Example: a 1000x2000 surface with area
            // (0,200,1000,1800) gives x -1..1 and y 200/2000*2-1=-0.8 to 1800/2000*2-1=0.8.
            // Vertices come out in the order bottom-left, bottom-right, top-left, top-right.
            if (isDrawPositionBufferDirty) {
                isDrawPositionBufferDirty = false
                val rect = Rect(previewArea)
                rect.top = surfaceHeight - rect.top
                rect.bottom = surfaceHeight - rect.bottom
                val array = FloatArray(8)
                array[0] = (rect.left.toFloat() / surfaceWidth) * 2.0f - 1.0f
                array[1] = (rect.bottom.toFloat() / surfaceHeight) * 2.0f - 1.0f
                array[2] = (rect.right.toFloat() / surfaceWidth) * 2.0f - 1.0f
                array[3] = (rect.bottom.toFloat() / surfaceHeight) * 2.0f - 1.0f
                array[4] = (rect.left.toFloat() / surfaceWidth) * 2.0f - 1.0f
                array[5] = (rect.top.toFloat() / surfaceHeight) * 2.0f - 1.0f
                array[6] = (rect.right.toFloat() / surfaceWidth) * 2.0f - 1.0f
                array[7] = (rect.top.toFloat() / surfaceHeight) * 2.0f - 1.0f
                field = GLUtils.createFloatBuffer(array)
            }
            return field
        }
        private set

    /**
     * Always marks the surface dirty, even for the same Surface, so the next frame recreates the
     * EGL window surface; only a size change invalidates the vertex buffer.
     */
    fun setPreviewSurface(previewSurface: Surface?, width: Int, height: Int) {
        if (surfaceWidth != width || surfaceHeight != height) {
            isDrawPositionBufferDirty = true
        }
        this.isPreviewSurfaceDirty = true
        this.previewSurface = previewSurface
        this.surfaceWidth = width
        this.surfaceHeight = height

        blurAnimationRender.changeAspectRect(height)
    }

    fun setPreviewAreaParams(previewArea: Rect) {
        // Rect equality compares the four coordinates, so passing an equal rect does not rebuild
        // the buffer; the new rect is kept by reference.
        if (previewArea != this.previewArea) {
            Logger.d(TAG, "change preview area")
            isDrawPositionBufferDirty = true
            this.previewArea = previewArea
        }
    }

    fun setPreviewMirror(mirror: Boolean) {
        this.previewMirror = mirror
        blurAnimationRender.setPreviewMirror(mirror)
    }

    interface PreviewStateCallback {
        fun onFirstFrameAvailable()
    }

    /**
     * Used only to move the first-frame callback onto the main thread, whichever thread onRender
     * runs on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "PreviewRender"
    }
}
