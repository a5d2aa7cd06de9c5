/*
 * Copies the frame passing through a GL renderer chain into a bitmap, hands it to a listener on
 * the main thread, and returns the input texture untouched. capture and captureProcess first
 * record orientation, mirroring and facing. They then either raise pendingCaptures or post a read
 * of the already drawn frame to the manager's handler. onRender lazily allocates two framebuffers
 * and draws the input into frameFbo, going through scaledFbo and a Gaussian blur when the radius
 * is positive. It serves one pending capture per frame, and onAttach must run before a blurred
 * capture.
 */
package com.elletia.feature.render

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20.glDeleteFramebuffers
import android.opengl.GLES20.glViewport
import android.os.Handler
import android.os.Looper
import android.os.Trace
import com.elletia.feature.gl.GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER
import com.elletia.feature.gl.GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
import com.elletia.feature.gl.GLUtils.IDENTITY_MAT_2X2
import com.elletia.feature.gl.GLUtils.IDENTITY_MAT_4X4
import com.elletia.feature.gl.GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER
import com.elletia.feature.gl.GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
import com.elletia.feature.gl.GLUtils.RECTANGLE_2D_TEXTURE_BUFFER
import com.elletia.feature.gl.GLUtils.RECTANGLE_2D_TEXTURE_MIRROR_X_BUFFER
import com.elletia.feature.gl.GLUtils.RECTANGLE_2D_TEXTURE_MIRROR_X_Y_BUFFER
import com.elletia.feature.gl.GLUtils.RECTANGLE_VERTEX_BUFFER
import com.elletia.feature.gl.GLUtils.TEX_MAT_R270_4X4
import com.elletia.feature.gl.GLUtils.Y_MIRROR_R0_MAT_2X2
import com.elletia.feature.gl.GLUtils.Y_MIRROR_R0_MAT_2X2_F
import com.elletia.feature.gl.GLUtils.Y_MIRROR_R180_MAT_2X2
import com.elletia.feature.gl.GLUtils.createBitmapFromFbo
import com.elletia.feature.gl.GLUtils.createFrameBuffers
import com.elletia.feature.gl.GLUtils.deleteTextures
import com.elletia.feature.gl.GaussianBlurProgram
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * An utility render to capture screen frames.
 *
 * @param frameWidth bitmap width.
 * @param frameHeight bitmap height.
 * @param gaussianBlurRadius gaussian blur radius.
 * @param cacheFrame if not, an immediate capture would request a new frame.
 * @param onScreenFameAvailableListener receives captured frames on the main thread.
 */
