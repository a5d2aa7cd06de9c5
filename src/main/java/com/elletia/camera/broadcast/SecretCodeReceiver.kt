/*
 * Logs the triggering intent's data, type and scheme, then opens DebugActivity on every broadcast
 * it receives.
 */
package com.elletia.camera.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elletia.debug.DebugActivity
import com.elletia.library.util.Logger

class SecretCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.d(
            "SecretCodeReceiver",
            "Data: ${intent.data}" +
                    " DataType: ${intent.type}" +
                    " DataSchema: ${intent.scheme}"
        )
        val debugActivity = DebugActivity()
        val startIntent = Intent(context, debugActivity.javaClass)
        // A receiver's context is not an Activity, so starting an activity from it needs a new
        // task.
        startIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(startIntent)
    }
}
