/*
 * Starts the preview when run by building a request from the template for the given type and
 * submitting it to the capture session as a repeating request. Each run is timed by a profile and,
 * when systrace is enabled, wrapped in a trace section.
 */
package com.elletia.library.mcamera.preview

import android.os.Trace
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraProfile
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.util.isSystraceEnabled

class PreviewStartCommand(
    private val captureSession: MCameraCaptureSession,
    private val requestTemplate: RequestTemplate,
    private val requestTemplateType: MCameraDevice.Template
) : Runnable {
    override fun run() {
        val profile = MCameraProfile("StartPreview")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("StartPreview")
                }
                val builder = requestTemplate.create(requestTemplateType)
                captureSession.setRepeatingRequest(builder.build())
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }
}
