/*
 * Checks that CameraCommandExecutor, posting to a main-looper Handler, drops a still-pending
 * command when the same Runnable is queued again and keeps only the later submission.
 */
package com.elletia.library.mcamera.executor

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraCommandExecutorTest {

    @Test
    fun aCommandSentAgainBeforeItRanRunsOnceAfterTheOthers() {
        val ran = mutableListOf<String>()
        val zoom = Runnable { ran += "zoom" }
        val focus = Runnable { ran += "focus" }
        val executor = CameraCommandExecutor(Handler(Looper.getMainLooper()))

        executor.execute(zoom)
        executor.execute(focus)
        // The same zoom instance is resubmitted before the looper runs, so each command runs once,
        // in the order focus then zoom.
        executor.execute(zoom)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("focus", "zoom"), ran)
    }
}
