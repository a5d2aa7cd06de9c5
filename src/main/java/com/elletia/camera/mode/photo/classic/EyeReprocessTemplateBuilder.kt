/*
 * Builds the eye-mode reprocess request template from the previous one. It wraps that template in
 * an EyeBaseRequestTemplate with the portrait and face-detection settings. It then adds the major
 * preview surface as an output target and attaches five preview detectors as capture callbacks.
 * Each call creates a new wrapper, so the same builder can be applied to several templates.
 */
package com.elletia.camera.mode.photo.classic

import android.view.Surface
import com.elletia.camera.mode.photo.eye.request.EyeBaseRequestTemplate
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.preview.AECLuxDetector
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.preview.FrameExpindexDetector
import com.elletia.library.mcamera.preview.LightStateDetector
import com.elletia.library.mcamera.preview.LutWeightDetector

/**
 * Correspond to [ClassicCamera.configureReprocessSession].
 */
internal class EyeReprocessTemplateBuilder(
        private val portraitParams: ByteArray,
        private val fdSettingsParams: ByteArray,
        private val majorPreviewSurface: Surface,
        private val faceDetector: FaceDetector,
        private val aecLuxCallBack: AECLuxDetector,
        private val lightStateDetector: LightStateDetector,
        private val lutWeightDetector: LutWeightDetector,
        private val frameExpindexDetector: FrameExpindexDetector)
    : (RequestTemplate) -> RequestTemplate {

    override fun invoke(previousTemplate: RequestTemplate): RequestTemplate {
        return EyeBaseRequestTemplate(previousTemplate, portraitParams, fdSettingsParams).apply {
            addTarget(majorPreviewSurface)
            // All five detectors are attached to every template this builder returns, and the same
            // constructor instances are reused on each call.
            addCaptureCallback(faceDetector)
            addCaptureCallback(aecLuxCallBack)
            addCaptureCallback(lightStateDetector)
            addCaptureCallback(lutWeightDetector)
            addCaptureCallback(frameExpindexDetector)
        }
    }
}
