/*
 * Accepts broadcasts but does nothing with them: onReceive has an empty body, so every intent is
 * ignored.
 */
package com.elletia.camera.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PriorityStorageBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
    }
}
