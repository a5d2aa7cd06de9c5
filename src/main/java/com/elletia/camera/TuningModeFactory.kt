/*
 * A function object that returns a new TuningMode on every call.
 */
package com.elletia.camera

import com.elletia.camera.mode.tuning.TuningMode

internal object TuningModeFactory : () -> TuningMode {

    override fun invoke(): TuningMode {
        return TuningMode()
    }
}
