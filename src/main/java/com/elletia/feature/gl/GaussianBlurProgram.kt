/*
 * Applies a separable gaussian blur to a texture and draws the result into a framebuffer the
 * caller names. draw renders a horizontal pass from the input into tempFbos[0], then a vertical
 * pass from tempTextures[0] into tempFbos[1]. It then hands tempTextures[1] to a lazily made
 * TextureProgram. The shader sources are generated from radius: getSampleRadius derives the
 * one-sided tap range, and the two source builders bake weights and offsets into GLSL text. A
 * radius change therefore rebuilds the program on the next draw. Temp targets are recreated
 * whenever the input size changes, and after release any draw or second release throws.
 */
package com.elletia.feature.gl

import android.opengl.GLES20

import com.elletia.library.util.Logger

import java.nio.FloatBuffer

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

private const val VERTEX_SHADER_SOURCE_FORMAT = "\n" +
        "    attribute vec4 position;\n" +
        "    attribute vec4 inputTextureCoordinate;\n" +
        "    uniform float texelWidthOffset;\n" +
        "    uniform float texelHeightOffset;\n" +
        "    varying vec2 blurCoordinates[%d];\n" +
        "    void main() {\n" +
        "        gl_Position = position;\n" +
        "        vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
        "        %s\n" +
        "    }\n" +
        "    "

private const val FRAGMENT_SHADER_SOURCE_FORMAT = "\n" +
        "    uniform sampler2D inputImageTexture;\n" +
        "    uniform highp float texelWidthOffset;\n" +
        "    uniform highp float texelHeightOffset;\n" +
        "    varying highp vec2 blurCoordinates[%d];\n" +
        "    void main() {\n" +
        "        lowp vec4 sum = vec4(0.0);\n" +
        "        %s\n" +
        "        gl_FragColor = sum;\n" +
        "    }\n" +
        "    "

/**
 * This program implements gaussian blur in two passes (horizontal, then vertical). Because the
 * hardware is good at linear interpolation, two neighbouring texels are merged into one sample,
 * so the real number of samples on each side is about half of the sample radius.
 */
class GaussianBlurProgram {

    companion object {
        private const val TAG = "GaussianBlurProgram"
    }

    /**
     * Created on the first draw and released with this object; copies the blurred result into the
     * caller's framebuffer.
     */
    private var textureProgram: TextureProgram? = null

    private var vexPositionLocation = 0

    private var texPositionLocation = 0

    private var texUniformLocation = 0

    private var texelWidthOffsetLocation = 0

    private var texelHeightOffsetLocation = 0

    private var gaussianBlurProgram = 0

    /**
     * Size the temp targets were last made for; it starts at 0, so the first draw with a non-zero
     * size always creates them.
     */
    private var mTempTextureWidth = 0

    private var mTempTextureHeight = 0

    /**
     * Index 0 holds the horizontal pass, index 1 the vertical pass that becomes the final output.
     */
    private val tempTextures = intArrayOf(0, 0)

    private val tempFbos = intArrayOf(0, 0)

    /**
     * Both flags start true so the first draw builds the program, and setGaussianBlurRadius sets
     * them again. getGaussianBlurProgram clears dirtyProgram and getSampleRadius clears
     * dirtyRadius.
     */
    private var dirtyProgram = true

    private var dirtyRadius = true

    /**
     * Standard deviation in texels. With the default 15, getSampleRadius gives 36, so the shaders
     * use 18 merged tap pairs per side: 7 through varyings and 11 computed in the fragment shader.
     */
    private var radius = 15f

    private var sampleRadius = 0

    private var isReleased = false

    /**
     * @param radius the standard deviation of gaussian distribution
     */
    fun setGaussianBlurRadius(radius: Float) {
        // An equal value is ignored so the program is not rebuilt needlessly; the new shaders are
        // built inside the next draw, not here.
        if (this.radius != radius) {
            dirtyProgram = true
            dirtyRadius = true
            this.radius = radius
        }
    }

