/*
 * Builds and drives the photo mode's on-screen controls: it reuses or inflates the layout, wires
 * the sub-mode selector, shutter button and brightness bar, and sends user input to the child mode
 * held by the photo mode. A pick in the selector goes through PhotoModeSelectorListener to
 * mode.setPhotoChildMode and then shows or hides the film button, which is inflated from a stub
 * the first time movie mode is chosen. Shutter clicks and long presses go to the child mode's view
 * or to continuous capture. Flings either step the selector or switch camera once shared
 * preview-area and focus-view checks pass. onViewCreated must run before most other members, since
 * it sets the lateinit views and registers the shutter area with the activity, which onDestroyView
 * removes again.
 */
package com.elletia.camera.mode.photo

import android.graphics.RectF
import android.os.Trace
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.CameraView
import com.elletia.camera.mode.photo.movie.MovieMode
import com.elletia.camera.mode.photo.movie.MovieView
import com.elletia.camera.mode.photo.party.PartyMode
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.DeviceUtil
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.widget.PhotoModeSelector
import com.elletia.camera.widget.shutterButtom.AbsShutterButton
import com.elletia.camera.widget.shutterButtom.ShutterButtonLoading
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.library.widget.rotatable.RotatableFrameLayout
import com.elletia.library.widget.rotatable.RotatableImageView

