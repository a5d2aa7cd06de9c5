/*
 * Starts the camera preview by executing a PreviewStartCommand built from the session, the preview
 * template and the template type given at construction.
 */
package com.elletia.camera.controller

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.preview.PreviewStartCommand

class PreviewController(
    private val cameraCommandExecutor: CameraCommandExecutor,
    private val requestTemplateType: MCameraDevice.Template
) {

    private var startPreviewCommand: PreviewStartCommand? = null


    fun init(captureSession: MCameraCaptureSession, previewRequestTemplate: RequestTemplate) {
        // Rebuilt on each init, so startPreview targets the most recently initialised session.
        startPreviewCommand =
            PreviewStartCommand(captureSession, previewRequestTemplate, requestTemplateType)
    }

    fun startPreview() {
        // Each call executes the same command instance through the executor.
        cameraCommandExecutor.execute(startPreviewCommand)
    }
}
