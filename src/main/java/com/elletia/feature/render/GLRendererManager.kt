/*
 * Runs a camera preview pipeline on one dedicated GL thread. Two external OES textures receive
 * frames from a major and a minor camera SurfaceTexture. Each frame callback draws the OES image
 * into a 2D framebuffer and passes it through an ordered chain of local renderers, then global
 * renderers. Renderers ping-pong between the input and output halves of the DoubleBuffer picked by
 * textureIndex, and the texture each one returns decides whether the halves swap. The major frame
 * listener picks one path per frame: a pending picture capture, a one-shot screen-frame capture,
 * or the normal draw. Most setters post to the GL thread, so the renderer lists and buffers change
 * only there; setMajorCameraSurfaceSize must run before the first frame so the buffers exist.
 */
package com.elletia.feature.render

import android.graphics.SurfaceTexture
import android.opengl.EGLContext
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.util.Size
import android.view.Surface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import com.elletia.camera.mode.photo.party.partyPanorama.PartyPanoramaMode
import com.elletia.feature.gl.DoubleBuffer
import com.elletia.feature.gl.EglCore
import com.elletia.feature.gl.GLThread
import com.elletia.feature.gl.GLUtils
import com.elletia.feature.gl.SingleBuffer
import com.elletia.feature.gl.TextureProgram
import com.elletia.feature.media.VideoRecorderRender
import com.elletia.feature.util.TimeSyncController
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A manager work in a single thread GL environment. If want to share GPU resources
 * with this, others must work in GL thread which Provided and Managed by this.
 */
class GLRendererManager(private val lifecycle: Lifecycle) : LifecycleObserver {

    /**
     * Chooses which entry of doubleBuffer and captureBuffer a frame uses. setOrientation sets it
     * to 0 for orientations 0 and 180 and to 1 for 90 and 270. setPanoSelfTextureSize forces it to
     * 0 because panoSelfieBuffer holds a single entry.
     */
    private var textureIndex: Int = 0
    /**
     * Last real orientation given to setOrientation (a reset with -1 leaves it unchanged). It is
     * passed to renderers through onSurfaceChange when they attach, and to the capturers just
     * before they render.
     */
    private var orientation: Int = 0

    /**
     * Set to true only at the end of the release post, so it stays false until the GL thread has
     * actually freed the resources.
     */
    private var isReleased = false

    /**
     * Every draw, renderer-list change and buffer rebuild runs on this thread. The SurfaceTextures
     * are created inside a post to its handler, so by Android's SurfaceTexture rules their frame
     * callbacks arrive on this thread's looper.
     */
    private val glThread = GLThread("GLRendererThread", 3)
    /**
     * Built with glThread's EGLContext and handed out through getLoadThread for loading resources
     * off the render thread.
     */
    private val glLoadThread =
        GLThread("GLLoadThread", 3, glThread.eglCore?.eglContext)

    /**
     * Read once at construction. init and takePicture post through it, while the other methods
     * read glThread.handler each time.
     */
    var handler: Handler? = glThread.handler

    /**
     * Draws camera OES textures into 2D framebuffers; it is created in the init post and freed in
     * release.
     */
    private var textureProgramOES: TextureProgram? = null
    /**
     * 2D texture program used for the pano selfie copy; its getter is public so renderers can
     * share it.
     */
    var textureProgram2D: TextureProgram? = null
        private set

    /**
     * Local renderers run first on every preview frame, and only they run on the picture, pano
     * selfie and screen-capture paths.
     */
    private val localRenderers = ArrayList<Renderer>()
    /**
     * Global renderers run after the local ones on preview frames only. They continue from
     * whatever texture the local chain left as input.
     */
    private val globalRenderers = ArrayList<Renderer>()

    /**
     * Two preview ping-pong buffers, one for each orientation class. setMajorCameraSurfaceSize
     * builds index 0 as DoubleBuffer(height, width) and index 1 as DoubleBuffer(width, height) of
     * the preview size.
     */
    private var doubleBuffer = ArrayList<DoubleBuffer>(2)
    /**
     * Same two-entry layout as doubleBuffer, sized from captureSize and used only by
     * onPictureTaken.
     */
    private var captureBuffer = ArrayList<DoubleBuffer>(2)
    /**
     * Holds at most one buffer, rebuilt on every setPanoSelfTextureSize call.
     */
    private var panoSelfieBuffer = ArrayList<DoubleBuffer>(1)

    /**
     * When non-null the manager is in dual-camera mode: minor frames drive onDrawFrame and major
     * frames only latch their image. setMinorCameraSurfaceSize creates it and
     * setMajorCameraSurfaceSize frees it.
     */
    private var minorSingleBuffer: SingleBuffer? = null

    /**
     * Quad geometry and texture coordinates shared by every OES-to-2D draw.
     */
    private var textureVertexBuffer = GLUtils.RECTANGLE_VERTEX_BUFFER
    private var texturePositionBuffer = GLUtils.RECTANGLE_2D_TEXTURE_BUFFER

    /**
     * Rear and front matrices are picked per draw by isFrontCamera, and setOrientation replaces
     * all four.
     */
    private var rearTextureMatrix = GLUtils.TEX_MAT_R90_4X4
    private var frontTextureMatrix = GLUtils.IDENTITY_MAT_4X4

    private var rearVertexMatrix = GLUtils.Y_MIRROR_R0_MAT_2X2
    private var frontVertexMatrix = GLUtils.IDENTITY_MAT_2X2

    /**
     * Size last reported to renderers through onSizeChange. It stays null until the first
     * setMajorCameraSurfaceSize post and is compared on later calls to decide whether to rebuild
     * the buffers.
     */
    private var majorSurfaceSize: Size? = null
    private var majorSurfaceTexture: SurfaceTexture? = null
    private var majorSurface: Surface? = null
    /**
     * Single-element array because GLUtils.createExternalOESTextures fills an array. release
     * resets the id to 0.
     */
    private var majorOesTextures = intArrayOf(0)
    /**
     * Written on the caller's thread and read on the GL thread during every draw.
     */
    private var isFrontCamera = false

    private var minorSurfaceSize: Size? = null
    private var minorSurfaceTexture: SurfaceTexture? = null
    private var minorSurface: Surface? = null
    /**
     * Minor-camera counterpart of majorOesTextures, created in the same init post.
     */
    private var minorOesTextures = intArrayOf(0)

    private var stateCallback: StateCallback? = null

