/*
 * Rescales, rotates and reorders face-point arrays, either in place or into a new array. Each
 * array holds x,y pairs, so every loop steps by 2 and writes i and i+1, and the length must be
 * even. The preview and normalized mappings derive a source size from the preview's aspect ratio
 * through getFacePointSrcSize, while the capture and orientation mappings take the detection size
 * as arguments. mirrorFacePoints copies points frame by frame in the order given by the
 * mirrorIndexs table.
 */
package com.elletia.feature.util

import android.hardware.Camera
import android.util.Size
import com.elletia.library.util.Logger

object FaceUtils {
    private const val TAG = "FaceUtils"

    /**
     * Read only by mirrorFacePoints, where entry i names the input point that is copied to output
     * position i.
     */
    private val mirrorIndexs = intArrayOf(
        32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16,
        15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0,

        46, 45, 44, 43, 42,
        50, 49, 48, 47,
        37, 36, 35, 34, 33,
        41, 40, 39, 38,

        65, 64, 63, 62, 61,
        68, 67, 66,
        69, 70,
        55, 54, 53, 52, 51,
        58, 57, 56,
        59, 60,

        71, 72, 73, 74,
        85, 84, 83, 82, 81,
        80, 79, 78, 77, 76,
        75, 92, 91, 90, 89,
        88, 87, 86,

        97, 96, 95, 94, 93,
        102, 101, 100, 99, 98,
        105, 104, 103,
        107, 106,
        109, 108,
        113, 112, 111, 110,
        117, 116, 115, 114,

        126, 125, 124,
        129, 128, 127,
        120, 119, 118,
        123, 122, 121
    )

    // 人脸原始尺寸
    private fun getFacePointSrcSize(previewHeight: Int, previewWidth: Int): Size {
        // Parameters come height first. Ratios are compared by cross-multiplying, so no division
        // is done: height 1280 and width 720 give 1280*9 = 720*16, which matches the second case
        // and returns 640x360. A ratio that matches no case logs an error and falls back to
        // 640x480.
        if (previewHeight * 9 == previewWidth * 18) {
            return Size(640, 320)
        } else if (previewHeight * 9 == previewWidth * 16) {
            return Size(640, 360)
        } else if (previewHeight * 3 == previewWidth * 4) {
            return Size(640, 480)
        } else if (previewHeight == previewWidth) {
            return Size(480, 480)
        } else {
            Logger.e(TAG, "getFacePointSrcSize fail aspectRatio unsupported")
            return Size(640, 480)
        }
    }

    // 将人脸点从人脸点原始尺寸映射到指定尺寸（previewHeight、previewWidth），不处理角度旋转
    fun mapFacePointsForPreview(
        facePoints: FloatArray,
        previewHeight: Int,
        previewWidth: Int
    ) {
        // x is scaled by previewWidth/srcWidth and y by previewHeight/srcHeight. With a preview
        // 720 wide and 1280 high the source is 640x360, so (320, 180) becomes (360, 640).
        val faceSize = getFacePointSrcSize(previewHeight, previewWidth)
        for (i in facePoints.indices step 2) {
            facePoints[i] = facePoints[i] * previewWidth / faceSize.width.toFloat()
            facePoints[i + 1] = facePoints[i + 1] * previewHeight / faceSize.height.toFloat()
        }
    }

    // 仅当 rgbaExif 为 90 或 270 时，将人脸点从检测尺寸映射到指定尺寸，并翻转纵坐标
    fun mapFacePointsForCapture(
        facePoints: FloatArray,
        faceDetectWidth: Int,
        faceDetectHeight: Int,
        previewWidth: Int,
        previewHeight: Int,
        rgbaExif: Int
    ) {
        Logger.d(
            TAG,
            "mapFacePointsForCapture dstW:$previewWidth dstH:$previewHeight rgbaExif:$rgbaExif"
        )
        // The rotation test sits inside the loop but never changes, so for any other rgbaExif
        // value every point is left as it was. For 90 or 270, x is scaled by
        // previewWidth/faceDetectWidth and y is measured from the bottom: a detect height of 480,
        // a preview height of 960 and y = 120 give 960*(480-120)/480 = 720.
        for (i in facePoints.indices step 2) {
            if ((rgbaExif == 90 || rgbaExif == 270)) {
                facePoints[i] = previewWidth * facePoints[i] / faceDetectWidth.toFloat()
                facePoints[i + 1] =
                    previewHeight * (faceDetectHeight.toFloat() - facePoints[i + 1]) / faceDetectHeight.toFloat()
            }
        }
    }

