/*
 * Draws each camera frame from the shared GL pipeline a second time into the recorder's input
 * surface, giving the encoder what the preview shows. setMediaRecorder passes that surface and its
 * size to setPreviewSurface, setProfile supplies the frame rate used in time lapse, and
 * startRecorder switches drawing on or off and resets timing. Other setters choose texture
 * coordinates, the vertex matrix and two regions cleared over the drawn frame.
 */
package com.elletia.feature.media

import android.graphics.Rect
import android.media.CamcorderProfile
import android.opengl.GLES20
import com.elletia.feature.gl.GLUtils
import com.elletia.feature.media.nova.IRecordFactory
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.PreviewRender
import com.elletia.library.util.Logger
import java.nio.FloatBuffer

class VideoRecorderRender : PreviewRender() {

    private var recordingOrientation: Int = 0

    private var renderType = RENDER_TYPE_NORMAL

    private var mirrorEnable = true
    private var gifEnable = false

    private var exMediaRecorder: IRecordFactory? = null
    private var profile: CamcorderProfile? = null

    private var recordStamp = 0L
    /**
     * Counts frames in time-lapse mode, cycling 0 to 4; a frame is encoded only when it is 0, so
     * one in five.
     */
    private var frameNumber = 0

    private var isRecorder = false

    private var leftScissor: Rect? = null
    private var rightScissor: Rect? = null


    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {
        val windowSurface = windowSurface
        // Draws only while recording and only with a window surface and renderer manager present.
        if (isRecorder
            && (renderType == RENDER_TYPE_NORMAL || frameNumber % 5 == 0)
            && windowSurface != null
            && glRendererManager != null
        ) {
            // input size changed: draw positions must be rebuilt
            if (textureWidth != renderParams.width || textureHeight != renderParams.height) {
                isDrawPositionBufferDirty = true
                textureWidth = renderParams.width
                textureHeight = renderParams.height
            }

            // The encoder surface must be current before drawing, with the viewport sized to it
            // rather than to the preview.
            windowSurface.makeCurrent()
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)

            // Front frames use the mirror-dependent vertex matrix; rear frames use a 90-degree
            // texture matrix.
            if (renderParams.isFrontCamera) {
                glRendererManager!!.textureProgram2D?.draw(
                    drawPositionBuffer,
                    frontTextureBuffer,
                    renderParams.majorTextureIn,
                    0,
                    frontVertexMatrix,
                    GLUtils.IDENTITY_MAT_4X4
                )
            } else {
                glRendererManager!!.textureProgram2D?.draw(
                    drawPositionBuffer,
                    backTextureBuffer,
                    renderParams.majorTextureIn,
                    0,
                    GLUtils.IDENTITY_MAT_2X2,
                    GLUtils.TEX_MAT_R90_4X4
                )
            }
            scissorOutputArea(leftScissor, rightScissor)

            var seconds = renderParams.timeStamp

            // The first frame's timestamp becomes the base, so presentation times start at zero;
            // startRecorder clears it.
            if (recordStamp == 0L) {
                recordStamp = seconds
            }

            seconds -= recordStamp

            // Compresses time: elapsed 6000 at 30 fps gives 6000/200=30, then 30/30=1.0, then
            // times 1000 gives 1000. The Long division comes first, so elapsed values under 200
            // give 0. Needs setProfile beforehand.
            if (renderType == RENDER_TYPE_TIME_LAPSE) {
                seconds = ((seconds / 200).toDouble() / (profile!!.videoFrameRate.toDouble()) * 1000).toLong()
            }

            // Presentation time and the recorder notice must come before swapBuffers, which hands
            // the frame to the encoder.
            windowSurface.setPresentationTime(seconds)
            exMediaRecorder?.onVideoAvailableSoon()
            windowSurface.swapBuffers()
        }

        // time lapse only records every fifth frame
        if (isRecorder && renderType == RENDER_TYPE_TIME_LAPSE) {
            frameNumber++
            if (frameNumber % 5 == 0) {
                frameNumber = 0
            }
        }

        // Passes the input texture through so later pipeline stages are unaffected.
        return renderParams.majorTextureIn
    }

    private val frontTextureBuffer: FloatBuffer
        get() = if (gifEnable) {
            GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
        } else {
            frontTexturePositionBuffer
        }

    /**
     * Checked in order: mirroring wins, then orientation 0 or 180, so the gif case applies only to
     * other orientations with mirroring off.
     */
    private val frontVertexMatrix: FloatArray
        get() = when {
            mirrorEnable -> GLUtils.IDENTITY_MAT_2X2
            recordingOrientation == 0 || recordingOrientation == 180 -> GLUtils.Y_MIRROR_R180_MAT_2X2
            gifEnable -> GLUtils.Y_MIRROR_R180_MAT_2X2
            else -> GLUtils.Y_MIRROR_R0_MAT_2X2
        }

    private val backTextureBuffer: FloatBuffer
        get() = if (gifEnable) {
            GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0
        } else {
            backTexturePositionBuffer
        }

    /**
     * Needs both rects; the scissor test is disabled again afterwards so later draws are not
     * clipped.
     */
    private fun scissorOutputArea(left: Rect?, right: Rect?) {
        if (left != null && right != null) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            GLES20.glScissor(left.left, left.top, left.right, left.bottom)
            GLES20.glClearColor(0.06f, 0.06f, 0.06f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glScissor(right.left, right.top, right.right, right.bottom)
            GLES20.glClearColor(0.06f, 0.06f, 0.06f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
    }

    fun setOutputArea(leftScissor: Rect?, rightScissor: Rect?) {
        Logger.d(TAG, "set output area left:$leftScissor right:$rightScissor")
        this.leftScissor = leftScissor
        this.rightScissor = rightScissor
    }

    fun setMediaRecorder(iRecord: IRecordFactory) {
        exMediaRecorder = iRecord
        setPreviewSurface(iRecord.inputSurface, iRecord.width, iRecord.height)
    }

    /**
     * Also called with false to stop drawing; either way the timestamp base and frame counter
     * restart.
     */
    fun startRecorder(isRecorder: Boolean, recordingOrientation: Int) {
        this.isRecorder = isRecorder
        recordStamp = 0
        frameNumber = 0
        this.recordingOrientation = recordingOrientation
    }

    fun setRenderType(renderType: Int) {
        this.renderType = renderType
    }

    fun setProfile(profile: CamcorderProfile) {
        this.profile = profile
    }

    fun setMirrorEnable(mirrorEnable: Boolean) {
        this.mirrorEnable = mirrorEnable
    }

    fun setGifEnable(gifEnable: Boolean) {
        this.gifEnable = gifEnable
    }

    companion object {
        private const val TAG = "VideoRecorderRender"

        const val RENDER_TYPE_NORMAL = 0
        const val RENDER_TYPE_TIME_LAPSE = 1
    }
}
