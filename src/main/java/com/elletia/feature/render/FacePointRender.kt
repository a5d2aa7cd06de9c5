/*
 * Draws detected facial landmarks as red 6-pixel points over the camera frame. onAttach compiles
 * the shader and reads the surface size and camera facing. onSurfaceChange, onSizeChange and
 * onCameraSwitch keep the rotation and view size current. Each onRender packs all faces' points,
 * maps them into view coordinates, mirrors them for the front camera, scales them to clip space
 * and draws them into the output framebuffer.
 */
package com.elletia.feature.render

import android.opengl.GLES20
import com.elletia.feature.gl.GLUtils
import com.elletia.feature.util.FaceUtils
import com.elletia.library.mcamera.preview.FaceData
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean

open class FacePointRender : GLRendererManager.Renderer{
    companion object {
        /**
         * Initial capacity in points, not faces. At 118 points per face this fits five faces, and
         * floatBuffer grows when more are drawn.
         */
        private const val MAX_FACE_COUNT = 590
        private const val POSITION_COMPONENT_COUNT = 2
    }

    private var cameraId = 0
    override var isEnabled = false
    override var markRelease: AtomicBoolean? = null
    /**
     * Degrees; -1 selects the orientation-free mapping in convertFacePoints.
     */
    protected var orientation: Int = 0
    override var isInit: Boolean = false

    private var shaderProgram = 0

    private var aPositionLocation = 0

    private lateinit var floatBuffer: FloatBuffer

    /**
     * Front camera (cameraId 1) uses (270 - orientation + 360) % 360, others (orientation + 90) %
     * 360: orientation 90 gives 180 for both, orientation 0 gives 270 front and 90 back.
     */
    private var rotation = 0

    private var surfaceWidth = 0
    private var surfaceHeight = 0

    override fun onAttach(glRendererManager: GLRendererManager) {
        val vertexShader = """
    attribute vec4 a_Position;
    void main()
    {
        gl_PointSize = 6.0;
        gl_Position = a_Position;
    }
    """
        val fragShader = """
    precision mediump float;
    uniform vec4 u_Color;
    void main()
    {
        gl_FragColor = vec4(1.0, 0.0, 0.0, 1.0);
    }
    """
        shaderProgram = GLUtils.createProgram(vertexShader, fragShader)
        aPositionLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Position")
        floatBuffer = GLUtils.createFloatBuffer(POSITION_COMPONENT_COUNT * MAX_FACE_COUNT)

        surfaceWidth = glRendererManager.majorCameraSurfaceWidth
        surfaceHeight = glRendererManager.majorCameraSurfaceHeight
        cameraId = if (glRendererManager.isFrontCamera()) 1 else 0
    }


    override fun onDetach(glRendererManager: GLRendererManager) {
        GLES20.glDeleteProgram(shaderProgram)
    }

    override fun onSurfaceChange(orientation: Int) {
        // -1 keeps the previous rotation but is still stored, switching convertFacePoints to the
        // unrotated mapping.
        if (orientation != -1) {
            rotation = if (cameraId == 1) (270 - orientation + 360) % 360 else (orientation + 90) % 360
        }
        this.orientation = orientation
    }

    override fun onSizeChange(viewW: Int, viewH: Int) {
        surfaceWidth = viewW
        surfaceHeight = viewH
    }

    override fun onCameraSwitch(cameraId: Int) {
        this.cameraId = cameraId
        rotation = if (cameraId == 1) (270 - orientation + 360) % 360 else (orientation + 90) % 360
    }

    protected fun setVertexPointer(vertexBufferData: FloatArray) {
        // The old buffer is replaced by one sized exactly to the new array.
        if (vertexBufferData.size > floatBuffer.capacity()) {
            floatBuffer = GLUtils.createFloatBuffer(vertexBufferData.size)
        }
        floatBuffer.clear()
        floatBuffer.put(vertexBufferData)
        // glVertexAttribPointer reads a client-side buffer from its current position, so it must
        // be rewound after put.
        floatBuffer.position(0)
        GLES20.glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, 0, floatBuffer)
        GLES20.glEnableVertexAttribArray(aPositionLocation)
        floatBuffer.position(0)
    }

    private fun convertFacePoints(faceData: List<FaceData>, viewW: Int, viewH: Int): FloatArray {
        val faceCount = faceData.size
        // Two floats per point, 118 points per face; the image size of the first face is used for
        // every face.
        var sampleConfFacePoints = FloatArray(118 * 2 * faceCount)
        val rotatedImageWidth = if (faceData.isNotEmpty()) faceData[0].width else 0
        val rotatedImageHeight = if (faceData.isNotEmpty()) faceData[0].height else 0
        for (i in 0 until faceCount) {
            val face = faceData[i]

            val conferPointData = face.facePoints
            if (conferPointData == null || conferPointData.isEmpty()) {
                continue
            }
            // Each face lands at its index times its own array length, which matches the 236-float
            // slot when every face has 118 points; a face without points leaves its slot zero.
            val destPos = conferPointData.size * i
            System.arraycopy(conferPointData, 0, sampleConfFacePoints, destPos, conferPointData.size)
        }
        if (this.orientation == -1) {
            FaceUtils.mapFacePointsForPreview(sampleConfFacePoints, viewW, viewH)
        } else {
            FaceUtils.mapFacePointsForPreviewOrientation(sampleConfFacePoints, rotatedImageWidth, rotatedImageHeight, viewW, viewH, cameraId, rotation)
        }

        if (cameraId == 1) {
            // The mirrored array replaces the working one.
            sampleConfFacePoints = FaceUtils.mirrorFacePoints(faceCount, sampleConfFacePoints, 118)
        }


        // Maps 0..size to -1..1: with viewW 1080, x 540 becomes 540/1080*2-1 = 0. At 0 and 180 the
        // divisors swap, height for x and width for y; any other value, including -1, leaves
        // points as mapped.
        when (this.orientation) {
            90, 270 -> {
                for (j in sampleConfFacePoints.indices step 2) {
                    sampleConfFacePoints[j] = sampleConfFacePoints[j] / viewW * 2f - 1f
                    sampleConfFacePoints[j + 1] = sampleConfFacePoints[j + 1] / viewH * 2f - 1f
                }
            }
            0,
            180 -> {
                for (j in sampleConfFacePoints.indices step 2) {
                    sampleConfFacePoints[j] = sampleConfFacePoints[j] / viewH * 2f - 1f
                    sampleConfFacePoints[j + 1] = sampleConfFacePoints[j + 1] / viewW * 2f - 1f
                }
            }
        }
        return sampleConfFacePoints
    }

    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {
        val faceData = renderParams.faceData ?: return renderParams.majorTextureIn
        if (faceData.isEmpty()) {
            // no faces detected, nothing to draw
            return renderParams.majorTextureIn;
        }
        GLES20.glViewport(0, 0, renderParams.width, renderParams.height)

        // Points are drawn straight into majorFbOut; nothing here clears it first.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderParams.majorFbOut)
        GLES20.glUseProgram(shaderProgram)

        setVertexPointer(convertFacePoints(faceData, surfaceWidth, surfaceHeight))
        // 118 vertices per face, matching the layout convertFacePoints builds.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, faceData.size * 118)
        return renderParams.majorTextureOut
    }


}
