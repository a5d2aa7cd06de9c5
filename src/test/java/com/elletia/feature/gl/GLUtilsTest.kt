package com.elletia.feature.gl

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.nio.FloatBuffer

/**
 * The orientation rules the renderers rely on, worked out as TextureProgram's shaders apply the
 * tables: a draw shows, at an output point, the texture point (texMatrix * texPosition) of the
 * quad point that the vertex matrix moved there.
 */
class GLUtilsTest {

    private fun sample(out: FloatArray, texture: FloatBuffer, vertexMatrix: FloatArray, textureMatrix: FloatArray): FloatArray {
        // The vertex matrices are orthogonal, so their transpose undoes them.
        val x = vertexMatrix[0] * out[0] + vertexMatrix[1] * out[1]
        val y = vertexMatrix[2] * out[0] + vertexMatrix[3] * out[1]
        // Bilinear position in the quad BL, BR, TL, TR (all the tables are affine).
        val u = (x + 1) / 2
        val v = (y + 1) / 2
        val s = (1 - v) * ((1 - u) * texture[0] + u * texture[2]) + v * ((1 - u) * texture[4] + u * texture[6])
        val t = (1 - v) * ((1 - u) * texture[1] + u * texture[3]) + v * ((1 - u) * texture[5] + u * texture[7])
        return floatArrayOf(textureMatrix[0] * s + textureMatrix[4] * t + textureMatrix[12],
            textureMatrix[1] * s + textureMatrix[5] * t + textureMatrix[13])
    }

    private fun index(orientation: Int) = (orientation + if (orientation == 0 || orientation == 180) 0 else 180) % 360 / 90

    /**
     * The camera texture point the preview shows at a screen point: GLRendererManager's OES copy
     * for the orientation, then PreviewRender's draw of that buffer.
     */
    private fun preview(orientation: Int, front: Boolean, screen: FloatArray): FloatArray {
        val i = index(orientation)
        val buffer = if (orientation == -1) {
            sample(screen, if (front) GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0 else GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0,
                GLUtils.IDENTITY_MAT_2X2, if (front) GLUtils.IDENTITY_MAT_4X4 else GLUtils.TEX_MAT_R90_4X4)
        } else if (front) {
            sample(screen, GLUtils.FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[i], GLUtils.IDENTITY_MAT_2X2, GLUtils.IDENTITY_MAT_4X4)
        } else {
            sample(screen, GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER[i], GLUtils.IDENTITY_MAT_2X2, GLUtils.TEX_MAT_R90_4X4)
        }
        val copy = floatArrayOf(buffer[0] * 2 - 1, buffer[1] * 2 - 1)
        return when {
            orientation == -1 && front -> sample(copy, GLUtils.RECTANGLE_2D_TEXTURE_BUFFER, GLUtils.Y_MIRROR_R0_MAT_2X2_F, GLUtils.TEX_MAT_R270_4X4)
            orientation == -1 -> sample(copy, GLUtils.RECTANGLE_2D_TEXTURE_BUFFER, GLUtils.Y_MIRROR_R0_MAT_2X2, GLUtils.TEX_MAT_R90_4X4)
            front -> sample(copy, GLUtils.RECTANGLE_2D_TEXTURE_BUFFER, GLUtils.Y_MIRROR_ROTATE_MAT_2X2_F[i], GLUtils.TEX_MAT_ROTATE_4X4_F[i])
            else -> sample(copy, GLUtils.RECTANGLE_2D_TEXTURE_BUFFER, GLUtils.Y_MIRROR_ROTATE_MAT_2X2[i], GLUtils.TEX_MAT_ROTATE_4X4[i])
        }
    }

    private val corners = listOf(floatArrayOf(-1f, 1f), floatArrayOf(1f, 1f), floatArrayOf(-0.5f, -1f))

    @Test
    fun previewShowsTheCameraPictureUprightInEveryOrientation() {
        // The camera texture holds the sensor's top row first. The rear sensor is mounted at 90
        // degrees: the screen's top-left shows the sensor picture's bottom-left (s 0, t 1), its
        // top-right the sensor's top-left. The front one is mounted at 270 degrees and shows a
        // mirror picture: the screen's top-left shows the sensor picture's bottom-right (s 1, t 1).
        for (orientation in listOf(-1, 0, 90, 180, 270)) {
            for (p in corners) {
                assertArrayEquals("rear $orientation", floatArrayOf((1 - p[1]) / 2, (1 - p[0]) / 2), preview(orientation, false, p), 1e-5f)
                assertArrayEquals("front $orientation", floatArrayOf((1 + p[1]) / 2, (1 - p[0]) / 2), preview(orientation, true, p), 1e-5f)
            }
        }
    }

    @Test
    fun buffersHoldThePictureTurnedAsTheDeviceIsHeld() {
        // At 90 degrees (left side up) the buffer's top edge shows what the screen's left edge
        // shows in portrait.
        val left = floatArrayOf(-1f, 0f)
        val top = floatArrayOf(0f, 1f)
        val copy = sample(top, GLUtils.RECTANGLE_2D_TEXTURE_BUFFER, GLUtils.Y_MIRROR_ROTATE_MAT_2X2[index(90)], GLUtils.TEX_MAT_ROTATE_4X4[index(90)])
        assertArrayEquals(preview(0, false, left), copy, 1e-5f)
        // Portrait equals the state with rotation off.
        assertSame(GLUtils.Y_MIRROR_R0_MAT_2X2, GLUtils.Y_MIRROR_ROTATE_MAT_2X2[0])
        assertSame(GLUtils.Y_MIRROR_R0_MAT_2X2_F, GLUtils.Y_MIRROR_ROTATE_MAT_2X2_F[0])
    }

    @Test
    fun readBackDrawsArePreviewTurnedToBitmapRowOrder() {
        // glReadPixels returns the bottom row first, so the screen-frame capture and the screen
        // nail draw the preview's picture upside down (Y_MIRROR_R180 with TEX_MAT_R270 as well).
        for (buffer in GLUtils.REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER) {
            for (p in corners) {
                val shown = sample(floatArrayOf(p[0], -p[1]), buffer, GLUtils.IDENTITY_MAT_2X2, GLUtils.TEX_MAT_R90_4X4)
                assertArrayEquals(shown, sample(p, buffer, GLUtils.Y_MIRROR_R180_MAT_2X2, GLUtils.TEX_MAT_R270_4X4), 1e-5f)
                assertArrayEquals(shown, sample(p, buffer, GLUtils.Y_MIRROR_R0_MAT_2X2, GLUtils.TEX_MAT_R90_4X4), 1e-5f)
            }
        }
    }
}
