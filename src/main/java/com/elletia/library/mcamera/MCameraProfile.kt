/*
 * Delegates start and stop to a performance profile when MCameraManager.isProfileEnabled is set at
 * construction, otherwise to a silent one.
 */
package com.elletia.library.mcamera

import com.elletia.library.util.profiler.Profile
import com.elletia.library.util.profiler.Profilers

internal class MCameraProfile(tag: String) : Profile {

  private val profile: Profile =
      if (MCameraManager.isProfileEnabled) Profilers.instance().performance().create(tag)
      else Profilers.instance().silent().create(tag)

  override fun start(): Profile = profile.start()

  override fun stop() = profile.stop()
}
