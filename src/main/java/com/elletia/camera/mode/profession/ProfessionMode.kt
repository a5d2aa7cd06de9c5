/*
 * Hosts three profession child modes (panorama, slow motion, time lapse) in one container,
 * restoring the last chosen one from preferences at creation and saving each new choice. Each
 * child is built lazily on first reference; panorama is always built because it is the initial
 * value of currentChildMode. A selector click reaches setPhotoChildMode, which saves the tag, asks
 * the base class to swap the child, then reads the active child back into currentChildMode.
 */
package com.elletia.camera.mode.profession

import android.os.Bundle

import com.ralvilia.cam.R
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.mode.profession.panorama.PanoramaMode
import com.elletia.camera.mode.profession.slowmotion.SlowMotionMode
import com.elletia.camera.mode.profession.timelapse.TimeLapseMode
import com.elletia.camera.preference.profession.ProfessionChildPreferences

class ProfessionMode : CameraMode<ProfessionMode, ProfessionView, CameraBase>(true) {
    private val panoramaMode:  PanoramaMode by lazy { PanoramaMode() }
    private val slowMotionMode: SlowMotionMode by lazy { SlowMotionMode() }
    private val timeLapseMode: TimeLapseMode by lazy { TimeLapseMode() }

    /**
     * Overwritten in onCreate from preferences before anything is placed in the container.
     */
    var currentChildMode: ProfessionChildMode<*, *, *> = panoramaMode
        private set

    /**
     * Built once at construction and returned by every provideView call.
     */
    private val modeView: ProfessionView = ProfessionView(this, lifecycle)
    override fun provideView(): ProfessionView = modeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initCurrentMode()
        // initCurrentMode must run first so the container receives the restored child rather than
        // the panorama default.
        setChildMode(R.id.child_mode_container, currentChildMode)
    }

    // Restores the child mode that was selected last time, falling back to panorama.
    private fun initCurrentMode() {
        currentChildMode = when (ProfessionChildPreferences.beforeProfessionMode.get()) {
            "PanoramaMode" -> panoramaMode
            "SlowMotionMode" -> slowMotionMode
            "TimeLapseMode" -> timeLapseMode
            else -> panoramaMode
        }
    }

    fun setPhotoChildMode(tag: String){
        // Saved before the switch; an unknown tag is still saved before the exception, and
        // initCurrentMode later maps it to panorama.
        ProfessionChildPreferences.beforeProfessionMode.set(tag)
        when(tag) {
            "PanoramaMode" ->{
                setChildMode(R.id.child_mode_container, panoramaMode)
            }
            "SlowMotionMode" ->{
                setChildMode(R.id.child_mode_container, slowMotionMode)
            }
            "TimeLapseMode" ->{
                setChildMode(R.id.child_mode_container, timeLapseMode)
            }
            else -> throw IllegalArgumentException("Illegal mode tag.")
        }
        // setChildMode refuses while the camera is in flight: the child shown stays the current one.
        currentChildMode = childMode as ProfessionChildMode<*, *, *>
    }

    /**
     * Delegates to whichever child is current, so the answer changes after each successful switch.
     */
    fun isRecording(): Boolean = currentChildMode.isRecording

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun tag() = "ProfessionMode"
}