    /**
     * When sync is on, face data is stored by timestamp in faceSyncController and looked up with
     * each frame's SurfaceTexture timestamp. When it is off, the latest value from onFaceDetection
     * is reused for every frame.
     */
    private var enableFaceDataSync = false
    private var currentFaceData: List<FaceData>? = null
    /**
     * Unlike face data, RGBA data becomes null on each frame while sync is off.
     */
    private var enableRgbaDataSync = false
    private var currentRGBAData: PreviewData? = null

    var faceSyncController: TimeSyncController<List<FaceData>>? = null
        private set

    var rgbaSyncController: TimeSyncController<PreviewData>? = null

    /**
     * Gates only onDrawFrame. Picture capture and screen capture still run while it is false.
     */
    private var enableNormalFrames = true
    private var enableTextureRotate = true
    private var enableOnlyDrawOES = false
    /**
     * Counts preview frames still to drop; enablePreviewSkip sets it and onDrawFrame counts it
     * down.
     */
    private var skipFrameNumber = 0

    /**
     * Created by setMajorCameraSurfaceSize only when a captureSize is given. Until then a picture
     * request logs an error and produces nothing.
     */
    private var captureRenderer: ScreenFrameCapturer? = null

    private var jpegOrientation: Provider<Int>? = null
    private var jpegMirror: Provider<Boolean>? = null
    /**
     * Set by takePicture on the GL thread and consumed by the next major frame.
     */
    private var enablePictureTaken = false

    /**
     * One-shot capturer: the next major frame runs it once and then clears it, unless a picture
     * request takes priority on that frame.
     */
    private var screenFrameCapturerProcess: ScreenFrameCapturer? = null

    /**
     * Registers as a lifecycle observer right away. All GL objects are created later in a post to
     * the GL thread, because they need that thread's current EGL context.
     */
    init {
        Logger.d(TAG, "New GLRendererManager instance.")

        isReleased = false

        lifecycle.addObserver(this)

        // The programs are created before the textures in the same post, so both exist by the time
        // the first frame callback can fire.
        handler?.post {
            textureProgramOES = TextureProgram(TextureProgram.TextureType.TEXTURE_OES)
            textureProgram2D = TextureProgram(TextureProgram.TextureType.TEXTURE_2D)

            // Each OES texture backs a SurfaceTexture and a Surface. The Surface is what the
            // camera writes into, handed out by getCameraSurface and the size callbacks.
            GLUtils.createExternalOESTextures(majorOesTextures)
            majorSurfaceTexture = SurfaceTexture(majorOesTextures[0])
            majorSurface = Surface(majorSurfaceTexture)
            majorSurfaceTexture!!.setOnFrameAvailableListener(OnMajorFrameAvailableListener())
            Logger.d(TAG, "Create camera surface: $majorSurfaceTexture")

            GLUtils.createExternalOESTextures(minorOesTextures)
            minorSurfaceTexture = SurfaceTexture(minorOesTextures[0])
            minorSurface = Surface(minorSurfaceTexture)
            minorSurfaceTexture!!.setOnFrameAvailableListener(OnMinorFrameAvailableListener())
            Logger.d(TAG, "Create minor camera surface: $minorSurfaceTexture")
        }

        // The sync controllers are created on the constructor's thread, outside the GL post, so
        // onFaceDetection can use them immediately.
        faceSyncController = TimeSyncController<List<FaceData>>()
        rgbaSyncController = TimeSyncController<PreviewData>()
    }

    /**
     * Renders one preview frame. It draws the camera OES image into the current input framebuffer,
     * fetches face and RGBA data for the frame timestamp, then runs the local and then the global
     * renderers. Example of the skip counter: after enablePreviewSkip(2), the next two calls leave
     * it at 1 and then 0 and return, and the third call renders.
     */
    private fun onDrawFrame() {
        if (!enableNormalFrames) {
            return
        }

        if (skipFrameNumber > 0) {
            skipFrameNumber--
            Logger.w(TAG, "onDrawFrame will skip, skipFrameNumber:$skipFrameNumber")
            return
        }

        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("RenderFrame")
            }

            // Frames that arrive while the lifecycle is below RESUMED are latched by the listener
            // but not drawn.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // Requires doubleBuffer to be filled by setMajorCameraSurfaceSize; if it is empty,
                // indexing with textureIndex throws.
                var textureIn = doubleBuffer[textureIndex].textureIn[0]
                var textureOut = doubleBuffer[textureIndex].textureOut[0]

                // -1 tells renderers that no minor texture or framebuffer exists for this frame.
                val minorTextureId = if (minorSingleBuffer != null) minorSingleBuffer!!.texture[0] else -1
                val minorFBOId = if (minorSingleBuffer != null) minorSingleBuffer!!.framebuffer[0] else -1

