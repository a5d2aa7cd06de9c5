/*
 * Turns each completed camera2 capture result into a list of FaceData and hands it, with the
 * sensor timestamp, to the callback. For each face, getViewBounds maps the camera's rectangle from
 * sensor coordinates into a 0..1 view rectangle that accounts for preview aspect ratio,
 * front-camera mirroring and sensor rotation. The companion readers unpack landmark points,
 * confidences, a mask and a matrix from an extra byte blob in the same result. Every blob reader
 * shares one 4-byte direct buffer, rewinding it before writing four bytes and again before
 * decoding them in native byte order.
 */
package com.elletia.library.mcamera.preview

import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
import android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION
import android.hardware.camera2.CaptureResult.CONTROL_AF_STATE
import android.hardware.camera2.CaptureResult.SENSOR_TIMESTAMP
import android.hardware.camera2.CaptureResult.STATISTICS_FACES
import android.hardware.camera2.params.Face

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.util.Updatable2

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

/**
 * Description 人脸检测器
 */
class FaceDetector(
    private val cameraCharacteristics: CameraCharacteristics,
    private val callback: Updatable2<in Long, in List<FaceData>>,
    private val aspectRatio: Float = 1.3333334f,
    private val isOffset: Boolean = true
) : MCameraCaptureSession.CaptureCallback {

    /**
     * The callback gets a null list when the result has no face statistics, an empty list when
     * that array is empty, and otherwise one entry per face in result order, using the array index
     * as the id.
     */
    override fun onCaptureCompleted(
        session: MCameraCaptureSession,
        request: MCaptureRequest,
        result: MTotalCaptureResult
    ) {
        super.onCaptureCompleted(session, request, result)
        val facesArray = result.get(STATISTICS_FACES)
        val blob = result.get(MCaptureResult.MEITU_STATISTICS_FACES)
        val cameraSensorTimeStamp = result.get(SENSOR_TIMESTAMP)
        var facesList: ArrayList<FaceData>? = null
        facesArray?.size?.let {
            facesList = ArrayList(it)
        }
        if (!facesArray.isNullOrEmpty()) {
            // Sensor geometry is read only when there is a face to map; the !! throws if the
            // characteristics lack either key.
            val rect = cameraCharacteristics.get(SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
            val sensorOrientation = cameraCharacteristics.get(SENSOR_ORIENTATION)!!
            val isFacingFront = cameraCharacteristics.isFacingFront()

            val afState = result.get(CONTROL_AF_STATE)
            // Blob header: byte 0 is faceCount, byte 1 the main face id, and ints at offsets 2 and
            // 6 give width and height; without a blob these default to 0, -1, 0 and 0.
            val faceCount: Byte = blob?.get(0) ?: 0
            val mainFaceId: Byte = blob?.get(1) ?: -1
            val width = blob?.getOneInt(2) ?: 0
            val height = blob?.getOneInt(6) ?: 0
            for (i in facesArray.indices) {
                val face = facesArray[i]
                val viewBounds = getViewBounds(
                    face, sensorOrientation, rect,
                    isFacingFront, aspectRatio, isOffset
                )

                // Face i's block starts at 10 + 3746 * i with gender and age in its first two
                // bytes, so face 1 reads 3756 and 3757; getOrNull gives -1 when the blob is absent
                // or too short.
                val gender: Byte = blob?.getOrNull(10 + i * 3746) ?: -1
                val age: Byte = blob?.getOrNull(11 + i * 3746) ?: -1
                // These readers return null unless the blob length is exactly 10 + 3746 *
                // faceCount and i is below faceCount, so faces beyond the blob's count keep null
                // arrays.
                val facePoints: FloatArray? = getFacePoints(i, faceCount, blob, 118)
                val faceConfidences: FloatArray? = getFaceConfidences(i, faceCount, blob, 118)
                val tipMask = getLibMask(i, faceCount, blob, 48)
                val tipMaskMatrix = getLibMaskMatrix(i, faceCount, blob, 6)
                val faceData = FaceData(
                    i, face.score, face.bounds, viewBounds, facePoints, faceConfidences,
                    mainFaceId, gender, age, face.leftEyePosition,
                    face.rightEyePosition, face.mouthPosition,
                    afState, tipMask, tipMaskMatrix, width, height
                )
                // facesList is non-null here because the non-empty facesArray created it above.
                facesList!!.add(faceData)
            }
        }
        callback.update(cameraSensorTimeStamp, facesList)
    }

    companion object {
        /**
         * Reused by every reader and every FaceDetector instance; its native byte order decides
         * how four blob bytes become an int or float.
         */
        private val byteBuffer: ByteBuffer =
            ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())

        /**
         * 从 blob 数组中读取一个 int 值（宽或高）
         */
        internal fun ByteArray?.getOneInt(offset: Int): Int {
            // A null receiver returns 0 without touching the buffer.
            var size = 0
            this?.let { blob ->
                (byteBuffer as Buffer).rewind()
                byteBuffer.put(blob[offset + 0])
                byteBuffer.put(blob[offset + 1])
                byteBuffer.put(blob[offset + 2])
                byteBuffer.put(blob[offset + 3])
                (byteBuffer as Buffer).rewind()
                size = byteBuffer.int
            }
            return size
        }

        /**
         * 从 blob 数组中获取人脸关键点
         */
        internal fun getFacePoints(
            faceIndex: Int, faceCount: Byte, blob: ByteArray?, reqCount: Int
        ): FloatArray? {
            // With faceCount 1 the blob must be 3756 bytes, and float i of face 0 starts at byte
            // 12 + 4 * i, so 118 requested points give 236 floats from bytes 12 to 955.
            if (blob != null && blob.size == 10 + 3746 * faceCount && faceIndex < faceCount) {
                val facePoints = FloatArray(reqCount * 2)
                for (i in 0 until reqCount * 2) {
                    val start = 10 + 3746 * faceIndex + 2 + 4 * i
                    (byteBuffer as Buffer).rewind()
                    byteBuffer.put(blob[start + 0])
                    byteBuffer.put(blob[start + 1])
                    byteBuffer.put(blob[start + 2])
                    byteBuffer.put(blob[start + 3])
                    (byteBuffer as Buffer).rewind()
                    facePoints[i] = byteBuffer.float
                }
                return facePoints
            }
            return null
        }

        /**
         * 从 blob 数组中获取人脸关键点的可信值
         */
        internal fun getFaceConfidences(
            faceIndex: Int, faceCount: Byte, blob: ByteArray?, reqCount: Int
        ): FloatArray? {
            if (blob != null && blob.size == 10 + 3746 * faceCount && faceIndex < faceCount) {
                val confidences = FloatArray(reqCount)
                for (i in 0 until reqCount) {
                    // Confidences follow the 236 point floats, so for face 0 float i starts at 12
                    // + 944 + 4 * i = 956 + 4 * i.
                    val start =
                        10 + 3746 * faceIndex + 2 + 4 * 118 * 2 + 4 * i
                    (byteBuffer as Buffer).rewind()
                    byteBuffer.put(blob[start + 0])
                    byteBuffer.put(blob[start + 1])
                    byteBuffer.put(blob[start + 2])
                    byteBuffer.put(blob[start + 3])
                    (byteBuffer as Buffer).rewind()
                    confidences[i] = byteBuffer.float
                }
                return confidences
            }
            return null
        }

        /**
         * 从 blob 数组中获取提示mask
         */
        internal fun getLibMask(
            faceIndex: Int, faceCount: Byte, blob: ByteArray?, outPutW: Int
        ): ByteArray? {
            if (blob != null && blob.size == 10 + 3746 * faceCount && faceIndex < faceCount) {
                // The mask follows the 118 confidences: for face 0 it starts at 12 + 944 + 472 =
                // 1428 and copies outPutW * outPutW bytes, 2304 for a width of 48.
                val searchStart = 10 + 3746 * faceIndex + 2 + 118 * 2 * 4 + 118 * 4
                return Arrays.copyOfRange(blob, searchStart, searchStart + outPutW * outPutW)
            }
            return null
        }

        /**
         * 从 blob 数组中获取 mask 变换的矩阵
         */
        internal fun getLibMaskMatrix(
            faceIndex: Int, faceCount: Byte, blob: ByteArray?, reqCount: Int
        ): FloatArray? {
            if (blob != null && blob.size == 10 + 3746 * faceCount && faceIndex < faceCount) {
                val matrix = FloatArray(reqCount)
                for (i in 0 until reqCount) {
                    // The header term is already inside 1428; for face 0 the matrix starts right
                    // after a 48 x 48 mask at 3732, and six floats end at byte 3755, just before
                    // face 1's block at 3756.
                    val start =
                        3746 * faceIndex + 1428 + 48 * 48 + 4 * i
                    (byteBuffer as Buffer).rewind()
                    byteBuffer.put(blob[start + 0])
                    byteBuffer.put(blob[start + 1])
                    byteBuffer.put(blob[start + 2])
                    byteBuffer.put(blob[start + 3])
                    (byteBuffer as Buffer).rewind()
                    matrix[i] = byteBuffer.float
                }
                return matrix
            }
            return null
        }

        /**
         * 获取 FaceData 数据类中 ViewBounds 字段的数据
         * @param face           相机原始人脸数据
         * @param sensorOrientation 相机传感器方向角度
         * @param sensorActiveSize  相机 Sensor 坐标系
         * @param isFacingFront     是否是前置相机
         * @param aspectRatio       预览宽高比
         * @param isOffset          16:9 时是否做纵向偏移
         */
        internal fun getViewBounds(
            face: Face,
            sensorOrientation: Int,
            sensorActiveSize: Rect,
            isFacingFront: Boolean,
            aspectRatio: Float,
            isOffset: Boolean
        ): RectF {
            var sensorOrientation = sensorOrientation
            // The reference rectangle is w by h with h = width / aspectRatio; equals compares
            // floats exactly, so only identical values select the branches below.
            var w = sensorActiveSize.width()
            var h = (w / aspectRatio).toInt()
            var offsetY = 0
            // Square preview keeps the full sensor height and derives w from it, so a 4000 x 3000
            // active array gives 3000 x 3000.
            if (1.0f.equals(aspectRatio)) {
                h = sensorActiveSize.height()
                w = (h * aspectRatio).toInt()
            } else if ((16f / 9.0f).equals(aspectRatio)) {
                // Centers the 16:9 band vertically: a 4000 x 3000 array gives h of about 2250 and
                // offsetY of about 375, subtracted from top and bottom below.
                offsetY = if (isOffset) {
                    (sensorActiveSize.height() - h) / 2
                } else {
                    0
                }
            } else if ((11f / 9.0f).equals(aspectRatio)) {
                w = sensorActiveSize.width()
                h = (w / aspectRatio).toInt()
            }
            // 将 Sensor 范围内的 faceBounds 坐标系变换到 view 坐标系
            var left = (face.bounds.left - sensorActiveSize.left) * 1f / w
            var right = (face.bounds.right - sensorActiveSize.left) * 1f / w
            var top = (face.bounds.top - offsetY - sensorActiveSize.top) * 1f / h
            var bottom = (face.bounds.bottom - offsetY - sensorActiveSize.top) * 1f / h

            // 前置照片是镜像的，因此其 width 坐标也应该是镜像的
            if (isFacingFront) {
                // Mirroring turns left 0.2, right 0.4 into 0.6, 0.8; orientation 270 becomes 90,
                // while 0 becomes 360 and matches no rotation branch.
                val temp = left
                left = 1 - right
                right = 1 - temp
                sensorOrientation = 360 - sensorOrientation
            }
            // At 90, left 0.2, top 0.1, right 0.4, bottom 0.3 becomes left 0.7, top 0.2, right
            // 0.9, bottom 0.4.
            when (sensorOrientation) {
                90 -> return RectF(1 - bottom, left, 1 - top, right)
                180 -> return RectF(1 - right, 1 - bottom, 1 - left, 1 - top)
                270 -> return RectF(top, 1 - right, bottom, 1 - left)
                else -> {}
            }
            // Any other orientation, including 0 and a mirrored 360, keeps the unrotated
            // rectangle.
            return RectF(left, top, right, bottom)
        }
    }
}
