/*
 * Hosts one child camera mode inside the child mode container and chooses it at creation from the
 * stored party camera facing: front facing gets the panorama child, anything else gets the flash
 * child. Lifecycle callbacks wrap the base implementations in an AppProfile timing and, when
 * systrace is enabled, in matching trace sections. Replacement state is not kept here but read
 * from and written to whichever child is active. isPanoramaRecording lets callers ask about
 * recording without knowing which child is showing.
 */
package com.elletia.camera.mode.photo.party

import android.os.Bundle
import android.os.Trace
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralvilia.cam.R
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.mode.photo.party.partyFlash.PartyFlashMode
import com.elletia.camera.mode.photo.party.partyPanorama.PartyPanoramaMode
import com.elletia.camera.preference.photo.PartyChildPreferences
import com.elletia.camera.util.AppProfile
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.util.isSystraceEnabled

class PartyMode
    : CameraMode<PartyMode, PartyView, CameraBase>(needsChildCameraMode = true) {

    // Both children are lazy, so a child is only constructed when setPartyChildMode first selects
    // it, and a later switch back reuses the same instance.
    private val partyFlashMode: PartyFlashMode by lazy { PartyFlashMode() }
    private val partyPanoramaMode: PartyPanoramaMode by lazy { PartyPanoramaMode() }

    private val modeView = PartyView(this@PartyMode, lifecycle)
    override fun provideView() = modeView

    // Reads false, and drops writes, while no child mode is set.
    override var isBeingReplaced: Boolean
        get() = childCameraMode?.isBeingReplaced ?: false
        set(value) {
            childCameraMode?.isBeingReplaced = value
        }

    override fun tag(): String = "PartyMode"

    override fun onCreate(savedInstanceState: Bundle?) {
        val profile = AppProfile("PartyMode.onCreate()")
        try {
            profile.start()
            try {
                // Each beginSection is closed by the endSection in its own finally, inner before
                // outer, so the trace stack stays balanced even if super.onCreate or
                // setPartyChildMode throws.
                if (isSystraceEnabled()) Trace.beginSection("PartyMode.onCreate()")
                try {
                    if (isSystraceEnabled()) Trace.beginSection("super.onCreate()")
                    super.onCreate(savedInstanceState)
                    // A FRONT preference selects the panorama child; every other facing value
                    // falls to the flash child.
                    when (PartyChildPreferences.cameraFacing.get()) {
                        CameraFacing.FRONT -> setPartyChildMode("PartyPanoramaMode")
                        else -> setPartyChildMode("PartyFlashMode")
                    }
                } finally {
                    if (isSystraceEnabled()) Trace.endSection()
                }
            } finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        } finally {
            profile.stop()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val profile = AppProfile("PartyMode.onCreateView()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) Trace.beginSection("PartyMode.onCreateView()")
                return super.onCreateView(inflater, container, savedInstanceState)
            } finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        } finally {
            profile.stop()
        }
    }

    private var currentTag: String? = null

    // Only the two exact tags are accepted, and any other string throws IllegalArgumentException.
    // Each accepted tag mounts its child in R.id.child_mode_container and stores an origin_mode
    // analytics label specific to that child.
    fun setPartyChildMode(tag: String) {
        currentTag = tag
        when (tag) {
            "PartyFlashMode" -> {
                setChildMode(R.id.child_mode_container, partyFlashMode)
                Analytics.putString("origin_mode", "派对后置")
            }
            "PartyPanoramaMode" -> {
                setChildMode(R.id.child_mode_container, partyPanoramaMode)
                Analytics.putString("origin_mode", "派对前置全景")
            }
            else -> throw IllegalArgumentException("Illegal mode tag.")
        }
    }

    override fun onResume() {
        val profile = AppProfile("PartyMode.onResume()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) Trace.beginSection("PartyMode.onResume()")
                try {
                    if (isSystraceEnabled()) Trace.beginSection("super.onResume()")
                    super.onResume()
                } finally {
                    if (isSystraceEnabled()) Trace.endSection()
                }
                // The return happens inside the try, so the finally blocks still end the trace
                // section and stop the profile.
                if (cameraActivity.skipFirstResume) return
            } finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        } finally {
            profile.stop()
        }
    }


    // Returns the panorama child's isRecording value only while that child is the active one; with
    // the flash child or no child it returns false.
    fun isPanoramaRecording() : Boolean {
        if (childMode is PartyPanoramaMode)
            return (childMode as PartyPanoramaMode).isRecording.get()
        else
            return false
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val profile = AppProfile("PartyMode.onViewCreated()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) Trace.beginSection("PartyMode.onViewCreated()")
                super.onViewCreated(view, savedInstanceState)
            } finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        } finally {
            profile.stop()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
