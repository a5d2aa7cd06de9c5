/*
 * Signals that video or audio data will be available soon.
 */
package com.elletia.feature.media.nova

interface AvailableCallback {
    fun onVideoAvailableSoon()
    fun onAudioAvailableSoon()
}
