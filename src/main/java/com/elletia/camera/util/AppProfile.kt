/*
 * Wraps a Profile chosen once at construction, a performance profile when
 * DebugInfo.IS_PROFILE_ENABLED is set and a silent one otherwise, and forwards start and stop to
 * it.
 */
package com.elletia.camera.util

import com.elletia.feature.util.DebugInfo
import com.elletia.library.util.profiler.Profile
import com.elletia.library.util.profiler.Profilers

class AppProfile(tag: String) : Profile {
    private val profile: Profile

    init {
        profile = if (DebugInfo.IS_PROFILE_ENABLED)
            Profilers.instance().performance()
                    .create(tag)
        else
            Profilers.instance().silent().create(tag)
    }
    /**
     * Starts profiling.
     */
    override fun start(): Profile {
        return profile.start()
    }

    /**
     * Stops profiling.
     */
    override fun stop() {
        profile.stop()
    }
}
