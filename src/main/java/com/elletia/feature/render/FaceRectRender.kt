/*
 * Draws a red outline around each detected face on top of whatever the parent FacePointRender
 * renders. onAttach builds the shader program and looks up its locations, and onSizeChange fills a
 * fixed orthographic matrix. When the frame carries faces, onRender turns each face's viewBounds,
 * rotated by orientation, into four line segments and draws them into the output framebuffer.
 * onDetach deletes the program, so onAttach has to run before any onRender.
 */
package com.elletia.feature.render

import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.Matrix
import com.elletia.feature.gl.GLUtils
import com.elletia.library.mcamera.preview.FaceData
import java.nio.FloatBuffer

//绘制人脸矩形框
class FaceRectRender : FacePointRender() {

    companion object {
        private const val POSITION_COMPONENT_COUNT = 2 //x and y per vertex
        private const val MAX_FACE_COUNT = 40
        private const val FACE_RECT_COUNT = 8
    }

    private lateinit var floatBuffer: FloatBuffer
    private var shaderProgram: Int = 0
    private var aPositionLocation: Int = 0
    private var uMatrixLocation: Int = 0
    /**
     * Projection filled in onSizeChange; it maps x and y in 0..1 onto the whole viewport, so
     * vertex positions are expected as fractions of the view.
     */
    private val matrix = FloatArray(16)

    override fun onAttach(glRendererManager: GLRendererManager) {
        super.onAttach(glRendererManager)
        // The fragment shader writes a constant opaque red for every pixel of every line.
        shaderProgram = GLUtils.createProgram(
            """
    attribute vec4 a_Position;
    uniform mat4 u_Matrix;
    void main()
    {
        gl_Position = u_Matrix * a_Position;
    }
    """, """
    precision mediump float;
    uniform vec4 u_Color;
    void main()
    {
        gl_FragColor = vec4(1.0, 0.0, 0.0, 1.0);
    }
    """
        )
        aPositionLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Position")
        uMatrixLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Matrix")

        floatBuffer = GLUtils.createFloatBuffer(MAX_FACE_COUNT * POSITION_COMPONENT_COUNT)
    }


    override fun onDetach(glRendererManager: GLRendererManager) {
        super.onDetach(glRendererManager)
        GLES20.glDeleteProgram(shaderProgram)
    }

    override fun onSizeChange(width: Int, height: Int) {
        super.onSizeChange(width, height)
        // The matrix does not depend on width or height: it always maps the unit square, with y =
        // 0 at the bottom, onto the viewport set in onRender.
        Matrix.orthoM(matrix, 0, 0f, 1f, 0f, 1f, -1f, 1f)
    }

    /**
     * Builds a flat x,y array with 16 floats per face, which is four segments of two endpoints
     * each, in the pairing GL_LINES expects; an empty list gives an empty array.
     */
    private fun convertFaceRect(faces: List<FaceData>): FloatArray {
        val size = faces.size
        val convertPoint = FloatArray(size * 8 * 2)
        for (i in 0 until size) {
            val viewBounds = faces[i].viewBounds
            // Rotates the normalized bounds to match orientation; at 90, bounds left 0.1, top 0.2,
            // right 0.3, bottom 0.6 become left 0.4, top 0.1, right 0.8, bottom 0.3. Any value
            // other than 90, 180 or 270 keeps the bounds as they are.
            val viewRect = when (orientation) {
                90 -> {
                    RectF(
                        1 - viewBounds.bottom,
                        viewBounds.left,
                        1 - viewBounds.top,
                        viewBounds.right
                    )
                }

                180 -> {
                    RectF(
                        1 - viewBounds.right,
                        1 - viewBounds.bottom,
                        1 - viewBounds.left,
                        1 - viewBounds.top
                    )
                }

                270 -> {
                    RectF(
                        viewBounds.top,
                        1 - viewBounds.right,
                        viewBounds.bottom,
                        1 - viewBounds.left
                    )
                }

                else -> {
                    RectF(
                        viewBounds.left,
                        viewBounds.top,
                        viewBounds.right,
                        viewBounds.bottom
                    )
                }
            }

            // Segments go left edge, bottom edge, right edge, top edge, each as its two endpoints
            // starting at offset i * 16.
            convertPoint[i * 16 + 0] = viewRect.left
            convertPoint[i * 16 + 1] = viewRect.top
            convertPoint[i * 16 + 2] = viewRect.left
            convertPoint[i * 16 + 3] = viewRect.bottom

            convertPoint[i * 16 + 4] = viewRect.left
            convertPoint[i * 16 + 5] = viewRect.bottom
            convertPoint[i * 16 + 6] = viewRect.right
            convertPoint[i * 16 + 7] = viewRect.bottom

            convertPoint[i * 16 + 8] = viewRect.right
            convertPoint[i * 16 + 9] = viewRect.bottom
            convertPoint[i * 16 + 10] = viewRect.right
            convertPoint[i * 16 + 11] = viewRect.top

            convertPoint[i * 16 + 12] = viewRect.right
            convertPoint[i * 16 + 13] = viewRect.top
            convertPoint[i * 16 + 14] = viewRect.left
            convertPoint[i * 16 + 15] = viewRect.top
        }
        return convertPoint

    }


    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {
        // The parent renders first, so the outlines land over its output; its return value is used
        // only when there are no faces.
        val result = super.onRender(renderParams)
        val faceData = renderParams.faceData
        if (!faceData.isNullOrEmpty()) {
            GLES20.glViewport(0, 0, renderParams.width, renderParams.height)
            // Lines are drawn into majorFbOut, which is why this branch returns majorTextureOut
            // rather than the parent's result.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderParams.majorFbOut)

            GLES20.glUseProgram(shaderProgram)
            GLES20.glLineWidth(5f)

            GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0)
            val facePoints = convertFaceRect(faceData)
            setVertexPointer(facePoints)

            // Eight vertices per face, matching the 16 floats convertFaceRect writes for each
            // face.
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, faceData.size * 8)
            return renderParams.majorTextureOut
        }
        return result
    }
}
