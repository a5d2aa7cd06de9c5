package com.elletia.camera.util

import android.content.Context
import android.media.MediaActionSound
import com.elletia.library.mcamera.util.Provider

/**
 * The camera's sounds, played with the platform's camera sounds: 0 countdown tick, 2 record start,
 * 3 record stop, 4 shutter, 5 burst shutter.
 */
class SoundPlayer {

    companion object {

        private val sharedPlayer by lazy { Player() }

        fun getPlayer(context: Context): Player = sharedPlayer

        class Player {
            private val sound = MediaActionSound()

            fun play(id: Int) {
                sound.play(when (id) {
                    0 -> MediaActionSound.FOCUS_COMPLETE
                    2 -> MediaActionSound.START_VIDEO_RECORDING
                    3 -> MediaActionSound.STOP_VIDEO_RECORDING
                    else -> MediaActionSound.SHUTTER_CLICK
                })
            }
        }
    }
}

/**
 * Plays the platform sound only while the take-picture sound setting is on.
 */
fun MediaActionSound.checkPlay(enabled: Provider<Boolean>, context: Context, sound: Int) {
    if (enabled.get()) {
        play(sound)
    }
}

fun Provider<Boolean>.soundCheckPlay(context: Context, player: SoundPlayer.Companion.Player, soundId: Int = 4) {
    if (get()) {
        player.play(soundId)
    }
}
