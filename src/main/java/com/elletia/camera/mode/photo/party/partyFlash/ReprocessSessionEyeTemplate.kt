/*
 * Builds an EyeBaseRequestTemplate on top of the previous template from two parameter byte arrays.
 * It then targets the main preview surface and attaches four preview callbacks: face, AEC lux, LUT
 * weight and frame expindex. Every invoke creates a fresh template but reuses the same surface and
 * detector objects.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import android.view.Surface
import com.elletia.camera.mode.photo.eye.request.EyeBaseRequestTemplate
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.preview.AECLuxDetector
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.preview.FrameExpindexDetector
import com.elletia.library.mcamera.preview.LutWeightDetector

internal class ReprocessSessionEyeTemplate(
        private val portraitParams: ByteArray,
        private val fdSettingsParams: ByteArray,
        private val majorPreviewSurface: Surface,
        private val faceDetector: FaceDetector,
        private val aecLuxCallBack: AECLuxDetector,
        private val lutWeightDetector: LutWeightDetector,
        private val frameExpindexDetector: FrameExpindexDetector)
    : (RequestTemplate) -> RequestTemplate {

    override fun invoke(previousTemplate: RequestTemplate): RequestTemplate =
            EyeBaseRequestTemplate(previousTemplate, portraitParams, fdSettingsParams).apply {
                // The preview surface is added as a target before the callbacks are attached, so
                // every request built from this template also renders to that surface.
                addTarget(majorPreviewSurface)
                addCaptureCallback(faceDetector)
                addCaptureCallback(aecLuxCallBack)
                addCaptureCallback(lutWeightDetector)
                addCaptureCallback(frameExpindexDetector)
            }
}
