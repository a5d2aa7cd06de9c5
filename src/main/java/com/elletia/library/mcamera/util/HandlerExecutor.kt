/*
 * Executor adapter that posts each runnable to the handler's thread to run later.
 */
package com.elletia.library.mcamera.util

import android.os.Handler
import java.util.concurrent.Executor

class HandlerExecutor(private val handler: Handler) : Executor {
    override fun execute(runnable: Runnable) {
        handler.post(runnable)
    }
}
