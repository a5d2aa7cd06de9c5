/*
 * Holds one preview and one capture CPU-perf command and hands them to the shared
 * CameraCommandExecutor. init must run first, because both fields start null and the executor only
 * logs an error when given a null command.
 */
package com.elletia.library.mcamera.cpu

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor

class CpuPerfController(
    private val cameraCommandExecutor: CameraCommandExecutor,
    private val type: Int
) {
    private  var previewCommand: CpuPerfPreviewCommand? = null
    private  var captureCommand: CpuPerfCaptureCommand? = null

    fun init(captureSession: MCameraCaptureSession, previewRequestTemplate: RequestTemplate){
        // The capture command is also given the preview template, and it builds a still-capture
        // request from it.
        captureCommand = CpuPerfCaptureCommand(captureSession,previewRequestTemplate,type)
        previewCommand = CpuPerfPreviewCommand(captureSession,previewRequestTemplate)

    }

    fun partyPanoPreview() {
        cameraCommandExecutor.execute(previewCommand)
    }

    fun partyPanoCapture() {
        cameraCommandExecutor.execute(captureCommand)
    }
}
