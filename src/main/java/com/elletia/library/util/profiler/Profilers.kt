/*
 * Hands out one shared factory of profilers. A caller picks performance or silent, then creates a
 * profile per tag and calls start before stop. The logged span is measured from the start call.
 */
package com.elletia.library.util.profiler

import android.os.SystemClock
import com.elletia.library.util.Logger

/**
 * Makes profiles: performance ones log the time from start to stop, silent ones do nothing.
 */
class Profilers private constructor() {

    fun interface Profiler {
        fun create(tag: String): Profile
    }

    fun performance(): Profiler = Profiler { tag -> PerformanceProfile(tag) }

    fun silent(): Profiler = Profiler { SilentProfile }

    private class PerformanceProfile(private val tag: String) : Profile {
        private var startTime = 0L

        override fun start(): Profile {
            // elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock
            // changes do not distort the span.
            startTime = SystemClock.elapsedRealtime()
            return this
        }

        override fun stop() {
            Logger.d(TAG, "$tag took ${SystemClock.elapsedRealtime() - startTime} ms")
        }
    }

    private object SilentProfile : Profile {
        override fun start(): Profile = this

        override fun stop() {}
    }

    companion object {
        private const val TAG = "Profile"

        private val INSTANCE = Profilers()

        @JvmStatic
        fun instance(): Profilers = INSTANCE
    }
}
