/*
 * Runnable that resets the CPU-perf key to 0 by building a request from the preview template and
 * submitting it once through capture.
 */
package com.elletia.library.mcamera.cpu

import android.os.Handler
import android.os.Looper
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.util.Logger

class CpuPerfPreviewCommand(
    private val captureSession: MCameraCaptureSession,
    private val previewRequestTemplate: RequestTemplate
) : Runnable {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun run() {
        // The work is posted again to the main looper, so capture runs on the main thread. The
        // executor's removeCallbacks only removes this outer runnable, not the block posted here.
        mainHandler.post {
            Logger.d("CpuPerfPreviewCommand", "CpuPerfPreviewCommand")
            previewRequestTemplate.create(MCameraDevice.Template.PREVIEW)
                .set(MCaptureRequest.MEITU_CPU_PERF, 0.toByte())
                .build()
                .also {
                    captureSession.capture(it)
                }
        }
    }


}
