package com.elletia.feature.gl

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Environment
import com.elletia.library.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * GL helpers and the orientation tables of the renderers. A GL context must be current for the
 * functions.
 *
 * Vertex matrices (mat2) act on the quad's positions, texture matrices (mat4) on its (s, t, 0, 1);
 * both are column-major. Y_MIRROR_Rn flips y, then turns the picture n degrees counter-clockwise.
 * TEX_MAT_R90 turns the camera's rear sensor image (mounted at 90 degrees) upright, TEX_MAT_R270
 * the front one (270 degrees). The camera texture stores its top row first, so the flip of y turns
 * it into GL's bottom-up order, and the buffers hold the picture upright as the device is held.
 *
 * The orientation-indexed tables take index = (o + (o is 0 or 180 ? 0 : 180)) % 360 / 90 for the
 * device orientation o, that is a turn of index * 90 degrees counter-clockwise.
 */
object GLUtils {

    private const val TAG = "GLUtils"

    /** The quad in TRIANGLE_STRIP order: bottom-left, bottom-right, top-left, top-right. */
    val RECTANGLE_VERTEX_BUFFER = createFloatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))

    val RECTANGLE_2D_TEXTURE_BUFFER = createFloatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
    val RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER = createFloatBuffer(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f))
    val RECTANGLE_2D_TEXTURE_MIRROR_X_BUFFER = createFloatBuffer(floatArrayOf(1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f))
    val RECTANGLE_2D_TEXTURE_MIRROR_X_Y_BUFFER = createFloatBuffer(floatArrayOf(1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f))

    // Texture coordinates of the quad turned by 0, 90, 180 and 270 degrees counter-clockwise.
    private val TEXTURE_TURNS = arrayOf(
        floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f),
        floatArrayOf(1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f),
        floatArrayOf(1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f),
        floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)
    )

    /**
     * Texture coordinates that show the buffered picture upright on the portrait screen, per
     * orientation index. The rear ones are drawn with TEX_MAT_R90, so they hold a further quarter
     * turn; the _0 ones serve while rotation is off (the picture is kept portrait).
     */
    val FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER = Array(4) { createFloatBuffer(TEXTURE_TURNS[it]) }
    val REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER = Array(4) { createFloatBuffer(TEXTURE_TURNS[(it + 1) % 4]) }
    val FRONT_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0 = createFloatBuffer(TEXTURE_TURNS[0])
    val REAR_RECTANGLE_2D_TEXTURE_MIRROR_Y_BUFFER_0 = createFloatBuffer(TEXTURE_TURNS[1])

    val IDENTITY_MAT_2X2 = floatArrayOf(1f, 0f, 0f, 1f)
    val Y_MIRROR_R0_MAT_2X2 = floatArrayOf(1f, 0f, 0f, -1f)
    val Y_MIRROR_R180_MAT_2X2 = floatArrayOf(-1f, 0f, 0f, 1f)

    /** The front camera's picture is mirrored as well: x flips too. */
    val Y_MIRROR_R0_MAT_2X2_F = floatArrayOf(-1f, 0f, 0f, -1f)

    val Y_MIRROR_ROTATE_MAT_2X2 = arrayOf(
        Y_MIRROR_R0_MAT_2X2, floatArrayOf(0f, 1f, 1f, 0f), Y_MIRROR_R180_MAT_2X2, floatArrayOf(0f, -1f, -1f, 0f)
    )
    val Y_MIRROR_ROTATE_MAT_2X2_F = arrayOf(
        Y_MIRROR_R0_MAT_2X2_F, floatArrayOf(0f, -1f, 1f, 0f), IDENTITY_MAT_2X2, floatArrayOf(0f, 1f, -1f, 0f)
    )

    val IDENTITY_MAT_4X4 = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

    /** (s, t) -> (t, 1 - s). */
    val TEX_MAT_R90_4X4 = floatArrayOf(0f, -1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f)

    /** (s, t) -> (1 - t, s), the inverse of TEX_MAT_R90_4X4. */
    val TEX_MAT_R270_4X4 = floatArrayOf(0f, 1f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 1f, 0f, 0f, 1f)

    /** The sensor turn is the same in every orientation; the vertex tables turn the picture. */
    val TEX_MAT_ROTATE_4X4 = Array(4) { TEX_MAT_R90_4X4 }
    val TEX_MAT_ROTATE_4X4_F = Array(4) { TEX_MAT_R270_4X4 }

    fun createFloatBuffer(data: FloatArray): FloatBuffer =
        createFloatBuffer(data.size).apply { put(data).rewind() }

    fun createFloatBuffer(capacity: Int): FloatBuffer =
        ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * Compiles and links a program; 0 when either step fails (the info log is logged).
     */
    fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0
        }
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            Logger.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            Logger.e(TAG, "Could not compile shader $type: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * Gives every entry of textures an RGBA texture of width x height, attached to the framebuffer
     * in the same entry of fbos.
     */
    fun createFrameBuffers(fbos: IntArray, textures: IntArray, width: Int, height: Int) {
        createTextures2D(textures, width, height)
        GLES20.glGenFramebuffers(fbos.size, fbos, 0)
        for (i in fbos.indices) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbos[i])
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[i], 0
            )
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    fun createTextures2D(textures: IntArray, width: Int, height: Int) {
        GLES20.glGenTextures(textures.size, textures, 0)
        for (texture in textures) {
            bindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /** Textures for a SurfaceTexture (camera frames). */
    fun createExternalOESTextures(textures: IntArray) {
        GLES20.glGenTextures(textures.size, textures, 0)
        for (texture in textures) {
            bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    private fun bindTexture(target: Int, texture: Int) {
        GLES20.glBindTexture(target, texture)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /** Texture name 0 is ignored by GL, so entries never created or already cleared are harmless. */
    fun deleteTextures(n: Int, textures: IntArray) {
        GLES20.glDeleteTextures(n, textures, 0)
    }

    /** Reads the RGBA pixels of fbo into buffer (width * height * 4 bytes), bottom row first. */
    fun createBufferFromFbo(buffer: ByteBuffer, fbo: Int, width: Int, height: Int) {
        buffer.rewind()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        buffer.rewind()
    }

    /** The pixels of fbo as a bitmap whose first row is the framebuffer's bottom row. */
    fun createBitmapFromFbo(fbo: Int, width: Int, height: Int): Bitmap {
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        createBufferFromFbo(buffer, fbo, width, height)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(buffer) }
    }

    fun createBitmapFromByteArray(rgba: ByteArray, width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            copyPixelsFromBuffer(ByteBuffer.wrap(rgba, 0, width * height * 4))
        }

    /** Reads texture back through a temporary framebuffer and encodes it as a JPEG. */
    fun readTextureToJPG(texture: Int, width: Int, height: Int): ByteArray {
        val fbo = IntArray(1)
        GLES20.glGenFramebuffers(1, fbo, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
        val bitmap = createBitmapFromFbo(fbo[0], width, height)
        GLES20.glDeleteFramebuffers(1, fbo, 0)
        return ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
            bitmap.recycle()
            it.toByteArray()
        }
    }

    /**
     * Debug dump as PNG: into path, or a dump folder on external storage when path is null; an
     * index of -1 names the file by time instead.
     */
    fun saveBitmap(bitmap: Bitmap, path: String?, index: Int) {
        val dir = File(path ?: File(Environment.getExternalStorageDirectory(), "dumpPreview").path)
        dir.mkdirs()
        val file = File(dir, "frame_" + (if (index == -1) System.currentTimeMillis() else index) + ".png")
        try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to save $file", e)
        }
    }
}
