package com.elletia.feature.gl

/**
 * texPosition is widened to vec4 so a 4x4 texture matrix can transform it; only the resulting st
 * is used.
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
 * Alpha is forced to 1, so any transparency in the 2D texture is dropped.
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
 * External textures need this extension and samplerExternalOES; alpha passes through unchanged.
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
