/*
 * Executor that runs commands on the thread of the given Handler.
 */
package com.elletia.library.mcamera.executor

import android.os.Handler
import com.elletia.library.util.Logger
import java.util.concurrent.Executor

class CameraCommandExecutor(private val handler: Handler) : Executor {

    override fun execute(runnable: Runnable?) {
        if (runnable != null) {
            // Removing first drops any pending post of the same instance, so two quick calls with
            // one command leave it queued only once.
            handler.removeCallbacks(runnable)
            handler.post(runnable)
        } else {
            Logger.e(TAG, "Camera command must not be null.")
        }
    }

    companion object {
        private const val TAG = "CameraCommandExecutor"
    }
}
