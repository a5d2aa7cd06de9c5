/*
 * Wraps one shader program that copies an input texture, either regular 2D or Android external
 * OES, into a target framebuffer as a four-vertex triangle strip. The constructor compiles the
 * program for the chosen TextureType and caches its attribute and uniform locations. draw binds
 * and clears the output, uploads the optional matrices and vertex data, and draws. release deletes
 * the program, after which draw and release throw.
 */
package com.elletia.feature.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20

import com.elletia.library.util.Logger

import java.nio.FloatBuffer

/**
 * texMatrix treats each coordinate as (s, t, 0, 1), so a full 4x4 transform applies before .st is
 * taken; vexMatrix transforms the 2D position directly.
 */
private const val VERTEX_SHADER = """
    uniform mat2 vexMatrix;
    uniform mat4 texMatrix;
    attribute vec2 vexPosition;
    attribute vec2 texPosition;
    varying vec2 texCoord;
    void main() {
        texCoord = (texMatrix * vec4(texPosition, 0, 1)).st;
        gl_Position = vec4(vexMatrix * vexPosition, 0.0, 1.0);
    }
    """

/**
 * Replaces the sampled alpha with 1, so 2D output is always opaque.
 */
private const val FRAGMENT_SHADER_2D = """
    precision mediump float;
    uniform sampler2D texSample;
    varying vec2 texCoord;
    void main() {
        gl_FragColor = vec4(texture2D(texSample, texCoord).rgb, 1);
    }
    """

/**
 * The external sampler needs the OES extension directive; unlike the 2D variant this keeps the
 * sampled alpha.
 */
private const val FRAGMENT_SHADER_OES = """
    #extension GL_OES_EGL_image_external : require
    precision mediump float;
    uniform samplerExternalOES texSample;
    varying vec2 texCoord;
    void main() {
        gl_FragColor = texture2D(texSample, texCoord);
    }
    """

/**
 * 纹理渲染
 *
 * 本类是对着色器需要做的事情的一个封装。需要注意创建与销毁程序，纹理目标类型，
 * 输入的纹理ID，输入的顶点坐标数据，输入的颜色采样数据。纹理的ID和纹理采样数据是两个不同
 * 的东西
 */
class TextureProgram constructor(textureType: TextureType) {

    companion object {
        const val TAG = "TextureProgram"
    }

    private val texUniformLocation: Int

    private val vexPositionLocation: Int

    private val texPositionLocation: Int

    private val vexMatUniformLocation: Int

    private val texMatUniformLocation: Int

    private val shaderProgram: Int

    /**
     * Must agree with the sampler type compiled into shaderProgram, which holds because the
     * constructor derives both from textureType.
     */
    private val textureTarget: Int

    private var isReleased = false

    init {
        // 创建着色器程序
        shaderProgram = when (textureType) {
            TextureType.TEXTURE_2D -> GLUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D)

            TextureType.TEXTURE_OES -> GLUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES)
        }

        textureTarget = textureType.value
        vexPositionLocation = GLES20.glGetAttribLocation(shaderProgram, "vexPosition")
        texPositionLocation = GLES20.glGetAttribLocation(shaderProgram, "texPosition")
        texUniformLocation = GLES20.glGetUniformLocation(shaderProgram, "texSample")
        vexMatUniformLocation = GLES20.glGetUniformLocation(shaderProgram, "vexMatrix")
        texMatUniformLocation = GLES20.glGetUniformLocation(shaderProgram, "texMatrix")

        Logger.w(TAG, "create shaderProgram(${this.shaderProgram})")
    }

    // 在TextureProgram中，我们需要指定 顶点坐标数据。纹理坐标数据。纹理ID。"FrameBuffer ID"
    fun draw(
        vertexBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        texIn: Int,
        output: Int,
        vertexMatrix: FloatArray,
        textureMatrix: FloatArray
    ) {
        // output 0 targets the default framebuffer, and it is cleared with the current clear
        // color, so earlier contents are lost even where the quad does not reach.
        checkReleased()
        if (!GLES20.glIsProgram(shaderProgram)) {
            throw RuntimeException("Invalid shader program. shaderProgram($shaderProgram)")
        }

        // 绑定FrameBuffer到当前的环境中
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, output)

        // 默认清屏，用的是glClearColor的数值
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // 使用相关的着色器
        GLES20.glUseProgram(shaderProgram)

        // 激活0号纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)

        // 采样器使用0号纹理单元
        GLES20.glUniform1i(texUniformLocation, 0)

        // 指定顶点数组坐标列表
        GLES20.glEnableVertexAttribArray(vexPositionLocation)

        // 指定纹理坐标列表
        GLES20.glEnableVertexAttribArray(texPositionLocation)

        if (!GLES20.glIsTexture(texIn)) {
            throw RuntimeException("Invalid texture id. textureId = $texIn")
        }

        // 绑定输入纹理
        GLES20.glBindTexture(textureTarget, texIn)

        // 设置顶点变换矩阵
        if (vertexMatrix.isNotEmpty()) {
            // An empty array skips the upload, leaving the value the program last received;
            // otherwise at least 4 floats, column-major.
            GLES20.glUniformMatrix2fv(vexMatUniformLocation, 1, false, vertexMatrix, 0)
        }

        // 设置纹理变换矩阵
        if (textureMatrix.isNotEmpty()) {
            // Same rule for texMatrix, which needs at least 16 floats.
            GLES20.glUniformMatrix4fv(texMatUniformLocation, 1, false, textureMatrix, 0)
        }

        // 下面这两句代码就是设置 vexPosition 与 texPosition 变量的方法
        GLES20.glVertexAttribPointer(
            vexPositionLocation,
            2,
            GLES20.GL_FLOAT, false,
            0,
            vertexBuffer
        )

        // Each buffer supplies 2 floats per vertex, so it must hold at least 8 floats for the 4
        // vertices drawn below.
        GLES20.glVertexAttribPointer(
            texPositionLocation,
            2,
            GLES20.GL_FLOAT, false,
            0,
            textureBuffer
        )

        // 真正的绘制在这一句，使用GL_TRIANGLE_STRIP绘制4个顶点
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Unbind from FrameBuffer immediately
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        // 关闭相关的顶点属性数组
        GLES20.glDisableVertexAttribArray(vexPositionLocation)
        GLES20.glDisableVertexAttribArray(texPositionLocation)
    }

    fun release() {
        checkReleased()
        // The flag is set before deleting, so a second release throws instead of deleting the id
        // again.
        isReleased = true
        GLES20.glDeleteProgram(shaderProgram)
        Logger.w(TAG, "release shaderProgram(${this.shaderProgram})")
    }

    private fun checkReleased() {
        if (isReleased) {
            throw RuntimeException("TextureProgram[$this] has been released.")
        }
    }

    enum class TextureType(val value: Int) {
        TEXTURE_2D(GLES20.GL_TEXTURE_2D), // Texture type
        TEXTURE_OES(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) // Android surface texture
    }
}
