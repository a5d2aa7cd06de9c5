/*
 * Wraps another RequestTemplate and adds flash and auto-exposure keys on top of its settings. The
 * keys are chosen from the flash mode and camera facing, which are read through providers each
 * time the template is configured, so a change in either takes effect on the next request built.
 */
package com.elletia.library.mcamera.flash

import android.hardware.camera2.CaptureRequest
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.Provider

class FlashModeRequestTemplate(
    requestTemplate: RequestTemplate,
    private val flashMode: Provider<FlashMode>,
    private val cameraFacing: Provider<CameraFacing>,
    private val convertOnToTorch: Boolean = false,
    private val screenSplashSupport: Boolean = false
) : RequestTemplate(requestTemplate) {

    override fun onConfigTemplate(builder: Request.Builder) {
        // The base settings go in first, so the flash keys set below override any that the wrapped
        // template set.
        super.onConfigTemplate(builder)
        when (flashMode.get()) {
            FlashMode.ON -> {
                // With convertOnToTorch, ON means torch only, and the method returns before any AE
                // mode is set, so the base template's value stays.
                if (convertOnToTorch) {
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                    return
                }
                // The front camera keeps AE plain ON rather than using a flash AE mode; when
                // screenSplashSupport is set, it also sets the front-flash key to 1.
                if (cameraFacing.get() == CameraFacing.FRONT) {
                    builder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON
                    )
                    if (screenSplashSupport) {
                        builder.set(
                            MCaptureRequest.MEITU_FRONT_FLASH_SETTING,
                            1.toByte()
                        )
                    }
                } else {
                    // The back camera uses an AE mode that fires the flash on every capture.
                    builder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                    )
                }
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE)
            }
            FlashMode.AUTO -> {
                if (cameraFacing.get() == CameraFacing.FRONT) {
                    builder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON
                    )
                    // This is the same front-facing path as ON, except that the front-flash key is
                    // set to 3.
                    if (screenSplashSupport) {
                        builder.set(
                            MCaptureRequest.MEITU_FRONT_FLASH_SETTING,
                            3.toByte()
                        )
                    }
                } else {
                    builder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                    )
                }
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE)
            }
            FlashMode.OFF -> {
                // Mirrors the ON shortcut: only FLASH_MODE is turned off, and the front-flash key
                // and AE mode are left unchanged.
                if (convertOnToTorch) {
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                    return
                }
                // The key is set to 2 only when both conditions hold; a back camera or a false
                // screenSplashSupport skips it.
                if (cameraFacing.get() == CameraFacing.FRONT && screenSplashSupport) {
                    builder.set(
                        MCaptureRequest.MEITU_FRONT_FLASH_SETTING,
                        2.toByte()
                    )
                }
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
            FlashMode.TORCH -> {
                // Only FLASH_MODE changes here, so the AE mode and the front-flash key keep
                // whatever values the base template set.
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            }
        }
    }

    override fun toString(): String {
        return "FlashModeRequestTemplate"
    }
}
