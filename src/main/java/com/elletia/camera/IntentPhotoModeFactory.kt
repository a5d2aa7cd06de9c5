/*
 * Singleton factory; each invocation returns a new IntentPhotoMode instance.
 */
package com.elletia.camera

import com.elletia.camera.mode.intent.photo.IntentPhotoMode

internal object IntentPhotoModeFactory : () -> IntentPhotoMode {

    override fun invoke(): IntentPhotoMode {
        return IntentPhotoMode()
    }
}
