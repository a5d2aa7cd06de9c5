/*
 * Reacts to storage mount and eject broadcasts by refreshing MediaManager's storage state and
 * choosing the camera directory.
 */
package com.elletia.camera.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elletia.camera.media.MediaManager
import com.elletia.camera.util.PriorityStorageUtil
import com.elletia.library.util.Logger

class ExternalStorageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        Logger.d(
            "ExternalStorageReceiver", "onReceive:$action"
        )
        if (action == Intent.ACTION_MEDIA_MOUNTED) {
            // Storage state is refreshed before hasRemovableStorage is asked, and the directory
            // choice then follows the priority-storage setting.
            MediaManager.flushStorageState(context!!)
            if (MediaManager.hasRemovableStorage()) {
                MediaManager.flushCameraDir(PriorityStorageUtil.isPriorityStorage(context))
            }
        } else if (action == Intent.ACTION_MEDIA_EJECT){
            // Eject passes false, whatever the priority setting.
            MediaManager.flushCameraDir(false)
        }
    }
}
