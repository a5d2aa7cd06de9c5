/*
 * Holds one detected face from a preview frame: the camera's raw rectangle, score and landmark
 * points, the rectangle normalized to view space, and optional per-face arrays unpacked from an
 * extra byte blob. Equality and hashing are written by hand so that array fields are compared by
 * content, not by reference.
 */
package com.elletia.library.mcamera.preview

import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF

import java.util.Arrays

/**
 * Description 人脸数据类
 */
data class FaceData(
    val id: Int,
    private val score: Int,
    private val bounds: Rect,
    val viewBounds: RectF,
    val facePoints: FloatArray?,
    val confidences: FloatArray?,
    val mainFaceid: Byte,
    val gender: Byte,
    private val age: Byte,
    private val leftEyePosition: Point?,
    private val rightEyePosition: Point?,
    private val mouthPosition: Point?,
    private val focusState: Int?,
    val tipMask: ByteArray?,
    val tipMaskMatrix: FloatArray?,
    // 算法参照宽高
    val width: Int,
    val height: Int,
) {

    /**
     * Faces compare equal when the camera fields, view bounds, points, confidences, main face id,
     * gender and age all match; focusState, tipMask, tipMaskMatrix, width and height are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FaceData
        if (viewBounds != other.viewBounds) return false
        if (!Arrays.equals(facePoints, other.facePoints)) return false
        if (!Arrays.equals(confidences, other.confidences)) return false
        if (mainFaceid != other.mainFaceid) return false
        if (gender != other.gender) return false
        if (age != other.age) return false
        if (bounds != other.bounds) return false
        if (score != other.score) return false
        if (id != other.id) return false
        if (leftEyePosition != other.leftEyePosition) return false
        if (rightEyePosition != other.rightEyePosition) return false
        return mouthPosition == other.mouthPosition
    }

    /**
     * Hashes only fields that equals also compares, so equal objects always get equal hashes;
     * Arrays.hashCode matches the content comparison of facePoints.
     */
    override fun hashCode(): Int {
        var result = viewBounds.hashCode()
        result = 31 * result + (facePoints?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + bounds.hashCode()
        result = 31 * result + score
        result = 31 * result + id
        result = 31 * result + (leftEyePosition?.hashCode() ?: 0)
        result = 31 * result + (rightEyePosition?.hashCode() ?: 0)
        result = 31 * result + (mouthPosition?.hashCode() ?: 0)
        return result
    }
}