    fun draw(
        vertexPositionBuffer: FloatBuffer,
        texturePositionBuffer: FloatBuffer,
        texIn: Int,
        texWidth: Int,
        texHeight: Int,
        fbo: Int,
        viewportWidth: Int,
        viewportHeight: Int,
        vertexMatrix: FloatArray = GLUtils.IDENTITY_MAT_2X2,
        textureMatrix: FloatArray = GLUtils.IDENTITY_MAT_4X4
    ) {
        checkReleased()
        // Reallocating only on a size change keeps the temp targets across frames. The old pair is
        // deleted first; on the first call the arrays still hold 0.
        if (this.mTempTextureWidth != texWidth || this.mTempTextureHeight != texHeight) {
            Logger.d(
                TAG,
                "size changed from ${this.mTempTextureWidth} X ${this.mTempTextureHeight} " +
                        "to $texWidth X $texHeight with texture ${tempTextures[0]} ${tempTextures[1]}"
            )
            this.mTempTextureWidth = texWidth
            this.mTempTextureHeight = texHeight
            GLUtils.deleteTextures(2, tempTextures)
            GLES20.glDeleteFramebuffers(2, tempFbos, 0)
            GLUtils.createFrameBuffers(tempFbos, tempTextures, texWidth, texHeight)
            Logger.d(TAG, "size changed create texture:${tempTextures[0]} ${tempTextures[1]}")
        }
        // Both passes render at the input's size so one output texel matches one input texel,
        // which the 1/texWidth and 1/texHeight steps below assume.
        GLES20.glViewport(0, 0, texWidth, texHeight)
        // 高斯模糊处理
        val program = getGaussianBlurProgram()
        if (!GLES20.glIsProgram(program)) {
            throw RuntimeException("Invalid shader program.")
        }
        // 指定将要用来绘制的program
        GLES20.glUseProgram(program)
        // 采样器使用0号纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(texUniformLocation, 0)
        // 指定顶点数组坐标列表
        GLES20.glEnableVertexAttribArray(vexPositionLocation)
        // The blur passes use GLUtils' full-rectangle buffers, not vertexPositionBuffer and
        // texturePositionBuffer, which apply only to the final draw.
        GLES20.glVertexAttribPointer(
            vexPositionLocation,
            2, GLES20.GL_FLOAT,
            false, 0, GLUtils.RECTANGLE_VERTEX_BUFFER
        )
        // 指定纹理坐标列表
        GLES20.glEnableVertexAttribArray(texPositionLocation)
        GLES20.glVertexAttribPointer(
            texPositionLocation,
            2, GLES20.GL_FLOAT,
            false, 0, GLUtils.RECTANGLE_2D_TEXTURE_BUFFER
        )
        // 正式开始高斯模糊标处理, 因为程序需要处理两次, 因此分两次绘制
        // 1st pass: 水平方向, 结果写入到tempFbos[0]中
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tempFbos[0])
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texIn)
        // A step of one texel along x, e.g. 1/1080 for a 1080-wide input; the zero y step keeps
        // this pass horizontal.
        GLES20.glUniform1f(texelWidthOffsetLocation, 1 / texWidth.toFloat())
        GLES20.glUniform1f(texelHeightOffsetLocation, 0.0f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // 2nd pass: 垂直方向, 输入tempTextures[0], 结果写入到tempFbos[1]中
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tempFbos[1])
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tempTextures[0])
        GLES20.glUniform1f(texelWidthOffsetLocation, 0.0f)
        // Same shader, now stepping one texel along y over the horizontally blurred texture, which
        // completes the 2D blur.
        GLES20.glUniform1f(texelHeightOffsetLocation, 1 / texHeight.toFloat())
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // 解绑FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Restores the caller's viewport for the final draw, since the passes above set it to the
        // texture size.
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight)
        // 把模糊结果绘制到目标framebuffer
        if (textureProgram == null) {
            textureProgram = TextureProgram(TextureProgram.TextureType.TEXTURE_2D)
        }
        // Draws tempTextures[1] into fbo with the caller's buffers and matrices; the defaults are
        // identity 2x2 and 4x4, matching TextureProgram's mat2 and mat4 uniforms.
        textureProgram?.draw(
            vertexPositionBuffer, texturePositionBuffer, tempTextures[1],
            fbo, vertexMatrix, textureMatrix
        )
    }

    private fun getGaussianBlurProgram(): Int {
        // Deleting the old program first is harmless on the first build, where the id is 0,
        // because GL ignores program 0.
        if (dirtyProgram) {
            dirtyProgram = false
            // 根据新的sampleRadius写一个Program
            GLES20.glDeleteProgram(gaussianBlurProgram)
            gaussianBlurProgram = GLUtils.createProgram(
                getVertexShaderSource(),
                getFragmentShaderSource()
            )
            // Locations are re-queried on every rebuild because a new program may assign them
            // differently, and draw relies on these fields matching the current program.
            vexPositionLocation = GLES20.glGetAttribLocation(gaussianBlurProgram, "position")
            texPositionLocation =
                GLES20.glGetAttribLocation(gaussianBlurProgram, "inputTextureCoordinate")
            texelWidthOffsetLocation =
                GLES20.glGetUniformLocation(gaussianBlurProgram, "texelWidthOffset")
            texelHeightOffsetLocation =
                GLES20.glGetUniformLocation(gaussianBlurProgram, "texelHeightOffset")
            texUniformLocation =
                GLES20.glGetUniformLocation(gaussianBlurProgram, "inputImageTexture")
        }
        return gaussianBlurProgram
    }

    /**
     * 计算标准差为 radius 时, 取样范围应该为多大的范围，返回的是单侧的范围，并向上取为偶数
     */
    private fun getSampleRadius(): Int {
        if (dirtyRadius) {
            dirtyRadius = false
            // Worked for radius 15: sqrt(2π·225) ≈ 37.6, /256 ≈ 0.147, log2 ≈ -2.77,
            // sqrt(-2·225·-2.77) ≈ 35.3, floored to 35. If sqrt(2π·radius²) exceeds 256 (radius
            // above about 102), the square root gets a negative argument. The resulting NaN
            // survives floor, and toInt turns it into 0, leaving only the centre tap.
            sampleRadius = floor(
                sqrt(
                    radius.toDouble().pow(2.0) * -2.0 * log2(
                        sqrt(radius.toDouble().pow(2.0) * 2.0 * PI) / 256.0
                    )
                )
            ).toInt()
            // Adding the remainder lifts odd values to even, so 35 becomes 36, and the taps split
            // exactly into pairs in the merging loops.
            sampleRadius += sampleRadius % 2
        }
        return sampleRadius
    }

    private fun getVertexShaderSource(): String {
        val sampleRadiusLocal = getSampleRadius()
        val fixedCount = sampleRadiusLocal + 1
        // Unnormalised densities for offsets 0..sampleRadius. Only the ratio of two neighbours
        // enters the offsets below, so they equal those computed from the normalised weights in
        // getFragmentShaderSource.
        val standardGaussWeights = FloatArray(fixedCount)
        for (i in 0..getSampleRadius()) {
            standardGaussWeights[i] = (1 / sqrt(2.0 * PI * radius.toDouble().pow(2.0)) *
                    exp(-i.toDouble().pow(2.0) / (2 * radius.toDouble().pow(2.0)))).toFloat()
            if (i == 0) {
                standardGaussWeights[i] = standardGaussWeights[i]
            } else {
                standardGaussWeights[i] = standardGaussWeights[i]
            }
        }
        // At most 7 pairs get precomputed varyings, giving up to 15 blurCoordinates;
        // getFragmentShaderSource applies the same cap, so both shaders declare the same array
        // size.
        val optCount = min(sampleRadiusLocal / 2 + sampleRadiusLocal % 2, 7)
        val optOffset = FloatArray(optCount)
        /*
        * Optimized Gauss
        * 相邻两个采样点合并为一次线性插值采样, 偏移取两者按权重的加权平均
        * */
        for (i in 0 until optCount) {
            // Pair i covers texels 2i+1 and 2i+2, and the offset is their weight-averaged
            // position. For example, weights 0.4 and 0.1 give (0.4·1 + 0.1·2)/0.5 = 1.2. With
            // linear filtering, one fetch at 1.2 texels blends them 4:1.
            optOffset[i] =
                (standardGaussWeights[i * 2 + 1] * (i * 2 + 1) + standardGaussWeights[i * 2 + 2] * (i * 2 + 2)) /
                        (standardGaussWeights[i * 2 + 1] + standardGaussWeights[i * 2 + 2])
        }
        val fixedSb = StringBuilder()
        // Index 0 is the centre; odd indices step forward and even indices step back by the same
        // offset, so one singleStepOffset serves both passes.
        fixedSb.append("blurCoordinates[0] = inputTextureCoordinate.xy;\n")
        for (i in 0 until optCount) {
            fixedSb.append("blurCoordinates[" + (i * 2 + 1) + "] = inputTextureCoordinate.xy + singleStepOffset * " + optOffset[i] + ";\n")
            fixedSb.append("blurCoordinates[" + (i * 2 + 2) + "] = inputTextureCoordinate.xy - singleStepOffset * " + optOffset[i] + ";\n")
        }
        // The first argument fills the varying array size, optCount·2+1 (15 when capped); the
        // second fills the generated assignment lines.
        return java.lang.String.format(
            VERTEX_SHADER_SOURCE_FORMAT,
            optCount * 2 + 1, fixedSb.toString()
        )
    }

    private fun getFragmentShaderSource(): String {
        val sampleRadiusLocal = getSampleRadius()
        val fixedCount = sampleRadiusLocal + 1
        val weight = FloatArray(fixedCount)
        var sum = 0.0f
        for (i in 0..getSampleRadius()) {
            weight[i] =
                (1 / sqrt(2.0 * PI * radius.toDouble().pow(2.0)) *
                        exp(-i.toDouble().pow(2.0) / (2 * radius.toDouble().pow(2.0)))).toFloat()
            // Non-centre weights count twice because each offset is sampled on both sides.
            // Dividing by this sum makes all taps add up to 1, so brightness is kept.
            sum += if (i == 0) weight[i] else 2 * weight[i]
        }
        for (i in 0..sampleRadiusLocal) {
            weight[i] = weight[i] / sum
        }
        val optCount = sampleRadiusLocal / 2 + sampleRadiusLocal % 2
        val finalCount = min(optCount, 7)
        val fixedSb = StringBuilder()
        fixedSb.append("sum += texture2D(inputImageTexture, blurCoordinates[0]) * " + weight[0] + ";\n")
        for (i in 0 until finalCount) {
            // Each fetch stands for two texels, so it carries their combined normalised weight.
            val optWeight = weight[i * 2 + 1] + weight[i * 2 + 2]
            fixedSb.append("sum += texture2D(inputImageTexture, blurCoordinates[" + (i * 2 + 1) + "]) * " + optWeight + ";\n")
            fixedSb.append("sum += texture2D(inputImageTexture, blurCoordinates[" + (i * 2 + 2) + "]) * " + optWeight + ";\n")
        }
        // Pairs beyond the cap compute their coordinates here from blurCoordinates[0].
        // singleStepOffset must be declared again because the vertex shader's copy is local to it,
        // which is why the fragment template also declares the texel offset uniforms.
        if (optCount > finalCount) {
            fixedSb.append("highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n")
            for (i in finalCount until optCount) {
                val optWeight = weight[i * 2 + 1] + weight[i * 2 + 2]
                val optOffset =
                    (weight[i * 2 + 1] * (i * 2 + 1) + weight[i * 2 + 2] * (i * 2 + 2)) /
                            (weight[i * 2 + 1] + weight[i * 2 + 2])
                fixedSb.append("sum += texture2D(inputImageTexture, blurCoordinates[0] + singleStepOffset * " + optOffset + ") * " + optWeight + ";\n")
                fixedSb.append("sum += texture2D(inputImageTexture, blurCoordinates[0] - singleStepOffset * " + optOffset + ") * " + optWeight + ";\n")
            }
        }
        // finalCount·2+1 equals the vertex shader's varying count because both use min(optCount,
        // 7), so the declarations match.
        return java.lang.String.format(
            FRAGMENT_SHADER_SOURCE_FORMAT,
            finalCount * 2 + 1, fixedSb.toString()
        )
    }

    fun release() {
        // Throws if already released, so these GL objects are deleted once; textureProgram is
        // released only if a draw created it.
        checkReleased()
        Logger.d(
            TAG,
            "release and delete texture:${tempTextures[0]} ${tempTextures[1]}"
        )
        GLUtils.deleteTextures(2, tempTextures)
        GLES20.glDeleteFramebuffers(2, tempFbos, 0)
        GLES20.glDeleteProgram(gaussianBlurProgram)
        tempTextures[0] = 0
        tempTextures[1] = 0
        textureProgram?.release()
        isReleased = true
    }

    private fun checkReleased() {
        if (isReleased) {
            throw RuntimeException("GaussianBlurProgram[$this] has been released.")
        }
    }
}
