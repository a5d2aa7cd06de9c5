package com.elletia.camera.controller

import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.zoom.ZoomCommand
import com.elletia.library.mcamera.zoom.ZoomedCropRegion

/**
 * A controller that keeps the zoomed crop region and applies the zoom ratio to the preview.
 */
class ZoomController(cameraInfo: MCameraInfo,
    private val cameraCommandExecutor: CameraCommandExecutor,) {
    /**
     * Returns the current [ZoomedCropRegion] based on the zoom ratio change.
     */
    val zoomedCropRegion = ZoomedCropRegion(cameraInfo, 1.0f)

    /**
     * Null until init(). Calls to setZoom before that only update zoomedCropRegion.
     */
    private var zoomCommand: ZoomCommand? = null

    /**
     * Set the zoom ratio.
     */
    fun setZoom(zoomRatio: Float,
        skipApply: Boolean,) {
        // The crop region is updated even when skipApply is true or init() has not run.
        zoomedCropRegion.update(zoomRatio)
        zoomCommand?.let {
            // If skipApply is true, only the zoomed crop region is updated and the zoom command
            // is not executed.
            if (!skipApply) {
                // Analytics records a ratio only when the command is actually executed.
                cameraCommandExecutor.execute(it)
                AnalyticsHelper.setZoomParamsAnalytics(zoomRatio)
            }
        }
    }

    /**
     * Sets up the zoomCommand for preview on the given capture session.
     */
    fun init(captureSession: MCameraCaptureSession,
        baseRequestTemplate: RequestTemplate,) {
        // Analytics restarts at 1.0, while zoomedCropRegion keeps its last ratio.
        AnalyticsHelper.setZoomParamsAnalytics(1.0f)
        zoomCommand = ZoomCommand(captureSession, baseRequestTemplate)
    }
}