class ScreenFrameCapturer constructor(
    private var frameWidth: Int = 0,
    private var frameHeight: Int = 0,
    private var gaussianBlurRadius: Float = 0f,
    private var cacheFrame: Boolean = false,
    private var onScreenFameAvailableListener: OnScreenFameAvailableListener? = null,
) : GLRendererManager.Renderer {

    /**
     * The form the camera modes build their capturers with; the listener may come under any of
     * its names. The size comes from setSize, thumbnail or not; a capturer that is not
     * singleCapture caches every frame; isBlurRequired blurs with BLUR_RADIUS.
     */
    constructor(
        isThumbnail: Boolean = false,
        singleCapture: Boolean = true,
        isBlurRequired: Boolean = false,
        listener: OnScreenFameAvailableListener? = null,
        onFrameAvailableListener: OnScreenFameAvailableListener? = null,
        onScreenFramAvailable: OnScreenFameAvailableListener? = null,
        onScreenFameAvailableListener: OnScreenFameAvailableListener? = null,
    ) : this(
        0, 0, if (isBlurRequired) BLUR_RADIUS else 0f, !singleCapture,
        listener ?: onFrameAvailableListener ?: onScreenFramAvailable ?: onScreenFameAvailableListener
    )

    companion object {
        private const val TAG = "ScreenFrameCapturer"
        // Radius the secondary constructor uses when isBlurRequired is set; a radius of zero means
        // no blur.
        private const val BLUR_RADIUS = 15f
    }

    /**
     * Set in onAttach and cleared in onDetach; the blur branch dereferences gaussianBlurProgram
     * with !!, so it needs onAttach to have run.
     */
    private var glRendererManager: GLRendererManager? = null
    private var gaussianBlurProgram: GaussianBlurProgram? = null

    override var isInit: Boolean = false
    override var markRelease: AtomicBoolean? = null

    var waterMark: Boolean = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Degrees applied in notifyFrameAvailable; 0 skips making a rotated copy.
     */
    private var deviceOrientation = 0
    /**
     * Single-element arrays because the GL helpers write generated names into them; frameFbo holds
     * the last drawn frame that each readback uses.
     */
    private var frameTexture = IntArray(1)
    private var frameFbo = IntArray(1)
    /**
     * Texture coordinate sets per camera, replaced by onSurfaceChange according to display
     * orientation.
     */
    private var frontTexturePositionBuffer = RECTANGLE_2D_TEXTURE_MIRROR_X_Y_BUFFER
    private var backTexturePositionBuffer = RECTANGLE_2D_TEXTURE_MIRROR_X_BUFFER
    /**
     * Starts true so the first onRender allocates the framebuffers; setSize and onDetach set it
     * again.
     */
    private var isSizeChanged = true

    /**
     * Counts requested captures not yet served; onRender serves at most one per frame, so three
     * quick requests take three rendered frames.
     */
    private val pendingCaptures = AtomicInteger(0)

    /**
     * Intermediate target of the blur path, allocated at the same size as frameFbo.
     */
    private var scaledTexture = IntArray(1)
    private var scaledFbo = IntArray(1)

    /**
     * Picks between the two front-camera matrices and, together with isFacingFront, the rotation
     * direction; capture and captureProcess both set it.
     */
    private var mirror = true
    private var isFacingFront: Boolean = true


    /**
     * Locks on this instance; capture, setSize and the other setters do not take this lock.
     */
    @Synchronized
    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {

        try {
            if (isSystraceEnabled) {
                Trace.beginSection("ScreenFrameCapturer")
            }

            // A disabled capturer returns before allocation and before pendingCaptures is read, so
            // requests stay counted until it is enabled again.
            if (!isEnabled) {
                return renderParams.majorTextureIn
            }

            if (isSizeChanged) {
                isSizeChanged = false
                // A zero dimension, which the secondary constructor leaves, falls back to the
                // renderer's own size, e.g. 1080x1920.
                if (this.frameWidth == 0 || this.frameHeight == 0) {
                    Logger.w(
                        TAG, "Frame size must not be 0, replace it with renderer size."
                    )
                    this.frameWidth = renderParams.width
                    this.frameHeight = renderParams.height
                }
                // Refresh local frame fbo and texture.
                deleteTextures(1, frameTexture)
                // Old names are deleted before new ones are created at the current size; on the
                // first pass the arrays still hold 0, which glDeleteFramebuffers ignores.
                glDeleteFramebuffers(1, frameFbo, 0)
                createFrameBuffers(frameFbo, frameTexture, this.frameWidth, this.frameHeight)
                deleteTextures(1, scaledTexture)
                glDeleteFramebuffers(1, scaledFbo, 0)
                // scaledFbo gets the same size as frameFbo, so the blur pass reads and writes at
                // frame resolution.
                createFrameBuffers(scaledFbo, scaledTexture, this.frameWidth, this.frameHeight)
            }

            // Caching draws each enabled frame, keeping frameFbo current for immediate captures at
            // the cost of one extra draw per frame.
            if (cacheFrame) {
                captureFrame(renderParams)
            }

            if (pendingCaptures.get() > 0) {
                pendingCaptures.decrementAndGet()
                // With caching the frame was already drawn just above, so a second draw would
                // repeat the same work.
                if (!cacheFrame) {
                    captureFrame(renderParams)
                }

                // The readback happens here on the rendering thread; the bitmap reaches the
                // listener later on the main thread.
                notifyFrameAvailable()
            }

            // The input texture is passed through unchanged.
            return renderParams.majorTextureIn
        } finally {
            if (isSystraceEnabled) {
                Trace.endSection()
            }
        }
    }

    override fun onAttach(glRendererManager: GLRendererManager) {
        super.onAttach(glRendererManager)
        this.glRendererManager = glRendererManager
        // A new blur program is made per attach and released in onDetach.
        gaussianBlurProgram = GaussianBlurProgram()
    }

    /**
     * The listener field is read when the posted block runs. A listener swapped in by setListener
     * before then gets the frame, and a null one drops it.
     */
    private fun notifyFrameAvailable() {
        val frame = createBitmapFromFbo(frameFbo[0], frameWidth, frameHeight)
        // Orientation 0 delivers the bitmap as read back; any other value delivers a rotated copy.
        if (deviceOrientation != 0) {
            val resultFrame = rotateBitmap(deviceOrientation, frame)
            mainHandler.post {
                onScreenFameAvailableListener?.onScreenFrameAvailable(resultFrame)
            }
        } else {
            mainHandler.post {
                onScreenFameAvailableListener?.onScreenFrameAvailable(frame)
            }
        }
        Logger.d(TAG, "Notify screen frame available.")
    }

    /**
     * Draws the current input texture into frameFbo for the active camera; a negative radius
     * matches neither branch, so frameFbo keeps its previous contents.
     */
    private fun captureFrame(params: GLRendererManager.RenderParams) {
        if (gaussianBlurRadius == 0.0f) {
            // The viewport is set to the frame size because these framebuffers can differ in size
            // from the renderer's surface.
            glViewport(0, 0, frameWidth, frameHeight)
            //draw to local fbo
            if (params.isFrontCamera) {
                // Front camera uses the orientation-dependent front coordinates and one of two
                // matrices chosen by mirror.
                glRendererManager?.textureProgram2D?.draw(
                    RECTANGLE_VERTEX_BUFFER,
                    frontTexturePositionBuffer,
                    params.majorTextureIn,
                    frameFbo[0],
                    if(mirror){Y_MIRROR_R0_MAT_2X2}else{Y_MIRROR_R0_MAT_2X2_F},
                    IDENTITY_MAT_4X4,
                )
            } else {
                // Back camera uses the rear coordinates with a fixed mirror matrix and a
                // 270-degree texture transform.
                glRendererManager?.textureProgram2D?.draw(
                    RECTANGLE_VERTEX_BUFFER,
                    backTexturePositionBuffer,
                    params.majorTextureIn,
                    frameFbo[0],
                    Y_MIRROR_R180_MAT_2X2,
                    TEX_MAT_R270_4X4
                )
            }
        } else if (gaussianBlurRadius > 0) {
            // First pass copies the input unchanged with identity matrices into scaledFbo, so the
            // blur then samples scaledTexture at frame size.
            glViewport(0, 0, frameWidth, frameHeight)
            //draw to scaledFbo
            glRendererManager!!.textureProgram2D?.draw(
                RECTANGLE_VERTEX_BUFFER,
                RECTANGLE_2D_TEXTURE_BUFFER,
                params.majorTextureIn,
                scaledFbo[0],
                IDENTITY_MAT_2X2,
                IDENTITY_MAT_4X4
            )
            // The radius is set on each blurred capture, so setGaussianBlurRadius takes effect on
            // the next drawn frame.
            gaussianBlurProgram!!.setGaussianBlurRadius(gaussianBlurRadius)
            //blur the scaled texture into frameFbo
            if (params.isFrontCamera) {
                // Blur pass writes into frameFbo with the same coordinates and matrices as the
                // plain branch, so blurred and plain captures share orientation.
                gaussianBlurProgram!!.draw(
                    RECTANGLE_VERTEX_BUFFER,
                    frontTexturePositionBuffer,
                    scaledTexture[0],
                    frameWidth,
                    frameHeight,
                    frameFbo[0],
                    frameWidth,
                    frameHeight,
                    if(mirror){Y_MIRROR_R0_MAT_2X2}else{Y_MIRROR_R0_MAT_2X2_F},
                    IDENTITY_MAT_4X4
                )
            } else {
                gaussianBlurProgram!!.draw(
                    RECTANGLE_VERTEX_BUFFER,
                    backTexturePositionBuffer,
                    scaledTexture[0],
                    frameWidth,
                    frameHeight,
                    frameFbo[0],
                    frameWidth,
                    frameHeight,
                    Y_MIRROR_R180_MAT_2X2,
                    TEX_MAT_R270_4X4
                )
            }
        }
    }

    /**
     * Rotates about the bitmap centre. For degree 90 on a non-mirrored front camera, the angle
     * becomes 360 - 90 = 270.
     */
    private fun rotateBitmap(degree: Int, srcBitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        // A non-mirrored front camera frame rotates the opposite way.
        if (isFacingFront && !mirror) {
            matrix.setRotate(
                360f - degree,
                (srcBitmap.width / 2).toFloat(),
                (srcBitmap.height / 2).toFloat()
            )
        } else {
            matrix.setRotate(
                degree.toFloat(),
                (srcBitmap.width / 2).toFloat(),
                (srcBitmap.height / 2).toFloat()
            )
        }
        // The result fits the rotated bounds, so 90 or 270 degrees swaps the sides, e.g. 720x1280
        // becomes 1280x720; filter true smooths the resampling.
        return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
    }

    /**
     * The GL deletions here need the context of the thread that created these objects.
     */
    override fun onDetach(glRendererManager: GLRendererManager) {
        super.onDetach(glRendererManager)
        this.glRendererManager = null
        gaussianBlurProgram?.release()
        gaussianBlurProgram = null

        deleteTextures(1, frameTexture)
        glDeleteFramebuffers(1, frameFbo, 0)
        deleteTextures(1, scaledTexture)
        glDeleteFramebuffers(1, scaledFbo, 0)
        // Zeroed so a later delete or readback does not reuse freed names; isSizeChanged then
        // forces fresh allocation on the first render after reattaching.
        frameTexture[0] = 0
        frameFbo[0] = 0
        scaledTexture[0] = 0
        scaledFbo[0] = 0
        isSizeChanged = true
    }

    /**
     * Only records the size, and an unchanged size does nothing; the framebuffers are rebuilt in
     * the next enabled onRender.
     */
    fun setSize(width: Int, height: Int) {
        if (frameWidth != width || frameHeight != height) {
            frameWidth = width
            frameHeight = height
            isSizeChanged = true
        }
    }

    /**
     * Zero turns blur off, a positive value turns it on, and a negative value makes captureFrame
     * draw nothing.
     */
    fun setGaussianBlurRadius(blurRadius: Float) {
        gaussianBlurRadius = blurRadius
    }

    fun setListener(listener: OnScreenFameAvailableListener?) {
        onScreenFameAvailableListener = listener
    }

    /**
     * Bitmaps arrive on the main looper.
     */
    fun interface OnScreenFameAvailableListener {
        fun onScreenFrameAvailable(bitmap: Bitmap)
    }

    /**
     * -1 picks the dedicated _0 coordinate sets. Otherwise 90 and 270 swap: 0 gives index 0, 90
     * gives (90+180)%360/90 = 3, 180 gives 2 and 270 gives 450%360/90 = 1.
     */
    override fun onSurfaceChange(orientation: Int) {
        super.onSurfaceChange(orientation)
        if (orientation == -1) {
            frontTexturePositionBuffer = FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
            backTexturePositionBuffer = REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
        } else {
            val index = (orientation + if (orientation == 0 || orientation == 180) {
                0
            } else {
                180
            }) % 360 / 90
            frontTexturePositionBuffer = FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[index]
            backTexturePositionBuffer = REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[index]
        }
    }

    override fun onSizeChange(width: Int, height: Int) {
        super.onSizeChange(width, height)
    }

    override fun onCameraSwitch(cameraId: Int) {
        super.onCameraSwitch(cameraId)
    }

    override var isEnabled: Boolean = true //Thread unsafe.

    override fun setRendererCallbackListener(listener: GLRendererManager.RendererCallbackListener) {
        super.setRendererCallbackListener(listener)
    }

    /**
     * Missing providers mean orientation 0 and mirrored.
     */
    fun capture(
        providerOrientation: Provider<Int>? = null,
        providerMirror: Provider<Boolean>? = null,
        isFacingFront: Boolean = true,
        captureImmediately: Boolean = false
    ) {

        deviceOrientation = providerOrientation?.get() ?: 0
        mirror = providerMirror?.get() ?: true
        this.isFacingFront = isFacingFront
        // Immediate mode reads whatever frameFbo already holds without drawing. It shows the
        // latest frame with cacheFrame; otherwise it shows whatever the last captureFrame drew.
        if (captureImmediately) {
            val manager = glRendererManager
            if (manager != null) {
                Logger.d(TAG, "Capture screen frame with current cached frame.")
                // Posting to the manager's handler runs the readback on that thread; a null
                // handler drops the request without logging.
                manager.handler?.post {
                    notifyFrameAvailable()
                }
            } else {
                Logger.e(
                    TAG,
                    "GLRendererManager must not be null when capture screen frame with current cached frame."
                )
            }
        } else {
            Logger.d(TAG, "Capture screen frame with next frame.")
            // Served by the next enabled onRender.
            pendingCaptures.incrementAndGet()
        }
    }

    fun captureProcess(
        providerOrientation: Provider<Int>? = null,
        providerMirror: Provider<Boolean>? = null,
        isFacingFront: Boolean = true,
        waterMark: Boolean = false
    ) {
        Logger.d(TAG, "Capture screen frame with water mark.")

        deviceOrientation = providerOrientation?.get() ?: 0
        mirror = providerMirror?.get() ?: true
        this.isFacingFront = isFacingFront
        this.waterMark = waterMark
        // Disabling stops this renderer's own onRender from serving pendingCaptures.
        this.isEnabled = false
        pendingCaptures.incrementAndGet()
        // Hands this capturer to the manager after the request is counted; a null manager leaves
        // the request counted but unhandled here.
        glRendererManager?.screenFrameCapturerProcess(this)
    }
}
