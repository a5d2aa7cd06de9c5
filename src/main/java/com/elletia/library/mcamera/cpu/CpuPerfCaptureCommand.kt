/*
 * Runnable that builds one still-capture request from the given template, with the CPU-perf key
 * set to type, and submits it once through capture rather than as a repeating request.
 */
package com.elletia.library.mcamera.cpu

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.util.Logger

class CpuPerfCaptureCommand(
    private val captureSession: MCameraCaptureSession,
    private val captureRequestTemplate: RequestTemplate,
    private val type:Int
) : Runnable {

    override fun run() {
        Logger.d("CpuPerfCaptureCommand","CpuPerfCaptureCommand")
        // toByte keeps only the low eight bits, so a type of 257 is sent as 1.
        captureRequestTemplate.create(MCameraDevice.Template.STILL_CAPTURE)
            .set(MCaptureRequest.MEITU_CPU_PERF, type.toByte())
            .build()
            .also {
                captureSession.capture(it)
            }
    }
}
