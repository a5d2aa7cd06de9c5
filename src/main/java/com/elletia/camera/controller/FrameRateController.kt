/*
 * Keeps a target preview frame-rate range and exposes it through a Provider that reads the current
 * field on each get. setFrameRateRange stores a new range and then executes a FrameRateCommand
 * built in init.
 */
package com.elletia.camera.controller

import android.util.Range

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.preview.FrameRateCommand
import com.elletia.library.mcamera.util.Provider

class FrameRateController(
    private val cameraCommandExecutor: CameraCommandExecutor
) {
    private var frameRateCommand: FrameRateCommand? = null
    private val rangeProvider: Provider<Range<Int>>
    /**
     * Stays 7 to 30 until setFrameRateRange is called.
     */
    private var range: Range<Int> = Range(7, 30)

    init {
        // Returns the field at call time, not a copy taken here, so holders of this provider see
        // later updates.
        rangeProvider = object : Provider<Range<Int>> {
            override fun get(): Range<Int> {
                return range
            }
        }
    }

    fun init(captureSession: MCameraCaptureSession, previewRequestTemplate: RequestTemplate) {
        frameRateCommand = FrameRateCommand(captureSession, previewRequestTemplate)
    }

    fun getFrameRateRange(): Provider<Range<Int>> {
        return rangeProvider
    }

    fun setFrameRateRange(lower: Int, upper: Int) {
        // android.util.Range throws IllegalArgumentException when lower exceeds upper, so
        // setFrameRateRange(30, 15) fails before any command runs.
        range = Range<Int>(lower, upper)
        // Runs after the field update, so a read through rangeProvider at that point returns the
        // new range.
        cameraCommandExecutor.execute(frameRateCommand)
    }
}
