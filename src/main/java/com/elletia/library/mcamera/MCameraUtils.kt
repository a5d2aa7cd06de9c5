/*
 * Stateless camera helpers held in a companion object, with no state shared between calls. They
 * cover turning display rotation into JPEG orientation from sensor orientation and lens facing,
 * and mirroring touch points for front lenses before building metering parameters. They also clamp
 * pinch zoom, compare and combine three-axis gyroscope readings, enlarge a rect in place, hit-test
 * a touch against a rect, and clamp exposure compensation.
 */
package com.elletia.library.mcamera

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import android.view.MotionEvent
import com.elletia.library.mcamera.af.PointMeteringParameters
import com.elletia.library.mcamera.extension.isFacingFront
import kotlin.math.abs
import kotlin.math.sqrt

class MCameraUtils {

    companion object {

        private val PREVIEW_SIZE = Size(320, 240)

        /**
         * 将显示方向值转换成Jpeg的显示方向值
         */
        fun getJpegOrientation(
                cameraCharacteristics: CameraCharacteristics,
                displayRotation: Int
        ): Int {
            // A rotation of -1 returns 0 before the characteristics are read.
            if (displayRotation == -1) {
                return 0
            }
            val sensorOrientation = cameraCharacteristics[CameraCharacteristics.SENSOR_ORIENTATION]!!
            // Rounds to the nearest multiple of 90: 44 gives 0, while 46 gives (46+45)/90*90 = 90.
            var deviceRotation = (displayRotation + 45) / 90 * 90
            val facingFront = cameraCharacteristics[CameraCharacteristics.LENS_FACING] ==
                    CameraCharacteristics.LENS_FACING_FRONT
            // JPEG image should be rotated to the opposite direction in selfie mode
            if (facingFront) deviceRotation = -deviceRotation
            // The added 360 keeps the negated front-lens rotation non-negative, e.g. sensor 270,
            // front lens, rotation 90 gives (270-90+360)%360 = 180.
            val jpegOrientation = (sensorOrientation + deviceRotation + 360) % 360
            return jpegOrientation
        }

        /**
         * 转换相机预览的坐标（会根据前置摄像头进行一次坐标转换）
         */
        fun calculatePointMeteringParameters(
                cameraCharacteristics: CameraCharacteristics,
                x: Float,
                y: Float
        ): PointMeteringParameters {
            // Front lenses mirror x horizontally, which fits coordinates in 0..1: 0.2 becomes 0.8,
            // and y is kept.
            val aimPoint = if (cameraCharacteristics.isFacingFront()) {
                PointF(1 - x, y)
            } else {
                PointF(x, y)
            }
            val sensorOrientation = cameraCharacteristics[CameraCharacteristics.SENSOR_ORIENTATION]
            return PointMeteringParameters(
                    aimPoint,
                    aimPoint,
                    sensorOrientation = sensorOrientation
            )
        }

        /**
         * 根据情况计算缩放比例
         */
        fun getZoomRatio(
                lastZoom: Float,
                slopeScaleFactor: Float,
                minZoom: Float,
                cameraCharacteristics: CameraCharacteristics
        ): Float {
            val maxDigitalZoom = cameraCharacteristics[CameraCharacteristics
                .SCALER_AVAILABLE_MAX_DIGITAL_ZOOM]
            // Falls back to 8 when the device reports no maximum digital zoom.
            val maxZoom = maxDigitalZoom ?: 8f
            val factor = 0.5f
            // Half of the squared scale's excess over 1 is applied, e.g. slope 1.2 gives
            // (1.44-1)*0.5 = 0.22, so lastZoom 2 becomes 2.44, and slope 1 keeps the zoom
            // unchanged.
            val increment = (slopeScaleFactor * slopeScaleFactor - 1) * factor
            val rate = (increment + 1) * lastZoom
            // lower bound first, then the upper bound wins
            val atLeastMin = if (rate < minZoom) minZoom else rate
            return if (atLeastMin > maxZoom) maxZoom else atLeastMin
        }

        fun isGYChangedEnough(
                gyData: FloatArray,
                oldData: FloatArray,
                gyChangeThreshold: Float = 0.1f
        ): Boolean {
            // True if any single axis moved beyond the threshold; both arrays need at least three
            // elements.
            val gyChanged = abs(gyData[0] - oldData[0]) > gyChangeThreshold ||
                    abs(gyData[1] - oldData[1]) > gyChangeThreshold ||
                    abs(gyData[2] - oldData[2]) > gyChangeThreshold
            return gyChanged
        }

        /**
         * 获取三轴陀螺仪综合值
         * @param gyData 三轴陀螺仪 gyData[0]、gyData[1]、gyData[2] 分别为三个轴上的数据
         */
        fun getGYSqrt(gyData: FloatArray): Float {
            // Euclidean magnitude of the three axes, e.g. (3, 4, 0) gives 5.
            return sqrt(gyData[0] * gyData[0] + gyData[1] * gyData[1] + gyData[2] * gyData[2])
        }


        fun correctRect(rect: Rect) {
            val width = rect.width()
            val height = rect.height()
            val expandWidth: Float
            val expandHeight: Float
            // Mutates the rect in place: below 300 on either side each edge grows 35% of the size,
            // otherwise 20%.
            if (width < 300 || height < 300) {
                expandWidth = width * 0.35f
                expandHeight = height * 0.35f
            } else {
                expandWidth = width * 0.2f
                expandHeight = height * 0.2f
            }
            rect.left = (rect.left - expandWidth).toInt()
            // The top grows 1.5 times as much, e.g. 200x200 moves left by 70, top by 105, right
            // and bottom by 70.
            rect.top = (rect.top - expandHeight * 1.5f).toInt()
            rect.right = (rect.right + expandWidth).toInt()
            rect.bottom = (rect.bottom + expandHeight).toInt()
        }


        fun adjustTouchPosition(upEvent: MotionEvent, facetempRect: Rect): Boolean {
            // Coordinates are truncated to Int and comparisons are strict, so a touch on an edge
            // counts as outside.
            return (upEvent.x.toInt() > facetempRect.left && upEvent.x.toInt() < facetempRect.right
                    && upEvent.y.toInt() < facetempRect.bottom && upEvent.y.toInt() > facetempRect.top
                    )
        }

        //计算人脸对焦的 值的范围
        fun calculateAEExposureValue(cameraCharacteristics: CameraCharacteristics, currentExposureCompensation: Int, maxExposureCompensation: Int): Int {

            // The range is capped at 4 and floored at -3, narrower when the maximum is smaller,
            // e.g. maximum 6 gives -3..4, so 5 becomes 4 and -5 becomes -3.
            var max = if (4 > maxExposureCompensation) maxExposureCompensation else 4
            var min = if (-maxExposureCompensation > -3) -maxExposureCompensation else -3

            return if (min > currentExposureCompensation || max < currentExposureCompensation)
                if (currentExposureCompensation > max) max else min
            else currentExposureCompensation

        }

    }


}
