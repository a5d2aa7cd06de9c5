/*
 * Builds the activity's sound player, detector manager, GL renderer manager and global renderers,
 * then ties location to the lifecycle and finally counts down the latch. Each step runs inside a
 * systrace section when tracing is enabled, and try/finally pairs each beginSection with an
 * endSection even if the step throws. The steps depend on their order: the detector manager must
 * exist before it is given the renderer manager, and the renderer manager must exist before any
 * renderer is added.
 */
package com.elletia.camera

import android.os.Trace
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.SoundPlayer
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.render.FaceRectRender
import com.elletia.feature.render.FpsSampler
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.PreviewRender
import com.elletia.feature.util.DebugInfo
import com.elletia.library.util.isSystraceEnabled
import java.util.concurrent.CountDownLatch

internal class InitManagersAndRenderersTask(
    private val countDownLatch: CountDownLatch,
    private val activity: CameraActivity
) : () -> Unit {

    override fun invoke() {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Init sound player")
            }
            activity.soundPlayer = SoundPlayer.getPlayer(activity)
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Init detector manager")
            }
            activity.detectorManager = DetectorManager(activity.lifecycle)
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Init gl renderer manager")
            }
            activity.glRendererManager =  GLRendererManager(activity.lifecycle)
            activity.glRendererManager.setOnCameraSurfaceChangeListener(
                activity.OnCameraSurfaceChangeListener())
            // Needs detectorManager from the earlier step; links the detector to this renderer
            // manager.
            activity.detectorManager.setRendererManager(activity.glRendererManager)
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Add face point")
            }
            activity.facePoint = FaceRectRender()
            // The face rectangle renderer is added even when the debug flag leaves it disabled.
            activity.facePoint!!.isEnabled = DebugInfo.IS_FACE_POINT_ENABLED
            activity.glRendererManager.addGlobalRenderer(activity.facePoint!!)
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Add preview render")
            }
            activity.previewRenderer =
                PreviewRender(activity.PreviewStateCallback())
            activity.glRendererManager.addGlobalRenderer(activity.previewRenderer!!)
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Add fps sampler")
            }
            activity.fpsSampler = FpsSampler()
            // Like the face renderer, the FPS sampler is enabled from a DebugInfo flag but always
            // added to the manager.
            activity.fpsSampler!!.isEnabled = DebugInfo.IS_FPS_SAMPLER_ENABLED
            activity.fpsSampler!!
                .setOnFpsUpdateListener(activity.OnFpsUpdateListener(), ThreadManager.mainHandler)
            activity.glRendererManager.addGlobalRenderer(activity.fpsSampler!!)
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Register lifecycle")
            }
            // Location registration is tied to the activity lifecycle rather than to any renderer.
            LocationManager.registerLifecycle(activity.lifecycle)
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        // This is reached only when every step returned normally; an exception from any step
        // propagates and skips this countDown.
        countDownLatch.countDown()
    }
}
