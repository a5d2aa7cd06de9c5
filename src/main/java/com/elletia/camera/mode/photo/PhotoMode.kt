/*
 * Photo mode hosts interchangeable photo child modes (classic, night shot, party, movie) inside a
 * container view. setPhotoChildMode chooses a child by its tag string. Each child is created
 * lazily on first use and then reused. The lifecycle overrides only delegate to the base class;
 * around each call they time it with AppProfile and, when systrace is enabled, open trace
 * sections. photoChildView gives other components the current child's view; it is only valid once
 * a child mode has been set.
 */
package com.elletia.camera.mode.photo

import android.os.Bundle
import android.os.Trace
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralvilia.cam.R
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.mode.photo.classic.ClassicMode
import com.elletia.camera.mode.photo.movie.MovieMode
import com.elletia.camera.mode.photo.nightshot.NightShotMode
import com.elletia.camera.mode.photo.party.PartyMode
import com.elletia.camera.util.AppProfile
import com.elletia.library.util.isSystraceEnabled

class PhotoMode : CameraMode<PhotoMode, PhotoView, CameraBase>(true) {

    /**
     * Built eagerly with the mode's lifecycle; provideView hands back this same instance every
     * time.
     */
    private val modeView = PhotoView(this, lifecycle)

    // 普通拍照
    private val classicMode by lazy {
        // Created on the first selection of "ClassicMode", so switching back later reuses the same
        // child mode instance.
        ClassicMode()
    }

    // 视频模式
    private val movieMode by lazy {
        MovieMode()
    }

    // 夜景模式
    private val nightShotMode by lazy {
        NightShotMode()
    }

    // 派对模式
    private val partyMode by lazy {
        PartyMode()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        val tag = "PhotoMode.onCreate()"
        // Each method profiles under its own tag, such as "PhotoMode.onCreate()", so the timings
        // for each lifecycle step can be told apart.
        val appProfile = AppProfile(tag)
        // The nested try/finally blocks close each trace section in reverse order and always stop
        // the profile, even if the super call throws.
        try {
            appProfile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(tag)
                }
                try {
                    if (isSystraceEnabled()) {
                        // An inner section isolates the base class's own work from the overall
                        // onCreate section.
                        Trace.beginSection("super.onCreate()")
                    }
                    super.onCreate(savedInstanceState)
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            appProfile.stop()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val tag = "PhotoMode.onCreateView()"
        val appProfile = AppProfile(tag)
        try {
            appProfile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(tag)
                }
                return super.onCreateView(inflater, container, savedInstanceState)
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            appProfile.stop()
        }
    }

    override fun onResume() {
        val tag = "PhotoMode.onResume()"
        val appProfile = AppProfile(tag)
        try {
            appProfile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(tag)
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("super.onResume()")
                    }
                    super.onResume()
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                // This return still runs both finally blocks, so the trace section closes and the
                // profile stops.
                if (cameraActivity.skipFirstResume) {
                    return
                }
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            appProfile.stop()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tag = "PhotoMode.onViewCreated()"
        val appProfile = AppProfile(tag)
        try {
            appProfile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(tag)
                }
                super.onViewCreated(view, savedInstanceState)
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            appProfile.stop()
        }
    }

    override fun provideView() = modeView

    override fun tag(): String = "PhotoMode"

    val photoChildView: PhotoChildView<*, *, *>
        get() {
            // Requires a child mode with a view to be set: if childMode or its view is null, the
            // cast of null to the non-null type throws.
            return childMode?.view as PhotoChildView<*, *, *>
        }

    /**
     * Readable from outside but set only through setPhotoChildMode.
     */
    var currentTag: String? = null
        private set

    fun setPhotoChildMode(tag: String) {
        // Stored before the tag is matched, so an unknown tag is still recorded even though the
        // call then throws.
        this.currentTag = tag
        // The tag must exactly match one of the four strings. For example, "PartyMode" creates
        // partyMode if needed, puts it into child_mode_container and reports "PartyMode" to
        // analytics; any other string throws IllegalArgumentException.
        when (tag) {
            "ClassicMode" -> {
                setChildMode(R.id.child_mode_container, classicMode)
                AnalyticsHelper.setPhotoModeParamsAnalytics(tag)
            }
            "NightShotMode" -> {
                setChildMode(R.id.child_mode_container, nightShotMode)
                AnalyticsHelper.setPhotoModeParamsAnalytics(tag)
            }
            "PartyMode" -> {
                setChildMode(R.id.child_mode_container, partyMode)
                AnalyticsHelper.setPhotoModeParamsAnalytics(tag)
            }
            "MovieMode" -> {
                setChildMode(R.id.child_mode_container, movieMode)
                AnalyticsHelper.setPhotoModeParamsAnalytics(tag)
            }
            else -> throw IllegalArgumentException("Illegal mode tag.")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
