package com.elletia.ae

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.MeteringParameters
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.zoom.ZoomedCropRegion

/**
 * This [RequestTemplate] is intended to be used for AE scans when we are using regions and
 * a potentially changing crop region. Control.AE_REGIONS will be reconstructed during each
 * call to [onConfigTemplate] using the latest value of the cropRegion, and the exposure
 * compensation is taken from the latest value of aeExposureValue.
 */
class AEScanRequestTemplate(
    requestTemplate: RequestTemplate,
    cameraInfo: MCameraInfo,
    private val meteringParametersProvider: Provider<MeteringParameters>,
    private val cropRegion: ZoomedCropRegion,
    private val aeExposureValue: Provider<Int>
) :
    RequestTemplate(requestTemplate) {

    /**
     * Providers are read on every configuration, so exposure compensation and AE regions follow
     * the latest values, with regions mapped into the current crop region.
     */
    override fun onConfigTemplate(requestBuilder: Request.Builder) {
        super.onConfigTemplate(requestBuilder)
        // Read once per call, so a single request uses one metering snapshot.
        val metering = meteringParametersProvider.get()
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, aeExposureValue.get())
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, metering.getAERegions(cropRegion.get()))
    }

    override fun toString(): String {
        return "AEScanRequestTemplate"
    }
}