class PhotoView(photoMode: PhotoMode, lifecycle: Lifecycle) :
    CameraView<PhotoMode, PhotoView, CameraBase>(
        photoMode, lifecycle
    ), View.OnClickListener {
    /**
     * Set in onViewCreated; inflateOpenFilmButton looks up its stub through it, so calling that
     * method before view creation throws.
     */
    lateinit var rootView: View
    var photoViewContainer: RotatableFrameLayout? = null
        private set
    var photoModeSelector: PhotoModeSelector? = null
        private set
    var shutterButton: ShutterButtonLoading? = null
        private set
    // Index 2 is the classic mode entry of the selector
    var currentSubSelectorIndex: Int = 2
    /**
     * Receives the index that was current just before the latest selector pick.
     */
    private var lastSubSelectorIndex = 0

    /**
     * Stays null until inflateOpenFilmButton inflates the stub, and is nulled again in
     * onDestroyView, so callers reach it through safe calls.
     */
    var openFilmButton: RotatableImageView? = null
        private set

    /**
     * Rebuilt on each get, so the rectangle follows the shutter button's current bounds in its
     * parent's coordinates; before the button is found it yields an empty rect at the origin.
     */
    private val shutterButtonArea = object : Provider<RectF> {
        override fun get(): RectF {
            if (shutterButton != null) {
                return RectF(
                    shutterButton!!.left.toFloat(),
                    shutterButton!!.top.toFloat(),
                    shutterButton!!.right.toFloat(),
                    shutterButton!!.bottom.toFloat()
                )
            } else {
                return RectF(0f, 0f, 0f, 0f)
            }
        }
    }
    lateinit var brightnessSeekBar: SeekBar
    private lateinit var brightnessValue: TextView

    /**
     * Returns the activity's cached photoView when there is one and skips inflation; otherwise it
     * inflates fragment_photo_view without attaching it to root. The nested finally blocks end the
     * trace section and stop the profile even on the early return.
     */
    override fun onCreateView(inflater: LayoutInflater, root: ViewGroup?): View? {
        var result: View? = null
        val profile = AppProfile("PhotoView.onCreateView()")

        try {
            profile.start()
            try {
                if (isSystraceEnabled) {
                    Trace.beginSection("PhotoView.onCreateView()")
                }
                result = cameraActivity!!.photoView
                if (result != null) {
                    return result
                }
                result = inflater.inflate(R.layout.fragment_photo_view, root, false)
                return result
            } finally {
                if (isSystraceEnabled) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Adds nothing beyond the base resume except profiling and a trace section around it.
     */
    override fun onResume() {
        val profile = AppProfile("PhotoView.onResume()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled) {
                    Trace.beginSection("PhotoView.onResume()")
                }
                super.onResume()
            } finally {
                if (isSystraceEnabled) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    override fun onViewCreated(view: View) {
        val profile = AppProfile("PhotoView.onViewCreated()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled) {
                    Trace.beginSection("PhotoView.onViewCreated()")
                }
                super.onViewCreated(view)
                rootView = view
                photoViewContainer = view.findViewById(R.id.photo_view_container)
                photoModeSelector = view.findViewById(R.id.photo_mode_selector)
                // The items are ordered night 0, party 1, classic 2, movie 3, so the default index
                // 2 opens on classic; the third argument of each item is the tag later passed back
                // to onModeSelected.
                val subModeIndex = currentSubSelectorIndex
                if (photoModeSelector != null) {
                    photoModeSelector!!.initSelector(
                        subModeIndex, PhotoModeSelectorListener(), *arrayOf(
                            PhotoModeSelector.ModeItem(
                                context!!.getString(R.string.photo_night_mode),
                                context!!.getString(R.string.photo_night_mode),
                                "NightShotMode"
                            ),
                            PhotoModeSelector.ModeItem(
                                context!!.getString(R.string.party_mode),
                                context!!.getString(R.string.photo_party_mode),
                                "PartyMode"
                            ),
                            PhotoModeSelector.ModeItem(
                                context!!.getString(R.string.photo_mode_classic_front),
                                context!!.getString(R.string.classic_mode),
                                "ClassicMode"
                            ),
                            PhotoModeSelector.ModeItem(
                                context!!.getString(R.string.photo_mode_movie),
                                context!!.getString(R.string.movie_mode),
                                "MovieMode"
                            )
                        )
                    )
                }
                // Passes true only when the current facing is FRONT, letting the selector swap
                // labels for the front camera.
                if (photoModeSelector != null) {
                    photoModeSelector!!.updateModeName(mode.cameraFacing.get() as CameraFacing === CameraFacing.FRONT)
                }

                shutterButton = view.findViewById(R.id.shutter_button)
                if (shutterButton != null) {
                    shutterButton!!.setShutterButtonListener(ShutterButtonCallback())
                }

                // Registers the Provider instance itself, so the same object can be removed in
                // onDestroyView.
                cameraActivity!!.safeTouchAreas.add(shutterButtonArea)

                // Both the selector and the shutter are raised by the navigation bar height
                // through their top margins; for example a 40 px margin with a 126 px bar becomes
                // -86 px.
                val navigationBar = DeviceUtil.getNavigationBarHeight(CameraApplication.context)
                (photoModeSelector!!.getLayoutParams() as FrameLayout.LayoutParams).topMargin -=
                    navigationBar
                (shutterButton!!.getLayoutParams() as FrameLayout.LayoutParams).topMargin -= navigationBar
                brightnessSeekBar = view.findViewById(R.id.brightness_seek_bar)
                brightnessSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener)
                brightnessValue = view.findViewById(R.id.brightness_value)

            } finally {
                if (isSystraceEnabled) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Shows the label on the first change and writes the raw progress; the tracking callbacks are
     * empty, so the label stays visible after the drag ends.
     */
    private val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekbar: SeekBar, progress: Int, input: Boolean) {
            brightnessValue.visibility = View.VISIBLE
            brightnessValue.text = progress.toString()
        }

        override fun onStartTrackingTouch(seekbar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekbar: SeekBar) {

        }
    };


    /**
     * Removing the same Provider added in onViewCreated stops the activity from treating the
     * shutter bounds as a safe touch area.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        openFilmButton = null
        cameraActivity!!.safeTouchAreas.remove(shutterButtonArea)
    }

    override fun onPause() {
        super.onPause()
        // Pausing records "home" as the close parameter, while a shutter click records "shoot".
        AnalyticsHelper.setCloseParamsAnalytics("home")
        if (cameraActivity!!.skipFirstPause) {
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Hides the selectors and the film button first; only when the child mode is MovieMode is its
     * view then told to open the film state.
     */
    override fun onClick(v: View?) {
        if (v!!.id == R.id.open_film_mode) {
            hideAllView()
            if (mode.childMode is MovieMode) {
                (mode.childMode as MovieMode).view.changeFilmState(true)
            }
        }
    }

    /**
     * Animates the film button linearly over 350 ms, or 0 ms with skipAnim. A 1:1 ratio moves it
     * up by the sub-mode translation dimension, and any other ratio returns it to 0. Nothing
     * happens while the button is not inflated, because the animator is then null.
     */
    fun resetPhotoSubModeSelectorPosition(ratio: AspectRatio, skipAnim: Boolean) {
        val hideSubSelectorAnimator =
            openFilmButton?.animate()
        hideSubSelectorAnimator?.setInterpolator(LinearInterpolator())
        val duration: Long = if (skipAnim) 0 else 350

        hideSubSelectorAnimator?.setDuration(duration)
        if (ratio.value == AspectRatio.RATIO_1_1.value) {
            val originalValue = context!!.getResources()
                .getDimension(R.dimen.photo_sub_mode_translation_y)
            hideSubSelectorAnimator?.translationY(-originalValue)
        } else {
            hideSubSelectorAnimator?.translationY(0f)
        }
    }

    private inner class ShutterButtonCallback : AbsShutterButton.SimpleOnShutterButtonListener() {
        /**
         * Only photo child modes react: their view restores the default UI state, sets the capture
         * type, and only then starts the picture.
         */
        override fun onShutterButtonClick(enableTouch: Boolean) {
            Logger.d("PhotoView", "On shutter button click.")
            if (mode.childMode is PhotoChildMode<*, *, *>) {
                val view = (mode.childMode?.view as PhotoChildView<*, *, *>)
                AnalyticsHelper.setCloseParamsAnalytics("shoot")
                view.recoverDefaultUiState()
                view.setCapturePictureType(3)
                view.readyTakePictureClick()
            }
        }

        /**
         * MovieMode is tested first and gets the raw long-press flag. A photo child mode starts
         * continuous capture on true and stops it on false.
         */
        override fun onShutterButtonLongPress(longPress: Boolean) {
            Logger.d("PhotoView", "photoView onShutterButtonLongPress " + longPress)
            if (mode.childMode is MovieMode) {
                (mode.childMode?.view as MovieView).shutterButtonLongPress(longPress)
            } else if (mode.childMode is PhotoChildMode<*, *, *>) {
                val photoChildMode = mode.childMode as PhotoChildMode<*, *, *>
                val photoChildView = photoChildMode.view as PhotoChildView<*, *, *>
                // Free space is checked before starting a burst; on error the burst is not
                // started. Stopping always goes through. Movie mode does not go through this check.
                val freeSpaceError: Boolean = longPress && photoChildView.onStorageSpaceError(
                    MediaManager.getAvailableSpace(MediaManager.DEFAULT_DIR)
                )
                if (freeSpaceError) return

                if (longPress) {
                    photoChildMode.startContinuousCapture()
                } else {
                    photoChildMode.stopContinuousCapture()
                }
            }
        }
    }

    private inner class PhotoModeSelectorListener : PhotoModeSelector.OnModeSelectListener {
        override fun onTouchEvent(): Boolean {
            // Reports the mode as busy while a capture is in flight, and in party mode also while
            // panorama recording runs.
            return if (mode.childMode is PartyMode) {
                val partyMode = mode.childMode as PartyMode
                partyMode.isPanoramaRecording() || mode.isInFlight
            } else {
                mode.isInFlight
            }
        }

        override fun onModeSelected(modeTag: String, position: Int) {
            Logger.d(
                "PhotoView", "PhotoModeSelectorListener onModeSelected tag:"
                        + modeTag + " position:" + position
            )
            // The old index is saved before it is overwritten. The child mode is switched before
            // the film button is touched, so inflateOpenFilmButton sees the mode state after the
            // switch.
            lastSubSelectorIndex = currentSubSelectorIndex
            val currentMode = modeTag
            currentSubSelectorIndex = position
            mode.setPhotoChildMode(currentMode)
            when (currentMode) {
                "MovieMode" -> {
                    // Only movie mode creates and shows the film button; the other known tags hide
                    // it if it exists, and an unknown tag leaves it unchanged.
                    val filmButton = inflateOpenFilmButton()
                    filmButton?.setVisibility(View.VISIBLE)
                }

                "PartyMode" -> {
                    openFilmButton?.setVisibility(View.GONE)
                }

                "NightShotMode" -> {
                    openFilmButton?.setVisibility(View.GONE)
                }

                "ClassicMode" -> {
                    openFilmButton?.setVisibility(View.GONE)
                }

                else -> {
                }
            }
        }
    }

    /**
     * Inflates at most once: after inflate the stub leaves the hierarchy, and the null check on
     * openFilmButton skips the whole block later. If the stub is absent the button stays null and
     * null is returned. A fresh button takes the same navigation-bar margin shift and 1:1 offset
     * used for the other controls.
     */
    fun inflateOpenFilmButton(): RotatableImageView? {
        if (openFilmButton == null) {
            val stubOpenFilmMode = rootView.findViewById<ViewStub>(R.id.stub_open_film_mode)
            if (stubOpenFilmMode != null) {
                stubOpenFilmMode.inflate()
                openFilmButton = rootView.findViewById<RotatableImageView>(R.id.open_film_mode)
                openFilmButton?.setOnClickListener(this)
                (openFilmButton!!.getLayoutParams() as FrameLayout.LayoutParams).topMargin -=
                    DeviceUtil.getNavigationBarHeight(CameraApplication.context)
            }

            if ((mode.aspectRatio.get() as AspectRatio).value == AspectRatio.RATIO_1_1.value) {
                val originalValue = context!!.getResources()
                    .getDimension(R.dimen.photo_sub_mode_translation_y)
                openFilmButton?.animate()?.translationY(-originalValue)
            } else {
                openFilmButton?.animate()?.translationY(0f)
            }

        }
        return openFilmButton
    }

    /**
     * A fling may change mode only if it starts and ends inside the preview area and modePosition
     * lies in -1..4. Callers pass currentSubSelectorIndex - 1, so index 2 gives 1 and passes. It
     * is also refused while the shutter counts down a delay, while movie mode has film mode open,
     * or while the focus view is visible.
     */
    private fun checkGestureChangeMode(
        startEvent: MotionEvent?,
        endEvent: MotionEvent?,
        modePosition: Int
    ): Boolean {
        if (!cameraActivity!!.previewArea!!.contains(startEvent!!.x.toInt(), startEvent.y.toInt())) {
            // slide start point not at preview area
            return false
        }
        if (!cameraActivity!!.previewArea!!.contains(endEvent!!.x.toInt(), endEvent.y.toInt())) {
            // slide end point not at preview area
            return false
        }
        val startPosition = modePosition
        if (startPosition >= 5 || startPosition < -1) {
            return false
        }
        if (shutterButton != null && shutterButton!!.startDelayCounting) {
            return false
        }
        if (mode.currentTag == "MovieMode" && mode.childMode is MovieMode) {
            val view = (mode.childMode as MovieMode).view
            if (view.isFilmModeOpened) {
                return false
            }
        }
        val isFocusViewVisible: Int = cameraActivity!!.focusView!!.getVisibility()

        // A visible focus view blocks the gesture, so a swipe during focusing does not also change
        // mode.
        return isFocusViewVisible != View.VISIBLE
    }

    /**
     * Same preview-area and focus-view tests as checkGestureChangeMode, without the position and
     * film checks; the shutter delay test runs first here.
     */
    private fun checkGestureSwitchCamera(startEvent: MotionEvent?, endEvent: MotionEvent?): Boolean {
        if (shutterButton != null && shutterButton!!.startDelayCounting) {
            return false
        }
        if (!cameraActivity!!.previewArea!!.contains(startEvent!!.x.toInt(), startEvent.y.toInt())) {
            // slide start point not at preview area
            return false
        }
        if (!cameraActivity!!.previewArea!!.contains(endEvent!!.x.toInt(), endEvent.y.toInt())) {
            // slide end point not at preview area
            return false
        }
        val isFocusViewVisible: Int = cameraActivity!!.focusView!!.getVisibility()

        return isFocusViewVisible != View.VISIBLE
    }

    /**
     * Leaves the shutter button untouched; showCurrentModeView brings the hidden controls back.
     */
    fun hideAllView() {
        photoModeSelector?.visibility = View.GONE
        cameraActivity!!.mainModeSelector!!.visibility = View.GONE
        openFilmButton?.visibility = View.GONE
    }

    /**
     * Shows the shutter and resets its scale. The sub selector fades in only when it is GONE, so a
     * visible one is not faded again. The main selector follows withGuide, and the film button
     * shows only for movie mode and only once inflated.
     */
    fun showCurrentModeView(
        duration: Long = 350,
        withGuide: Boolean = true,
        showSubSelector: Boolean = true
    ) {
        Logger.d("PhotoView", "ShowCurrentModeView")
        shutterButton?.visibility = View.VISIBLE
        shutterButton?.shutterButtonScale(false)
        if (showSubSelector) {
            if (photoModeSelector != null && photoModeSelector!!.visibility == View.GONE) {
                if (photoModeSelector != null) {
                    photoModeSelector!!.animateAlphaIn(duration = duration)
                }
            }
        }

        cameraActivity!!.mainModeSelector!!.visibility = if (withGuide) View.VISIBLE else View.GONE
        if ((mode.childMode is MovieMode)) {
            openFilmButton?.visibility = View.VISIBLE
        } else {
            openFilmButton?.visibility = View.GONE
        }
    }

    override fun onFlingFromLeftToRight(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        Logger.d("PhotoView", "onFlingFromLeftToRight")
        // Party mode blocks all four fling directions before any other check.
        if (mode.childMode is PartyMode) {
            return false
        }
        val curPosition = currentSubSelectorIndex
        // Passes currentSubSelectorIndex - 1 to the range check, the same value the right-to-left
        // fling uses.
        if (checkGestureChangeMode(e1, e2, curPosition - 1)) {
            photoModeSelector?.selectPrevious()
        }
        return false
    }

    override fun onFlingFromRightToLeft(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        Logger.d("PhotoView", "onFlingFromRightToLeft")
        if (mode.childMode is PartyMode) {
            return false
        }
        val curPosition = currentSubSelectorIndex
        if (checkGestureChangeMode(e1, e2, curPosition - 1)) {
            photoModeSelector?.let {
                // The start-way value is written only when selectNext reports that it moved.
                val request = it.selectNext()
                if (request) {
                    Analytics.putString("start_way_status", "HOME")
                }
            }
        }
        return false
    }

    override fun onFlingFromTopToBottom(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        Logger.d("PhotoView", "onFlingFromTopToBottom")
        if (mode.childMode is PartyMode) {
            return false
        }
        // Both vertical directions do the same thing: they switch camera through the photo child
        // view once the swipe checks pass.
        if (!checkGestureSwitchCamera(e1, e2)) {
            return false
        }

        if (mode.childMode is PhotoChildMode<*, *, *>) {
            Analytics.putString("switch_type", "滑动")
            mode.photoChildView.switchCamera()
        }
        return false
    }

    override fun onFlingFromBottomToTop(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        Logger.d("PhotoView", "onFlingFromBottomToTop")
        if (mode.childMode is PartyMode) {
            return false
        }
        if (!checkGestureSwitchCamera(e1, e2)) {
            return false
        }

        // Only photo child modes switch camera here; any other child mode ignores the swipe apart
        // from the checks above.
        if (mode.childMode is PhotoChildMode<*, *, *>) {
            Analytics.putString("switch_type", "滑动")
            mode.photoChildView.switchCamera()
        }
        return false
    }

    /**
     * Only logs the preview width and preview-area top for the new ratio; no view is changed.
     */
    fun updateUiAsRatio(aspectRatioInfo: AspectRatioInfo) {
        val size = aspectRatioInfo.previewSize
        val area = aspectRatioInfo.previewArea
        Log.d(
            "PhotoView",
            "updateUiAsRatio   " + size.width + "    " + area.top.toFloat()
        )
    }
}
