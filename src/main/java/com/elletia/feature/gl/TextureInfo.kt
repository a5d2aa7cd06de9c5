package com.elletia.feature.gl

/**
 * A GL texture and its size, as a detector hands it on (the segmentation mask).
 */
class TextureInfo {
    var textureID: Int = 0
    var width: Int = 0
    var height: Int = 0
}
