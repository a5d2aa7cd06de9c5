/*
 * Ensures MediaManager.CAMERA_DIR exists, creating it and any missing parents and logging a
 * warning when it had to be made.
 */
package com.elletia.camera

import com.elletia.camera.media.MediaManager
import com.elletia.library.util.Logger
import java.io.File

internal object CameraDirectoryCheck : () -> Unit {
    override fun invoke() {
        var file = File(MediaManager.CAMERA_DIR)
        if (!file.exists()) {
            file.mkdirs()
            Logger.w("CameraActivity", "mediaDirector is not exist, we need to make dirs")
        }
    }
}
