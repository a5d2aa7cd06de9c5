package com.elletia.af

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.MeteringParameters
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.zoom.ZoomedCropRegion
import com.elletia.library.util.Logger

/**
 * This [RequestTemplate] is intended to be used for AF scans when we are using regions and
 * a potentially changing crop region. Control.AF_REGIONS will be reconstructed during each
 * call to [onConfigTemplate] using the latest value of the cropRegion.
 */
class AFScanRequestTemplate(
    requestTemplate: RequestTemplate,
    cameraInfo: MCameraInfo,
    private val meteringParametersProvider: Provider<MeteringParameters>,
    private val cropRegion: ZoomedCropRegion
) :
    RequestTemplate(requestTemplate) {

    /**
     * AF regions are rebuilt from the latest metering and crop region on each configuration, so
     * zoom changes reach the next request.
     */
    override fun onConfigTemplate(requestBuilder: Request.Builder) {
        super.onConfigTemplate(requestBuilder)
        val metering = meteringParametersProvider.get()
        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, metering.getAFRegions(cropRegion.get()))
        // Logs only the first region; getAFRegions is called a second time purely for this
        // message.
        Logger.d("AFScanRequestTemplate","AFRegions:${metering.getAFRegions(cropRegion.get())[0]}")
    }

    override fun toString(): String {
        return "AFScanRequestTemplate"
    }
}
