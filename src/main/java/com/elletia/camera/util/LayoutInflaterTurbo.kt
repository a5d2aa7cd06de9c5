/*
 * Inflates one layout ahead of time through a serial worker and lets a caller block until the view
 * is ready. preinflate must come before get, since the condition starts closed and get waits until
 * the worker block opens it.
 */
package com.elletia.camera.util

import android.content.Context
import android.os.ConditionVariable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class LayoutInflaterTurbo(private val context: Context) {
    private val conditionVariable = ConditionVariable(false)
    private var view: View? = null

    @Throws(IllegalAccessException::class)
    fun preinflate(resid: Int, parent: ViewGroup?) {
        // Each instance inflates once; a call after the view is set throws.
        if (view != null) throw IllegalAccessException("Layout has been inflated.")

        conditionVariable.close()
        ThreadManager.runOnSerialWorkerThread {
            view = LayoutInflater.from(context).inflate(resid, parent, false)
            conditionVariable.open()
        }
    }

    fun get(): View {
        conditionVariable.block()
        return view ?: throw KotlinNullPointerException("Layout must not be null, did you pre-inflate as_layout?")
    }
}
