/*
 * Callback that inflates the movie view's disable tip and, when a view comes back, fades it out
 * with a start delay of 1000.
 */
package com.elletia.camera.mode.photo.movie

import com.elletia.camera.util.animateAlphaOut

internal class FadeOutDisableTips(private val listener: MovieView.MovieBlurBarListener) : () -> Unit {
    override fun invoke() {
        val rtv = listener.movieView.inflateBeautyBodyDisableTips()
        rtv?.animateAlphaOut(startDelay = 1000)
        return
    }

}
