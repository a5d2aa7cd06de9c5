/*
 * Configures still-capture requests for tuning on top of a wrapped template. ZSL stays on. JPEG
 * orientation is derived from the camera characteristics and the current device orientation,
 * quality is set to the top of the range, and the current location is attached. Vendor algorithm
 * processing is disabled only when its key is supported.
 */
package com.elletia.camera.mode.tuning.request

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import com.elletia.camera.util.LocationManager
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.util.MetadataSupportHelper
import com.elletia.library.mcamera.util.Provider

class TuningCaptureRequestTemplate(
    requestTemplate: RequestTemplate,
    private val cameraCharacteristics: CameraCharacteristics,
    private val deviceOrientation: Provider<Int>
) : RequestTemplate(requestTemplate) {

    /**
     * 配置拍照图像处理模块信息
     */
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

        // The device orientation is read from the provider while the template is configured, and
        // !! throws if the provider returns null.
        val jpegOrientation =
            MCameraUtils.getJpegOrientation(cameraCharacteristics, deviceOrientation.get()!!)
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true)
        builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)
        // 100 is the highest value camera2 accepts for JPEG_QUALITY, whose range is 1 to 100.
        builder.set(CaptureRequest.JPEG_QUALITY, 100.toByte())
        builder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationManager.getLocation())

        // 禁用算法处理
        if (MetadataSupportHelper.isSupport(MCaptureRequest.MEITU_ALGO_DISABLE)) {
            builder.set(MCaptureRequest.MEITU_ALGO_DISABLE, true)
        }
    }
}
