/*
 * Settable provider backed by the movie preferences: get reads the stored aspect ratio and set
 * writes it, so the class holds no state of its own.
 */
package com.elletia.camera.mode.photo.movie

import com.elletia.camera.preference.photo.MoviePreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.library.mcamera.util.SettableProvider

class MovieAspectRatioProvider : SettableProvider<AspectRatio> {
    override fun set(value: AspectRatio) {
        MoviePreferences.aspectRatio.set(value)
    }

    override fun get(): AspectRatio {
        return MoviePreferences.aspectRatio.get()
    }
}