    // 根据摄像头朝向与图像旋转角度，将人脸点从检测尺寸映射到预览尺寸
    fun mapFacePointsForPreviewOrientation(
        facePoints: FloatArray,
        faceDetectWidth: Int,
        faceDetectHeight: Int,
        previewWidth: Int,
        previewHeight: Int,
        cameraFacing: Int,
        uiOrientation: Int // 预览图像旋转角度, 0/90/180/270
    ) {
        // In the 90 and 270 cases the axes swap, so the new x scales by previewHeight and the new
        // y by previewWidth, and a temporary holds whichever value is overwritten first. Any
        // uiOrientation other than 0, 90, 180 or 270 leaves the points unchanged. Front and back
        // differ in which axes are flipped: at 0 the front camera flips x, while the back camera
        // flips neither.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            for (i in facePoints.indices step 2) {
                when (uiOrientation) {
                    0 -> {
                        facePoints[i] =
                            previewWidth * (faceDetectWidth.toFloat() - facePoints[i]) / faceDetectWidth.toFloat()
                        facePoints[i + 1] = previewHeight * facePoints[i + 1] / faceDetectHeight
                    }

                    90 -> {
                        val p = facePoints[i + 1]
                        facePoints[i + 1] = previewWidth * facePoints[i] / faceDetectWidth
                        facePoints[i] = previewHeight * p / faceDetectHeight
                    }

                    180 -> {
                        facePoints[i] = previewWidth * facePoints[i] / faceDetectWidth
                        facePoints[i + 1] =
                            previewHeight * (faceDetectHeight.toFloat() - facePoints[i + 1]) / faceDetectHeight.toFloat()
                    }

                    270 -> {
                        val p = facePoints[i]
                        facePoints[i] =
                            previewHeight * (faceDetectHeight.toFloat() - facePoints[i + 1]) / faceDetectHeight.toFloat()
                        facePoints[i + 1] =
                            previewWidth * (faceDetectWidth.toFloat() - p) / faceDetectWidth.toFloat()
                    }
                }
            }
        } else {
            // Example for the back camera at 90 with detection size 640x480 and a preview 720 wide
            // and 1280 high: the point (100, 80) becomes x = 1280*(480-80)/480 ≈ 1066.7 and y =
            // 720*100/640 = 112.5.
            for (i in facePoints.indices step 2) {
                when (uiOrientation) {
                    0 -> {
                        facePoints[i] = previewWidth * facePoints[i] / faceDetectWidth
                        facePoints[i + 1] = previewHeight * facePoints[i + 1] / faceDetectHeight
                    }

                    90 -> {
                        val p = facePoints[i]
                        facePoints[i] =
                            previewHeight * (faceDetectHeight.toFloat() - facePoints[i + 1]) / faceDetectHeight.toFloat()
                        facePoints[i + 1] = previewWidth * p / faceDetectWidth
                    }

                    180 -> {
                        facePoints[i] =
                            previewWidth * (faceDetectWidth.toFloat() - facePoints[i]) / faceDetectWidth.toFloat()
                        facePoints[i + 1] =
                            previewHeight * (faceDetectHeight.toFloat() - facePoints[i + 1]) / faceDetectHeight.toFloat()
                    }

                    270 -> {
                        val p = facePoints[i]
                        facePoints[i] = previewHeight * facePoints[i + 1] / faceDetectHeight
                        facePoints[i + 1] =
                            previewWidth * (faceDetectWidth.toFloat() - p) / faceDetectWidth.toFloat()
                    }
                }
            }
        }
    }

    // 将人脸点缩放到归一化值[0,1]
    fun mapFacePointsForNormalized(
        facePoints: FloatArray,
        previewHeight: Int,
        previewWidth: Int
    ) {
        // Divides by the same source size that the preview mapping uses, so a point (320, 180)
        // against a 640x360 source becomes (0.5, 0.5).
        val faceSize = getFacePointSrcSize(previewHeight, previewWidth)
        for (i in facePoints.indices step 2) {
            facePoints[i] = facePoints[i] / faceSize.width
            facePoints[i + 1] = facePoints[i + 1] / faceSize.height
        }
    }

    fun mirrorFacePoints(frameCount: Int, facePoints: FloatArray, pointNum: Int): FloatArray {
        // A non-positive frameCount returns the input array itself. Otherwise a new array of
        // frameCount*pointNum*2 floats is returned and the input is not modified.
        if (frameCount <= 0) {
            return facePoints
        }

        // 每帧人脸点在数组中的偏移固定为 236 个浮点数
        val mirrorFacePoints = FloatArray(frameCount * pointNum * 2)
        for (j in 0..<frameCount) {
            for (i in 0..<pointNum) {
                // pointNum must not exceed the 130 table entries. The input uses the 236-float
                // frame stride, while the output packs pointNum * 2 floats per frame, and the two
                // agree when pointNum is 118.
                val index = mirrorIndexs[i]
                // For frame j, output pair i lands at j*pointNum*2 + i*2. For example, with
                // pointNum 118, frame 1 point 3 is written at 242 and read from input point
                // mirrorIndexs[3] = 29, at 236 + 58 = 294.
                mirrorFacePoints[j * pointNum * 2 + i * 2 + 0] =
                    facePoints[j * 236 + index * 2 + 0]
                mirrorFacePoints[j * pointNum * 2 + i * 2 + 1] =
                    facePoints[j * 236 + index * 2 + 1]
            }
        }

        return mirrorFacePoints
    }
}
