/*
 * Singleton factory; each invocation returns a new IntentVideoMode instance.
 */
package com.elletia.camera

import com.elletia.camera.mode.intent.video.IntentVideoMode

internal object IntentVideoModeFactory : () -> IntentVideoMode {

    override fun invoke(): IntentVideoMode {
        return IntentVideoMode()
    }
}