                var fboIn = doubleBuffer[textureIndex].fboIn[0]
                var fboOut = doubleBuffer[textureIndex].fboOut[0]
                val width = doubleBuffer[textureIndex].width
                val height = doubleBuffer[textureIndex].height

                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("OES To 2D")
                    }

                    // With enableOnlyDrawOES on, no camera image is written into fboIn this frame,
                    // and renderers receive whatever the input texture already holds.
                    if (!enableOnlyDrawOES) {
                        GLES20.glViewport(0, 0, width, height)
                        textureProgramOES!!.draw(
                            textureVertexBuffer,
                            texturePositionBuffer,
                            majorOesTextures[0],
                            fboIn,
                            if (isFrontCamera) frontVertexMatrix else rearVertexMatrix,
                            if (isFrontCamera) frontTextureMatrix else rearTextureMatrix
                        )
                        // In dual-camera mode the minor OES image is drawn into the minor
                        // framebuffer with the same matrices and the viewport set just above.
                        if (minorSingleBuffer != null) {
                            textureProgramOES!!.draw(
                                textureVertexBuffer,
                                texturePositionBuffer,
                                minorOesTextures[0],
                                minorFBOId,
                                if (isFrontCamera) frontVertexMatrix else rearVertexMatrix,
                                if (isFrontCamera) frontTextureMatrix else rearTextureMatrix
                            )
                        }
                    }
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection() // OES To 2D
                    }
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Wait Face Data")
                    }
                    // The lookup key is the timestamp of the image latched by updateTexImage, so
                    // face data is matched to the frame being drawn.
                    currentFaceData = if (enableFaceDataSync) {
                        faceSyncController?.getDataWithTimestamp(
                            majorSurfaceTexture!!.timestamp
                        )
                    } else {
                        currentFaceData
                    }
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection() // Wait Face Data
                    }
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Wait RGBA data")
                    }
                    currentRGBAData = if (enableRgbaDataSync) {
                        rgbaSyncController?.getDataWithTimestamp(
                            majorSurfaceTexture!!.timestamp
                        )
                    } else {
                        null
                    }
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection() // Wait RGBA data
                    }
                }

                // Each renderer returns the texture that now holds its output. Returning textureIn
                // keeps the buffer as it is. Returning textureOut swaps the halves, so the next
                // renderer reads that output as its input. For example, if A returns textureOut,
                // the swap makes A's output B's textureIn. Any other value throws.
                for (renderer in localRenderers) {
                    if (!renderer.isEnabled) {
                        continue
                    }

                    val result =
                        renderer.onRender(
                            RenderParams(
                                textureIn, fboIn, textureOut, fboOut,
                                minorTextureId,
                                minorFBOId,
                                width, height,
                                majorSurfaceTexture!!.timestamp, isFrontCamera, currentFaceData, currentRGBAData, this
                            )
                        )
                    // GL errors are checked only after local renderers; an error is logged and the
                    // chain continues.
                    val errno = GLES20.glGetError()
                    if (errno != GLES20.GL_NO_ERROR) {
                        Logger.e(TAG, "Renderer($renderer) exception, GL errno: $errno")
                    }
                    when (result) {
                        textureIn -> {}
                        textureOut -> {
                            doubleBuffer[textureIndex].swap()
                            textureIn = doubleBuffer[textureIndex].textureIn[0]
                            textureOut = doubleBuffer[textureIndex].textureOut[0]
                            fboIn = doubleBuffer[textureIndex].fboIn[0]
                            fboOut = doubleBuffer[textureIndex].fboOut[0]
                        }

                        else -> throw RuntimeException("Result texture must be textureIn or textureOut.")
                    }
                }

                // Same swap contract as the local loop, continuing from the texture the local
                // renderers finished on.
                for (renderer in globalRenderers) {
                    if (!renderer.isEnabled) {
                        continue
                    }

                    val result =
                        renderer.onRender(
                            RenderParams(
                                textureIn, fboIn, textureOut, fboOut,
                                minorTextureId,
                                minorFBOId,
                                width, height,
                                majorSurfaceTexture!!.timestamp, isFrontCamera, currentFaceData, currentRGBAData, this
                            )
                        )
                    when (result) {
                        textureIn -> {}
                        textureOut -> {
                            doubleBuffer[textureIndex].swap()
                            textureIn = doubleBuffer[textureIndex].textureIn[0]
                            textureOut = doubleBuffer[textureIndex].textureOut[0]
                            fboIn = doubleBuffer[textureIndex].fboIn[0]
                            fboOut = doubleBuffer[textureIndex].fboOut[0]
                        }

                        else -> throw RuntimeException("Result texture must be textureIn or textureOut.")
                    }
                }
            }
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection() // RenderFrame
            }
        }
    }

    /**
     * Runs on the caller's thread without posting, so it must be called where the GL context is
     * current. It copies the given texture into the pano buffer with mirrored coordinates and runs
     * the enabled local renderers except PanoSelfieRender. It then reads the final texture back as
     * JPEG bytes for the callback.
     */
    private fun onPanoSelfieImage(oesTextureId: Int, selfiePictureCallback: PartyPanoramaMode.SelfiePictureCallback?) {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("onPanoSelfieImage")
            }

            // panoSelfieBuffer has one entry, so this relies on setPanoSelfTextureSize having just
            // set textureIndex to 0.
            val doubleBuffer = panoSelfieBuffer[textureIndex]
            var texturrIn = doubleBuffer.textureIn[0]
            var texturrOut = doubleBuffer.textureOut[0]
            var framebuffterIn = doubleBuffer.fboIn[0]
            var framebuffterOut = doubleBuffer.fboOut[0]
            val width = doubleBuffer.width
            val height = doubleBuffer.height

            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("Copy To 2D")
                }
                GLES20.glViewport(0, 0, width, height)
                textureProgram2D!!.draw(
                    GLUtils.RECTANGLE_VERTEX_BUFFER,
                    GLUtils.RECTANGLE_2D_TEXTURE_MIRROR_X_Y_BUFFER,
                    oesTextureId,
                    framebuffterIn,
                    GLUtils.Y_MIRROR_R0_MAT_2X2_F,
                    GLUtils.IDENTITY_MAT_4X4
                )
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection() // Copy To 2D
                }
            }

            for (renderer in localRenderers) {
                if (renderer is PanoSelfieRender) {
                    continue
                }
                if (!renderer.isEnabled) {
                    continue
                }
                // No minor texture takes part here, so the minor ids are passed as 0.
                val result =
                    renderer.onRender(
                        RenderParams(
                            texturrIn,
                            framebuffterIn,
                            texturrOut,
                            framebuffterOut, 0, 0, width, height, majorSurfaceTexture!!.timestamp,
                            isFrontCamera, currentFaceData, currentRGBAData, this
                        )
                    )
                when (result) {
                    texturrIn -> {}
                    texturrOut -> {
                        panoSelfieBuffer[textureIndex].swap()
                        texturrIn = panoSelfieBuffer[textureIndex].textureIn[0]
                        texturrOut = panoSelfieBuffer[textureIndex].textureOut[0]
                        framebuffterIn = panoSelfieBuffer[textureIndex].fboIn[0]
                        framebuffterOut = panoSelfieBuffer[textureIndex].fboOut[0]
                    }

                    else -> throw RuntimeException("Result texture must be textureIn or textureOut.")
                }
                Logger.d(TAG, "onPanoSelfieImage  renderer = $renderer")
            }
            // After the loop the latest result is always in texturrIn, because every swap moves
            // the output into the input slot.
            selfiePictureCallback?.run {
                val byteArray = GLUtils.readTextureToJPG(texturrIn, width, height)
                selfiePictureCallback.saveselfiePanoPicture(byteArray)
            }
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection() // onPanoSelfieImage
            }
        }
    }

    /**
     * Renders one frame at capture size for a still picture. Local renderers are told the capture
     * size first and afterwards the preview size from majorCameraSurfaceWidth and
     * majorCameraSurfaceHeight, which are 0 while majorSurfaceSize is null. Global renderers are
     * skipped.
     */
    private fun onPictureTaken() {
        // Local copy so the null check smart-casts; the later calls read the field again with !!.
        val captureRenderer = captureRenderer
        if (captureRenderer == null) {
            Logger.e(TAG, "onPictureTaken failed because captureRenderer is null")
            return
        }

        // The JPEG orientation and mirror providers stored by takePicture are handed to the
        // capturer before the frame is rendered.
        captureRenderer.capture(jpegOrientation, jpegMirror, isFrontCamera)

        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("PictureTaken")
            }

            // Picks the capture buffer that matches the current orientation class, the same way
            // the preview uses doubleBuffer.
            val doubleBuffer = captureBuffer[textureIndex]
            var texturrIn = doubleBuffer.textureIn[0]
            var texturrOut = doubleBuffer.textureOut[0]
            var framebuffterIn = doubleBuffer.fboIn[0]
            var framebuffterOut = doubleBuffer.fboOut[0]
            val width = doubleBuffer.width
            val height = doubleBuffer.height

            for (render in localRenderers) {
                render.onSizeChange(width, height)
            }

            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("OES To 2D")
                }
                GLES20.glViewport(0, 0, width, height)

                textureProgramOES!!.draw(
                    textureVertexBuffer,
                    texturePositionBuffer,
                    majorOesTextures[0],
                    framebuffterIn,
                    if (isFrontCamera) frontVertexMatrix else rearVertexMatrix,
                    if (isFrontCamera) frontTextureMatrix else rearTextureMatrix
                )
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection() // OES To 2D
                }
            }

            for (renderer in localRenderers) {
                if (!renderer.isEnabled) {
                    continue
                }

                val result =
                    renderer.onRender(
                        RenderParams(
                            texturrIn, framebuffterIn, texturrOut, framebuffterOut,
                            0, 0,
                            width, height,
                            majorSurfaceTexture!!.timestamp, isFrontCamera, currentFaceData, currentRGBAData, this
                        )
                    )
                when (result) {
                    texturrIn -> {}
                    texturrOut -> {
                        captureBuffer[textureIndex].swap()
                        texturrIn = captureBuffer[textureIndex].textureIn[0]
                        texturrOut = captureBuffer[textureIndex].textureOut[0]
                        framebuffterIn = captureBuffer[textureIndex].fboIn[0]
                        framebuffterOut = captureBuffer[textureIndex].fboOut[0]
                    }

                    else -> throw RuntimeException("Result texture must be textureIn or textureOut.")
                }
            }

            // The capturer gets the current orientation and then the chain's final input texture,
            // which holds the fully rendered frame.
            this.captureRenderer!!.onSurfaceChange(orientation)
            this.captureRenderer!!.onRender(
                RenderParams(
                    texturrIn,
                    framebuffterIn,
                    texturrOut,
                    framebuffterOut, 0, 0, width, height,
                    majorSurfaceTexture!!.timestamp,
                    isFrontCamera, currentFaceData, currentRGBAData, this
                )
            )
            for (render in localRenderers) {
                render.onSizeChange(majorCameraSurfaceWidth, majorCameraSurfaceHeight)
            }

        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection() // PictureTaken
            }
        }
    }

    /**
     * Renders one frame through the preview buffers for the one-shot capturer, with its own filter
     * on local renderers. Global renderers are not run, and the minor ids are 0.
     */
    private fun onScreenFrameCapturerProcess() {
        if (screenFrameCapturerProcess == null) {
            Logger.e(TAG, "onScreenFrameCapturerProcess failed because screenFrameCapturerProcess is null")
            return
        }

        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("onScreenFrameCapturerProcess")
            }

            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                Logger.d(TAG, "onScreenFrameCapturerProcess start.")

                var textureIn = doubleBuffer[textureIndex].textureIn[0]
                var textureOut = doubleBuffer[textureIndex].textureOut[0]

                var fboIn = doubleBuffer[textureIndex].fboIn[0]
                var fboOut = doubleBuffer[textureIndex].fboOut[0]
                val width = doubleBuffer[textureIndex].width
                val height = doubleBuffer[textureIndex].height

                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("OES To 2D")
                    }
                    GLES20.glViewport(0, 0, width, height)
                    textureProgramOES!!.draw(
                        textureVertexBuffer,
                        texturePositionBuffer,
                        majorOesTextures[0],
                        fboIn,
                        if (isFrontCamera) frontVertexMatrix else rearVertexMatrix,
                        if (isFrontCamera) frontTextureMatrix else rearTextureMatrix
                    )
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection() // OES To 2D
                    }
                }

                for (renderer in localRenderers) {
                    // Disabled renderers are skipped unless they are WaterMarkRender,
                    // FlashFilterRender or MovieSimpleCleanAcneRender, which run even when
                    // disabled. ScreenFrameCapturer and VideoRecorderRender instances are always
                    // skipped. Example: a disabled FlashFilterRender makes the first clause false
                    // and falls through to rendering.
                    if ((!renderer.isEnabled && renderer !is WaterMarkRender
                                && renderer !is FlashFilterRender
                                && renderer !is MovieSimpleCleanAcneRender) || renderer is ScreenFrameCapturer
                        || renderer is VideoRecorderRender
                    ) {
                        continue
                    }

                    // The watermark renderer runs only when the capturer asks for a watermark.
                    if (renderer is WaterMarkRender) {
                        if (screenFrameCapturerProcess != null && !screenFrameCapturerProcess!!.waterMark) {
                            continue
                        }
                    }

                    // The blur flag is raised only for this pass and set back to 0 after the
                    // renderer runs.
                    if (renderer is RealTimeBeautyRender) {
                        renderer.setIsBlurEveryFrame(1)
                    }

                    Logger.d(TAG, "renderer:$renderer")

                    val result =
                        renderer.onRender(
                            RenderParams(
                                textureIn, fboIn, textureOut, fboOut,
                                0, 0,
                                width, height,
                                majorSurfaceTexture!!.timestamp, isFrontCamera, currentFaceData, currentRGBAData, this
                            )
                        )
                    when (result) {
                        textureIn -> {}
                        textureOut -> {
                            doubleBuffer[textureIndex].swap()
                            textureIn = doubleBuffer[textureIndex].textureIn[0]
                            textureOut = doubleBuffer[textureIndex].textureOut[0]
                            fboIn = doubleBuffer[textureIndex].fboIn[0]
                            fboOut = doubleBuffer[textureIndex].fboOut[0]
                        }

                        else -> throw RuntimeException("Result texture must be textureIn or textureOut.")
                    }


                    if (renderer is RealTimeBeautyRender) {
                        renderer.setIsBlurEveryFrame(0)
                    }
                }
                // The capturer is enabled before rendering.
                screenFrameCapturerProcess?.isEnabled = true
                screenFrameCapturerProcess!!.onSurfaceChange(orientation)
                screenFrameCapturerProcess!!.onRender(
                    RenderParams(
                        textureIn,
                        fboIn,
                        textureOut,
                        fboOut,
                        0,
                        0,
                        width,
                        height,
                        majorSurfaceTexture!!.timestamp,
                        isFrontCamera,
                        currentFaceData,
                        currentRGBAData,
                        this
                    )
                )

                Logger.d(TAG, "onScreenFrameCapturerProcess stop.")
            }

        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection() // onScreenFrameCapturerProcess
            }
        }
    }

    /**
     * Removes the lifecycle observer, then queues the renderer-clearing posts ahead of the GL
     * release post. Because the handler runs posts in order, renderers are detached while the GL
     * objects still exist. stateCallback.onReleased and the capture renderer's detach run only
     * after the textures and buffers are freed.
     */
    fun release() {
        Logger.d(TAG, "release() called")

        lifecycle.removeObserver(this)

        clearLocalRenderers()
        clearGlobalRenderers()

        glThread.handler?.post {
            Logger.d(TAG, "Start release gl resources.")

            if (majorSurfaceTexture != null) {
                majorSurfaceTexture!!.release()
                majorSurfaceTexture = null
            }

            if (majorSurface != null) {
                majorSurface!!.release()
                majorSurface = null
            }

            if (textureProgramOES != null) {
                textureProgramOES!!.release()
                textureProgramOES = null
            }

            if (textureProgram2D != null) {
                textureProgram2D!!.release()
                textureProgram2D = null
            }

            // Each buffer list is emptied after release, and the preview buffers must be rebuilt
            // by setMajorCameraSurfaceSize before any further draw.
            for (buffer in doubleBuffer) {
                buffer.release()
            }
            doubleBuffer.clear()

            for (buffer in captureBuffer) {
                buffer.release()
            }
            captureBuffer.clear()

            for (buffer in panoSelfieBuffer) {
                buffer.release()
            }
            panoSelfieBuffer.clear()

            minorSingleBuffer?.release()
            minorSingleBuffer = null

            // Each OES texture is deleted after its SurfaceTexture is released, and its id is
            // reset to 0 so the public texture getters then read 0.
            GLUtils.deleteTextures(1, majorOesTextures)
            if (minorSurfaceTexture != null) {
                minorSurfaceTexture!!.release()
                minorSurfaceTexture = null
            }
            if (minorSurface != null) {
                minorSurface!!.release()
                minorSurface = null
            }
            GLUtils.deleteTextures(1, minorOesTextures)
            majorOesTextures[0] = 0
            minorOesTextures[0] = 0

            isReleased = true
            stateCallback?.onReleased()

            captureRenderer?.onDetach(this)
            captureRenderer = null

            Logger.d(TAG, "Stop release gl resources.")
        }
        glThread.release()
        glLoadThread.release()
    }

    /**
     * Add a renderer to the local renderer list.
     *
     * @param renderer   The renderer to add.
     * @param isTop      Insert the renderer at the head of the list.
     */
    fun addLocalRenderer(renderer: Renderer, isTop: Boolean = false) {
        // markRelease is reset on the caller's thread before the post, and isInit in the post. A
        // remove called before the post runs then sets markRelease to true. The post still adds
        // the renderer to the list, but it returns before onAttach and leaves isInit false, so the
        // queued remove drops it without calling onDetach.
        renderer.markRelease = AtomicBoolean(false)
        // A renderer already in the list is ignored, although markRelease was still reset above.
        // isTop puts the renderer at the head of the list, so it runs first in the chain.
        glThread.handler?.post {
            if (!localRenderers.contains(renderer)) {
                renderer.isInit = false
                Logger.d(TAG, "Add local renderer $renderer")
                if (isTop) {
                    localRenderers.add(0, renderer)
                } else {
                    localRenderers.add(renderer)
                }
                if (renderer.markRelease != null && renderer.markRelease!!.get()) {
                    return@post
                }
                renderer.isInit = true
                renderer.onAttach(this)
                // The renderer receives the current orientation right after attaching, so it never
                // starts without one.
                renderer.onSurfaceChange(orientation)
            }
        }
    }

    /**
     * Remove a renderer from the local renderer list.
     *
     * @param renderer   The renderer to remove.
     */
    fun removeLocalRenderer(renderer: Renderer) {
        // The release mark is set on the caller's thread at once, so a pending add post sees it
        // and skips onAttach. onDetach is called only for renderers that got onAttach, tracked by
        // isInit.
        renderer.markRelease?.set(true)
        glThread.handler?.post {
            if (localRenderers.remove(renderer)) {
                Logger.d(TAG, "Remove local renderer $renderer")
                if (renderer.isInit) {
                    renderer.onDetach(this)
                }
            }
        }
    }

    /**
     * Clear all local renderers which were added by [addLocalRenderer].
     */
    fun clearLocalRenderers() {
        // The first post marks every renderer currently listed, and any earlier add posts have
        // already run by then. The second post detaches the attached renderers and empties the
        // list.
        glThread.handler?.post {
            for (renderer in localRenderers) {
                renderer.markRelease?.set(true)
            }
        }
        glThread.handler?.post {
            Logger.d(TAG, "Clear local renderers")
            for (renderer in localRenderers) {
                if (renderer.isInit) {
                    renderer.onDetach(this)
                }
            }
            localRenderers.clear()
        }
    }

    /**
     * Add a renderer to the global renderer list.
     *
     * @param renderer   The renderer to add.
     */
    fun addGlobalRenderer(renderer: Renderer) {
        // Same add protocol as addLocalRenderer, but global renderers are always appended to the
        // end of the list.
        renderer.markRelease = AtomicBoolean(false)
        glThread.handler?.post {
            if (!globalRenderers.contains(renderer)) {
                renderer.isInit = false
                Logger.d(TAG, "Add global renderer $renderer")
                globalRenderers.add(renderer)
                if (renderer.markRelease != null && renderer.markRelease!!.get()) {
                    return@post
                }
                renderer.isInit = true
                renderer.onAttach(this)
                renderer.onSurfaceChange(orientation)
            }
        }
    }

    /**
     * Remove a renderer from the global renderer list.
     *
     * @param renderer   The renderer to remove.
     */
    fun removeGlobalRenderer(renderer: Renderer) {
        // Same removal protocol as removeLocalRenderer, applied to the global list.
        renderer.markRelease?.set(true)
        glThread.handler?.post {
            if (globalRenderers.remove(renderer)) {
                Logger.d(TAG, "Remove global renderer $renderer")
                if (renderer.isInit) {
                    renderer.onDetach(this)
                }
            }
        }
    }

    /**
     * Clear all global renderers which were added by [addGlobalRenderer].
     */
    fun clearGlobalRenderers() {
        // Mirrors clearLocalRenderers for the global list, again in two ordered posts.
        glThread.handler?.post {
            for (renderer in globalRenderers) {
                renderer.markRelease?.set(true)
            }
        }
        glThread.handler?.post {
            Logger.d(TAG, "Clear global renderers")
            for (renderer in globalRenderers) {
                if (renderer.isInit) {
                    renderer.onDetach(this)
                }
            }
            globalRenderers.clear()
        }
    }

    /**
     * Get the EGLContext of glThread.
     */
    val eglContext: EGLContext?
        get() = glThread.eglCore?.eglContext

    /**
     * Get the internal EGLCore of glThread.
     */
    val eglCore: EglCore?
        get() = glThread.eglCore

    /**
     * Get the internal Looper of glThread.
     */
    fun getLooper(): Looper? {
        // Null when glThread has no handler.
        return glThread.handler?.looper
    }

    /**
     * Use this thread to load resources or GL resources.
     */
    fun getLoadThread(): GLThread {
        return glLoadThread
    }

    /**
     * Get the external OES texture of the camera.
     */
    val cameraMajorOESTexture: Int
        get() = majorOesTextures[0]

    /**
     * Get the external OES texture of the minor camera.
     */
    val cameraMinorOESTexture: Int
        get() = minorOesTextures[0]

    /**
     * Get the surface that can receive frames from the camera.
     */
    fun getCameraSurface(): Surface? {
        return majorSurface
    }

    /**
     * Set a callback listener to listen camera surface lifecycle.
     */
    fun setOnCameraSurfaceChangeListener(listener: StateCallback) {
        stateCallback = listener
    }

    /**
     * Set size of the camera surface.
     *
     *
     * @param previewSize       size of the render buffers
     * @param surfaceSize       size will used for callback size(default: same as previewSize)
     * @param captureSize       size of the capture buffers(default: null, capture buffers are kept)
     */
    fun setMajorCameraSurfaceSize(
        previewSize: Size, surfaceSize: Size = previewSize,
        captureSize: Size? = null
    ) {
        // The buffer rebuild runs in a GL post, but setDefaultBufferSize and the size callback run
        // immediately on the caller's thread, possibly before that post. majorSurfaceTexture must
        // already exist from the init post. The callback always reports surfaceSize, even when
        // captureSize sets the SurfaceTexture buffer size.
        Logger.d(
            TAG,
            "setMajorCameraSurfaceSize() called with: previewSize = $previewSize; surfaceSize = $surfaceSize"
        )

        glThread.handler?.post {
            Logger.d(TAG, "setMajorCameraSurfaceSize() called glThread")

            // Setting the major size leaves dual-camera mode, so major frames drive the drawing
            // again.
            minorSingleBuffer?.release()
            minorSingleBuffer = null

            // 校验doublebuffer中的texture是否有效，若无效则刷新可用的doublebuffer
            if (!checkDoubleBufferValid() && majorSurfaceSize != null && majorSurfaceSize == surfaceSize) {
                for (buffer in doubleBuffer) {
                    buffer.release()
                }
                doubleBuffer.clear()
                doubleBuffer.add(DoubleBuffer(previewSize.height, previewSize.width))
                doubleBuffer.add(DoubleBuffer(previewSize.width, previewSize.height))
                Logger.w(TAG, "setMajorCameraSurfaceSize() texture invalid, refresh double buffer!")
            }

            // A non-null captureSize rebuilds the capture buffers and replaces captureRenderer,
            // detaching the old capturer first so it can free its resources.
            if (captureSize != null) {
                for (buffer in captureBuffer) {
                    buffer.release()
                }
                captureBuffer.clear()
                captureBuffer.add(DoubleBuffer(captureSize.height, captureSize.width))
                captureBuffer.add(DoubleBuffer(captureSize.width, captureSize.height))

                if (captureRenderer != null) {
                    captureRenderer!!.onDetach(this)
                }
                captureRenderer = ScreenFrameCapturer(captureSize.width, captureSize.height)
                captureRenderer!!.onAttach(this)
            }

            Logger.d(
                TAG,
                "setMajorCameraSurfaceSize() majorSurfaceSize = " + majorSurfaceSize +
                        ", surfaceSize = " + surfaceSize + " captureSize = " + captureSize
            )

            // An unchanged size keeps the buffers, except for 3264x2448 which is always rebuilt.
            if (majorSurfaceSize != null && majorSurfaceSize == surfaceSize &&
                !(majorSurfaceSize!! == Size(3264, 2448) && majorSurfaceSize == surfaceSize)
            ) {
                return@post
            }

            for (buffer in doubleBuffer) {
                buffer.release()
            }
            doubleBuffer.clear()
            // Example: previewSize 1920x1080 gives DoubleBuffer(1080, 1920) at index 0, used for
            // orientations 0 and 180, and DoubleBuffer(1920, 1080) at index 1.
            doubleBuffer.add(DoubleBuffer(previewSize.height, previewSize.width))
            doubleBuffer.add(DoubleBuffer(previewSize.width, previewSize.height))

            // Renderers are told surfaceSize, not previewSize, and stored face and RGBA data are
            // reset so data from the old size is never matched to new frames.
            majorSurfaceSize = surfaceSize

            val size = majorSurfaceSize
            for (renderer in localRenderers) {
                renderer.onSizeChange(size!!.width, size.height)
            }
            for (renderer in globalRenderers) {
                renderer.onSizeChange(size!!.width, size.height)
            }
            faceSyncController?.resetData()
            rgbaSyncController?.resetData()
            currentFaceData = null
        }
        // The camera buffer size follows captureSize when one is given, otherwise surfaceSize.
        if (captureSize != null) {
            majorSurfaceTexture!!.setDefaultBufferSize(captureSize.width, captureSize.height)
        } else {
            majorSurfaceTexture!!.setDefaultBufferSize(surfaceSize.width, surfaceSize.height)
        }
        val majorSurface = majorSurface
        if (majorSurface != null) {
            Logger.d(TAG, "Callback onMajorCameraSurfaceChanged() ")
            Logger.d(TAG, "stateCallback state:${stateCallback == null}")
            stateCallback?.onMajorCameraSurfaceChanged(
                majorSurface,
                surfaceSize.width,
                surfaceSize.height
            )
        } else {
            Logger.e(TAG, "Failed to callback onMajorCameraSurfaceChanged()")
        }
    }

    /**
     * Runs its GL work directly on the caller's thread. The textureIndex reset to 0 also stays in
     * effect for preview frames until the next setOrientation.
     */
    fun setPanoSelfTextureSize(
        texture: Int,
        bufferWidth: Int,
        bufferHeight: Int,
        callback: PartyPanoramaMode.SelfiePictureCallback?
    ) {
        for (panoBuffer in panoSelfieBuffer) {
            panoBuffer.release()
        }
        panoSelfieBuffer.clear()
        textureIndex = 0

        panoSelfieBuffer.add(DoubleBuffer(bufferWidth, bufferHeight))

        onPanoSelfieImage(texture, callback)
    }

    /**
     * All of the work runs on the GL thread. Creating minorSingleBuffer switches drawing to the
     * minor listener, and onDrawFrame then draws both OES textures each frame.
     */
    fun setMinorCameraSurfaceSize(size: Size) {
        glThread.handler?.post {
            minorSurfaceSize = size
            minorSingleBuffer?.release()
            minorSingleBuffer = SingleBuffer(size.height, size.width)

            minorSurfaceTexture!!.setDefaultBufferSize(size.width, size.height)
            val minorSurface = minorSurface
            if (minorSurface != null) {
                stateCallback?.onMinorCameraSurfaceChanged(minorSurface, size.width, size.height)
            } else {
                Logger.e(TAG, "Failed to callback onMinorCameraSurfaceChanged()")
            }
        }
    }

    /**
     * Set the camera is front camera or not.
     *
     * @param frontCamera   Front camera or not.
     */
    fun setFrontCamera(frontCamera: Boolean) {
        // The flag takes effect for the next draw at once, while renderers are told later through
        // posts: 1 for front and 0 for rear.
        this@GLRendererManager.isFrontCamera = frontCamera
        glThread.handler?.post {
            for (renderer in localRenderers) {
                val command = if (frontCamera) 1 else 0
                renderer.onCameraSwitch(command)
            }
        }
        glThread.handler?.post {
            for (renderer in globalRenderers) {
                val command = if (frontCamera) 1 else 0
                renderer.onCameraSwitch(command)
            }
        }
    }

    /**
     * Is current camera is front camera or not.
     */
    fun isFrontCamera(): Boolean {
        return isFrontCamera
    }

    /**
     * Set orientation of each frame, to transform frame matrix.
     *
     * @param orientation 0, 90, 180, 270, or -1 to reset the matrices
     */
    fun setOrientation(orientation: Int) {
        // Posts only while rotation is enabled or for the -1 reset. Worked indices: 0 gives
        // textureIndex 0 and matrixIndex 0; 90 gives 1 and (90+180)%360/90 = 3; 180 gives 0 and 2;
        // 270 gives 1 and (270+180)%360/90 = 1.
        if (true == enableTextureRotate || -1 == orientation) {
            glThread.handler?.post {
                if (-1 != orientation) {
                    this@GLRendererManager.orientation = orientation
                    // Portrait and landscape frames use different double buffers.
                    textureIndex = if (orientation == 0 || orientation == 180) 0 else 1

                    val matrixIndex =
                        (orientation + (if (orientation == 0 || orientation == 180) 0 else 180)) % 360 / 90
                    rearVertexMatrix = GLUtils.Y_MIRROR_ROTATE_MAT_2X2[matrixIndex]
                    rearTextureMatrix = GLUtils.TEX_MAT_ROTATE_4X4[matrixIndex]

                    frontVertexMatrix = GLUtils.Y_MIRROR_ROTATE_MAT_2X2_F[matrixIndex]
                    frontTextureMatrix = GLUtils.TEX_MAT_ROTATE_4X4_F[matrixIndex]
                } else {
                    // The reset restores fixed matrices and index 0, keeps the stored orientation,
                    // and still passes -1 to the renderers.
                    textureIndex = 0
                    rearVertexMatrix = GLUtils.Y_MIRROR_R0_MAT_2X2
                    rearTextureMatrix = GLUtils.TEX_MAT_R90_4X4

                    frontVertexMatrix = GLUtils.Y_MIRROR_R0_MAT_2X2_F
                    frontTextureMatrix = GLUtils.TEX_MAT_R270_4X4
                }
                for (renderer in localRenderers) {
                    renderer.onSurfaceChange(orientation)
                }
                for (renderer in globalRenderers) {
                    renderer.onSurfaceChange(orientation)
                }

            }
        }
    }

    /**
     * Get size of the camera surface.
     */
    fun getMajorCameraSurfaceSize(): Size? {
        return majorSurfaceSize
    }

    /**
     * Reads 0 until the first setMajorCameraSurfaceSize post has stored a size; the height getter
     * below does the same.
     */
    val majorCameraSurfaceWidth: Int
        get() = majorSurfaceSize?.width ?: 0

    val majorCameraSurfaceHeight: Int
        get() = majorSurfaceSize?.height ?: 0

    /**
     * Capture current frame to jpeg.
     *
     * @param jpegOrientation The orientation of a jpeg.
     * @param jpegMirror Whether mirror this jpeg.
     * @param jpegCallback The listener for this jpeg.
     */
    fun takePicture(
        jpegOrientation: Provider<Int>? = null, jpegMirror: Provider<Boolean>? = null,
        jpegCallback: ScreenFrameCapturer.OnScreenFameAvailableListener? = null
    ) {
        // The request is stored on the GL thread and served by the next major frame. If
        // captureRenderer does not exist yet, the listener is dropped and that frame logs an
        // error.
        handler?.post {
            this.jpegOrientation = jpegOrientation
            this.jpegMirror = jpegMirror
            captureRenderer?.setListener(jpegCallback)
            enablePictureTaken = true
        }
    }

    /**
     * Runs on the caller's thread. With sync off, the value is written directly and used by every
     * following frame until replaced.
     */
    fun onFaceDetection(timestamps: Long, faceData: List<FaceData>?) {
        if (enableFaceDataSync) {
            faceSyncController?.setDataWithTimestamp(timestamps, faceData)
        } else {
            currentFaceData = faceData
        }
    }

    /**
     * Handles each new major-camera frame. It always latches the image first. Then a pending
     * picture wins over a pending screen capture, which wins over a normal draw, and the normal
     * draw runs only outside dual-camera mode.
     */
    private inner class OnMajorFrameAvailableListener : SurfaceTexture.OnFrameAvailableListener {
        override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
            majorSurfaceTexture?.updateTexImage()

            if (enablePictureTaken) {
                onPictureTaken()
                // The request is cleared even when onPictureTaken returned early for lack of a
                // capture renderer, so a failed capture is not retried.
                enablePictureTaken = false
            } else if (screenFrameCapturerProcess != null) {
                onScreenFrameCapturerProcess()
                screenFrameCapturerProcess = null
            } else if (minorSingleBuffer == null) {
                onDrawFrame()
            }

        }
    }

    /**
     * Handles each new minor-camera frame. In dual-camera mode it drives the draw, using the major
     * image most recently latched by the major listener.
     */
    private inner class OnMinorFrameAvailableListener : SurfaceTexture.OnFrameAvailableListener {
        override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
            minorSurfaceTexture?.updateTexImage()

            if (minorSingleBuffer != null) {
                onDrawFrame()
            }
        }

    }

    /**
     * Only the minor callback has a default, so implementers must handle the major surface change
     * and release.
     */
    interface StateCallback {
        fun onMajorCameraSurfaceChanged(cameraSurface: Surface, width: Int, height: Int)
        fun onMinorCameraSurfaceChanged(cameraSurface: Surface, width: Int, height: Int) {}
        fun onReleased()
    }

    /**
     * Contract for pipeline stages. The manager sets isInit and markRelease, and onRender must
     * return params.majorTextureIn or params.majorTextureOut or the frame throws.
     */
    interface Renderer {
        var isInit: Boolean
        var isEnabled: Boolean
        var markRelease: AtomicBoolean?

        fun onAttach(glRendererManager: GLRendererManager) {}
        /**
         * Called on the GL thread when a renderer that got onAttach is removed, cleared, or
         * replaced as capturer.
         */
        fun onDetach(glRendererManager: GLRendererManager) {}

        /**
         * Called on certain GL thread.
         */
        fun onSurfaceChange(orientation: Int) {}
        /**
         * Receives the surface size on preview, and the capture size before and the preview size
         * after each picture.
         */
        fun onSizeChange(width: Int, height: Int) {}
        /**
         * Receives 1 for front and 0 for rear.
         */
        fun onCameraSwitch(cameraSwitch: Int) {}
        fun onRender(params: RenderParams): Int
        fun setRendererCallbackListener(rendererCallbackListener: RendererCallbackListener) {}
    }

    interface RendererCallbackListener {
        fun onRendererCallback(obj: RenderCallBackInfo)
    }

    /**
     * equals and hashCode use Any's identity versions, so two instances with equal contents are
     * not equal, unlike the usual data class behavior.
     */
    data class PreviewData(val width: Int, val height: Int, val rgbaData: ByteArray?) {
        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }
    }

    /**
     * minorTexture and minorFb are -1 on the preview path without a minor buffer and 0 on the
     * capture and pano paths.
     */
    data class RenderParams(
        val majorTextureIn: Int,
        val majorFbIn: Int,
        val majorTextureOut: Int,
        val majorFbOut: Int,
        val minorTexture: Int,
        val minorFb: Int,
        val width: Int,
        val height: Int,
        val timeStamp: Long,
        val isFrontCamera: Boolean,
        val faceData: List<FaceData>?,
        val rgbaData: PreviewData?,
        val glRendererManager: GLRendererManager,
    )

    /**
     * Returns true for an empty list. It checks only the entry at textureIndex and must run on the
     * GL thread for glIsTexture to see this context's textures.
     */
    private fun checkDoubleBufferValid(): Boolean {
        var ret = true
        if (!doubleBuffer.isEmpty()) {
            val input = doubleBuffer[textureIndex].textureIn[0]
            val output = doubleBuffer[textureIndex].textureOut[0]
            if (!GLES20.glIsTexture(input)) {
                Logger.e(TAG, "Invalid textureIn id. textureId = $input, textureIndex = $textureIndex")
                ret = false
            }
            if (!GLES20.glIsTexture(output)) {
                Logger.e(TAG, "Invalid textureOut id. textureId = $output, textureIndex = $textureIndex")
                ret = false
            }
        }
        return ret
    }

    /**
     * Stored without posting. The next major frame consumes it and sets the field back to null.
     */
    fun screenFrameCapturerProcess(frameCapturer: ScreenFrameCapturer) {
        Logger.d(TAG, "enable Water Mark Screen Frame Capturer.")
        screenFrameCapturerProcess = frameCapturer
    }

    fun enableNormalFrames(enable: Boolean) {
        enableNormalFrames = enable
    }

    fun enableFaceDataSync(sync: Boolean) {
        enableFaceDataSync = sync
    }

    fun enableRgbaDataSync(sync: Boolean) {
        enableRgbaDataSync = sync
    }

    /**
     * Disabling posts the -1 reset. Enabling reapplies the stored orientation, which is 0 if none
     * was ever set.
     */
    fun enableTextureRotate(rotate: Boolean) {
        enableTextureRotate = rotate
        if (enableTextureRotate) {
            setOrientation(orientation)
        } else {
            setOrientation(-1)
        }
    }

    fun enableOnlyDrawOES(enableOnlyDrawOES: Boolean) {
        this.enableOnlyDrawOES = enableOnlyDrawOES
    }

    /**
     * The count covers preview frames only, and each skipped frame logs a warning.
     */
    fun enablePreviewSkip(num: Int) {
        skipFrameNumber = num
    }

    fun isReleased(): Boolean {
        return isReleased
    }

    companion object {
        private const val TAG = "GLRendererManager"
    }
}
