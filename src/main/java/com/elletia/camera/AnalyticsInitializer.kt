/*
 * Runs analytics setup as a no-argument function object, wrapping AnalyticsHelper.init() in a
 * systrace section when tracing is enabled.
 */
package com.elletia.camera

import android.os.Trace
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.library.util.isSystraceEnabled

internal object AnalyticsInitializer : () -> Unit {

    override fun invoke() {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Init analytics")
            }
            AnalyticsHelper.init()
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
    }
}
