/*
 * Adds still-capture settings on top of a wrapped template: JPEG orientation, quality, thumbnail,
 * zero shutter lag and GPS location, plus vendor keys for algorithms, beauty, filters and
 * single-JPEG naming. The orientation, eye-mode and face-detected providers are read each time
 * onConfigTemplate runs, so each configuration uses the current device state. A vendor key is
 * written only when MetadataSupportHelper reports it as supported. The face beauty array is edited
 * in place before it is set.
 */
package com.elletia.camera.mode.photo.classic.request

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.location.Location
import android.util.Size

import com.elletia.camera.media.MediaManager
import com.elletia.camera.util.LocationManager
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger

class ClassicCaptureRequestTemplate(
    requestTemplate: RequestTemplate,
    private val faceBeautyParams: ByteArray,
    private val bodyBeautyParams: ByteArray,
    private val bodyPoseParams: FloatArray,
    private val filterParams: IntArray,
    private val faceAlgoParams: ByteArray,
    private val cameraCharacteristics: CameraCharacteristics,
    private val eyeModeProvider: Provider<Boolean>,
    private val faceDetectedProvider: Provider<Boolean>,
    private val deviceOrientation: Provider<Int>,
    private val thumbnailSize: Size
) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        // 配置拍照需要的参数
        val jpegOrientation: Int = MCameraUtils.getJpegOrientation(cameraCharacteristics,
                                                                   deviceOrientation.get())
        // The orientation comes from the sensor characteristics and the device orientation read
        // just above, at configuration time.
        builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)
        // The main image uses quality 100 and the thumbnail uses 80, both passed as bytes because
        // the camera2 keys expect Byte.
        builder.set(CaptureRequest.JPEG_QUALITY, 100.toByte())
        builder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, thumbnailSize)
        builder.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, 80.toByte())
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true)
        builder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationManager.getLocation())

        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_DISABLE)) {
            // The value is inverted. With the debug algorithm switch on, the disable key is false;
            // with it off, the key is true.
            builder.set(MCaptureRequest.MEITU_ALGO_DISABLE, !DebugInfo.IS_MEITU_ALGORITHM_ENABLED)
        }

        // 配置算法相关参数
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_SETTING_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_ALGO_SETTING_PARAMS, faceAlgoParams)
        }

        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS)) {
            // Every branch reads index 21, so the array must hold at least 22 bytes or it throws
            // ArrayIndexOutOfBoundsException. In eye mode, byte 21 becomes 6 with a face detected
            // and 1 without one. Outside eye mode, the byte keeps whatever an earlier call left
            // there. The array is the caller's own reference, so the caller sees the change.
            if (eyeModeProvider.get()) {
                if (faceDetectedProvider.get()) {
                    Logger.d("ClassicCaptureRequestTemplate", "faceBeautyParams " + faceDetectedProvider.get() + " 6666")
                    faceBeautyParams[21] = 6
                } else {
                    Logger.d("ClassicCaptureRequestTemplate", "faceBeautyParams " + faceDetectedProvider.get() + " 1111")
                    faceBeautyParams[21] = 1
                }
            } else {
                Logger.d("ClassicCaptureRequestTemplate", "faceBeautyParams eyeModeProvider " + eyeModeProvider.get() + " " + faceBeautyParams[21])
            }
            builder.set(MCaptureRequest.MEITU_FACE_BEAUTY_PARAMS, faceBeautyParams)
        }

        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_BODY_BEAUTY_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_BODY_BEAUTY_PARAMS, bodyBeautyParams)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_BODY_POSE_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_BODY_POSE_PARAMS, bodyPoseParams)
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_FILTER_PARAMS)) {
            builder.set(MCaptureRequest.MEITU_FILTER_PARAMS, filterParams)
        }

        // 配置生成单Jpeg需要的参数
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE)) {
            builder.set(MCaptureRequest.MEITU_MULTI_SHOT_ACTIVE, 1.toByte())
        }
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME)) {
            val location: Location? = LocationManager.getLocation()
            // Takes the time from the location fix if there is one, otherwise from the clock. Both
            // the date key and the name use this one value, so they match. For example, time t
            // becomes generateSingleImageName(t) + ".jpg", sent as UTF-8 bytes.
            val time: Long = if ((location != null)) location.time else System.currentTimeMillis()
            val imageName: String = MediaManager.generateSingleImageName(time)
            builder.set(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_DATE, time)
            builder.set(MCaptureRequest.MEITU_MULTI_SHOT_JPEG_NAME,
                        (imageName + ".jpg").toByteArray(Charsets.UTF_8))
        }
    }

    override fun toString(): String {
        return "ClassicCaptureRequestTemplate"
    }
}
