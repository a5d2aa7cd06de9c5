/*
 * Initializes the activity's realtime renderer only when external storage read permission is
 * granted and a DebugInfo algorithm flag is on, tracing it when systrace is enabled.
 */
package com.elletia.camera

import android.Manifest
import android.content.pm.PackageManager
import android.os.Trace
import androidx.core.content.ContextCompat
import com.elletia.feature.util.DebugInfo
import com.elletia.library.util.isSystraceEnabled
import java.util.concurrent.CountDownLatch

internal class InitRealtimeRendererTask(
    private val countDownLatch: CountDownLatch,
    private val activity: CameraActivity
) : () -> Unit {

    override fun invoke() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
            && DebugInfo.IS_MEITU_ALGORITHM_ENABLED) {
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("Init realtime renderer")
                }
                activity.initRealtimeRenderer()
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        }
        // Counted down whether or not the renderer was initialized, so a waiter is not held by a
        // skipped step.
        countDownLatch.countDown()
    }
}
