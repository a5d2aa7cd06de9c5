/*
 * Runs the movie sub-mode screen of the photo view. It inflates hint, flash and slider panels from
 * view stubs only when they are first needed, handles clicks, flings, taps and back presses, and
 * passes flash, filter, beauty, blur and aspect-ratio choices on to the MovieMode instance. Two
 * flags, isFilmModeOpened and isGifModeOpen, switch between the portrait layout, a landscape 16:9
 * film layout and a 1:1 GIF layout, and most handlers branch on them. Long presses drive
 * startRecord and stopRecord, while GIF capture goes doRecordGif, startRecordGif, awaitDecodeGif
 * and stopRecordGif, each gated by the shutter button's gifRecordStatus. Many actions first call
 * recoverDefaultUiState, which closes open panels, ends panel analytics and clears isFloatExist.
 */
package com.elletia.camera.mode.photo.movie

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Trace
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.SettingActivity
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.analytics.AnalyticsUtils
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.photo.PhotoChildView
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.photo.MoviePreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.DeviceUtil
import com.elletia.camera.util.FilterDataUtil
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.camera.util.animateRecover
import com.elletia.camera.util.animateTranslationIn
import com.elletia.camera.util.groupAnimateIn
import com.elletia.camera.util.groupAnimateOut
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.BlurSeekBar
import com.elletia.camera.widget.DefaultIndicatorSeekBar
import com.elletia.camera.widget.FilmFlashStateSelector
import com.elletia.camera.widget.VerticalTextView
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.camera.widget.selector.MovieFilterSelector
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.library.widget.AutoHideConstraintLayout
import com.elletia.library.widget.OnAutoHideCallBack
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableRelativeLayout
import com.elletia.library.widget.rotatable.RotatableTextView

import kotlin.math.abs

/**
 * Also implements the film flash popup's selection listener and checked-change interceptor. The
 * popup reports choices to filmFlashStateCheck, and onCheckedChangedInspect can veto a choice
 * before it is applied.
 */
class MovieView(mode: MovieMode, lifecycle: Lifecycle) : PhotoChildView<MovieMode, MovieView, MovieCamera>(mode, lifecycle),
        FilmFlashStateSelector.OnRationSelectListener, FilmFlashStateSelector.CheckedChangedInterceptor {

    /**
     * Holds the filter and shadow material maps handed to the movie filter selector;
     * asyncLayoutInflaterView fills it only while either map is empty, so later inflations reuse
     * the same data.
     */
    private val filterDataUtil = FilterDataUtil()
    /**
     * Skin-smoothing default used as the split point for the beauty slider label and as its
     * default marker; 50 stays in place until onViewCreated reads the profile default.
     */
    private var currentBeautyDefault = 50
    /**
     * These view references stay null until the matching inflate* helper inflates its ViewStub;
     * onDetach nulls the containers and hints again so a later attach inflates them anew.
     */
    private var movieSeekBarContainer: AutoHideConstraintLayout? = null
    private var seekBarBlurryContainer: AutoHideConstraintLayout? = null
    private var filmFlashStateSelector: FilmFlashStateSelector? = null
    private var filmActionRoot: RotatableRelativeLayout? = null
    private var filmSplash: RotatableImageView? = null
    private var filmCameraSwitch: RotatableImageView? = null
    private var filmActionClose: RotatableImageView? = null
    private var recordGif: RotatableImageView? = null
    private var gifActionClose: RotatableImageView? = null
    private var seekBarBlurryIndicator: BlurSeekBar? = null
    private var containerBlurryBtn: RotatableTextView? = null
    private var containerFilterBtn: RotatableTextView? = null
    private var seekBarBlurryValue: TextView? = null
    private var indicatorSeekBar: DefaultIndicatorSeekBar? = null
    private var seekBarValue: TextView? = null
    private var movieDistanceHint: TextView? = null
    private var movieFilmDistanceHint: VerticalTextView? = null
    private var currentFilterSelector: MovieFilterSelector? = null
    /**
     * True while the landscape 16:9 film layout is active; only changeFilmState writes it, and it
     * selects which hint, page name and layout branch most handlers use.
     */
    var isFilmModeOpened = false
        private set
    /**
     * True while the 1:1 GIF layout is active; set by the record_gif and gif_action_close clicks
     * and cleared by onBackPressed, and it routes doCapturePicture to GIF recording.
     */
    var isGifModeOpen = false
        private set

    /**
     * Runnables posted on the main handler to start video or GIF recording, sometimes after a
     * torch warm-up delay; stopRecord and awaitDecodeGif remove them so a stop arriving before the
     * post runs cancels the pending start.
     */
    private val delayRecord = DelayedVideoStart(mode)
    private val delayGif = DelayedGifStart(mode)

    /**
     * Profiles and traces only the base resume; the try/finally keeps Trace.endSection and
     * timePoint.stop paired with their starts even if super.onResume throws.
     */
    override fun onResume() {
        val timePoint = AppProfile("MovieView.onResume()")
        try {
            timePoint.start()
            if (isSystraceEnabled()) {
                Trace.beginSection("MovieView.onResume()")
            }
            super.onResume()
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
            timePoint.stop()
        }
        // Page tracking starts after the base resume, using the film page name when the landscape
        // layout was left open; onPause ends the same page name.
        if (isFilmModeOpened) {
            AnalyticsHelper.onMiStatTrackPageStart("movie_movie_page")
        } else {
            AnalyticsHelper.onMiStatTrackPageStart("movie_page")
        }
    }

    /**
     * Reads isFilmModeOpened when it runs rather than when it is posted, so it fades whichever
     * hint belongs to the current layout. updateDistanceHint and hideHint post it, and they remove
     * any pending copy first.
     */
    private val mDistanceHintAutoDismissRunnable = object : Runnable {
        override fun run() {
            if (isFilmModeOpened) {
                movieFilmDistanceHint?.let {
                    it.animateAlphaOut()
                }
            } else {
                movieDistanceHint?.let {
                    it.animateAlphaOut()
                }
            }
        }
    }

    /**
     * Inflates the portrait distance hint once; later calls return the cached view, and if the
     * stub is gone and nothing was cached the result is null.
     */
    private fun inflateDistanceHint(): TextView? {
        if (movieDistanceHint == null) {
            val viewStub = rootView.findViewById<ViewStub>(R.id.stub_movie_distance_hint)
            viewStub?.let {
                it.inflate()
                movieDistanceHint = rootView.findViewById(R.id.movie_distance_hint)
                // The top margin is pulled up by the navigation bar height only at inflation time.
                // For example, a 200 px margin and a 120 px bar give 80 px; the null check above
                // stops the shift from repeating.
                val lp = movieDistanceHint!!.getLayoutParams() as RelativeLayout.LayoutParams
                lp.topMargin = lp.topMargin - DeviceUtil.getNavigationBarHeight(CameraApplication.getContext())
            }
        }
        return movieDistanceHint
    }

    /**
     * Same lazy pattern for the vertical hint used in the landscape film layout; returns null when
     * neither the view nor its stub can be found.
     */
    private fun inflateFilmDistanceHint(): VerticalTextView? {
        if (movieFilmDistanceHint == null) {
            val viewStub = rootView.findViewById<ViewStub>(R.id.stub_movie_film_distance_hint)
            if (viewStub != null) {
                viewStub.inflate()
                movieFilmDistanceHint = rootView.findViewById(R.id.movie_film_distance_hint)
            }
        }
        return movieFilmDistanceHint
    }

    /**
     * Builds the landscape flash popup on first use with ON, OFF and AUTO choices, starts it
     * hidden and wires this view as both its listener and its interceptor.
     */
    private fun inflateFilmFlashStateSelector(): FilmFlashStateSelector? {
        if (filmFlashStateSelector == null) {
            val viewStub = rootView.findViewById<ViewStub>(R.id.stub_film_flash_state_selector)
            viewStub?.let {
                it.inflate()
                filmFlashStateSelector = rootView.findViewById(R.id.film_flash_state_selector)
                filmFlashStateSelector?.addFlashMode(FlashMode.ON, FlashMode.OFF, FlashMode.AUTO)
                filmFlashStateSelector?.isVisible = false
                filmFlashStateSelector?.onFlashStateCheck = this
                filmFlashStateSelector?.addCheckedChangedInterceptor(this)
                // A low flash battery at inflation disables the ON and AUTO buttons;
                // onBatteryChange and onTemperatureChange toggle the same buttons later.
                if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
                    filmFlashStateSelector?.flashAuto?.isEnabled = false
                    filmFlashStateSelector?.flashOn?.isEnabled = false
                } else {
                    filmFlashStateSelector?.flashAuto?.isEnabled = true
                    filmFlashStateSelector?.flashOn?.isEnabled = true
                }
            }
        }
        return filmFlashStateSelector
    }

    /**
     * Lazily builds the blur slider panel, starts it hidden, and fills its label from the stored
     * blur index so it matches containerBlurryBtn set in onViewCreated.
     */
    private fun inflateSeekBarBlurryContainer(): AutoHideConstraintLayout? {
        if (seekBarBlurryContainer == null) {
            val viewStub = rootView.findViewById<ViewStub>(R.id.stub_photo_movie_blur_seek_bar)
            viewStub?.let { it ->
                it.inflate()
                seekBarBlurryContainer = rootView.findViewById(R.id.common_blur_seek_bar_container)
                seekBarBlurryContainer?.isGone = true
                // When the panel hides itself after inactivity, this records the close reason,
                // runs the full UI reset and moves the distance hint back from the offset
                // onShowIconSelect gave it.
                seekBarBlurryContainer?.setAutoHideCallBack(object : OnAutoHideCallBack {
                    override fun autoHide() {
                        AnalyticsHelper.setCloseParamsAnalytics("自动收起")
                        recoverDefaultUiState()
                        inflateDistanceHint()?.translationY = 0F

                    }
                });
                // seekBarBlurryValue must be assigned before MovieBlurBarListener is built on the
                // next lines, because that listener's scale animators capture the text view at
                // construction.
                seekBarBlurryIndicator = seekBarBlurryContainer?.findViewById(R.id.common_blur_seek_bar_indicator)
                seekBarBlurryValue = seekBarBlurryContainer?.findViewById(R.id.blur_seek_bar_text)
                seekBarBlurryValue?.let {
                    val formatterStr = resources.getString(R.string.photo_beauty_vignette_percent)
                    it.text = String.format(formatterStr, getBlurDisplayValue(MoviePreferences.blurryNumber.get()))
                }
                // The listener is attached before the stored position is restored;
                // blurSeekBarChange only acts while the blur toggle is selected and the position
                // changed.
                seekBarBlurryIndicator?.blurSeekBarListener = MovieBlurBarListener()
                seekBarBlurryIndicator?.setCurrentPosition(MoviePreferences.blurryNumber.get())
            }
        }
        return seekBarBlurryContainer
    }

    /**
     * Lazily builds the beauty slider panel, starts it hidden and registers this view as its
     * auto-hide callback; the MovieSeekBarListener turns slider moves into beauty level changes.
     */
    private fun inflateMovieSeekBarContainer(): AutoHideConstraintLayout? {
        if (movieSeekBarContainer == null) {
            val viewStub = rootView.findViewById<ViewStub>(R.id.stub_photo_movie_seek_bar)
            viewStub?.let { it ->
                it.inflate()
                movieSeekBarContainer = rootView.findViewById(R.id.photo_movie_seek_bar)
                movieSeekBarContainer?.isGone = true
                movieSeekBarContainer?.setAutoHideCallBack(this)
                indicatorSeekBar = movieSeekBarContainer?.findViewById(R.id.common_seek_bar_with_text)
                seekBarValue = movieSeekBarContainer?.findViewById(R.id.seek_bar_text)
                indicatorSeekBar?.setOnSeekBarChangeListener(MovieSeekBarListener())
            }
        }
        return movieSeekBarContainer
    }

    /**
     * Once preview frames arrive, the face overlay area is set to the fixed 16:9 area in film
     * layout, or otherwise to the area the mode computes for its current aspect ratio and camera
     * facing.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        if (isFilmModeOpened) {
            cameraActivity.faceView?.previewArea?.set(AspectRatioInfo.PREVIEW_AREA_16_9)
        } else {
            val aspectRatioInfo = mode.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get())
            cameraActivity.faceView?.previewArea?.set(aspectRatioInfo.previewArea)
        }
    }

    /**
     * The close reason is first set to the screen label and then overwritten with the button label
     * when the blur toggle was tapped, so the blur toggle case reports the button.
     */
    override fun onClick(v: View?) {
        AnalyticsHelper.setCloseParamsAnalytics("屏幕")
        if (v != null && v.id == R.id.camera_blurry_toggle) {
            AnalyticsHelper.setCloseParamsAnalytics("按钮")
        }
        // Runs the reset with the clicked view so hideIconSelect and recoverDefaultUiState can
        // keep the clicked toggle's panel logic apart from the others.
        recoverDefaultUiState(v)
        // Panel toggles and film controls are handled here; the rest also go through the base handler.
        when (v?.id) {
            R.id.beauty_selector_toggle -> {
                indicatorSeekBar?.setDefaultIndicatorEnabled(true)
                // Opening the beauty panel loads the saved skin value into the slider and turns on
                // its default marker; closing restores the mode view, keeping the guide and
                // sub-selector hidden in film or GIF layout.
                if (!beautySelectorToggle!!.isSelected) {
                    onShowIconSelect(beautySelectorToggle!!)
                    indicatorSeekBar?.setProgress(BeautyProfileManager.getCurrentValueByModeId(PhotoBeautyFaceModel.SKIN.modelId))
                    indicatorSeekBar?.setDefaultIndicatorEnabled(true)
                    indicatorSeekBar?.setDefaultValue(currentBeautyDefault)
                    if (isFilmModeOpened) {
                        AnalyticsHelper.onMiStatTrackPageStart("beauty_profile_panel_of_movie_landscape");
                    } else {
                        AnalyticsHelper.onMiStatTrackPageStart("beauty_profile_panel_of_movie_portrait");
                    }
                } else {
                    photoView?.showCurrentModeView(withGuide = !isFilmModeOpened, showSubSelector = !isFilmModeOpened && !isGifModeOpen)
                    // The open-film button is only shown in portrait; in film layout it stays gone
                    // when the beauty panel closes.
                    photoView?.openFilmButton?.visibility = if (isFilmModeOpened) View.GONE else View.VISIBLE
                    if (isFilmModeOpened) {
                        AnalyticsHelper.onMiStatTrackPageEnd("beauty_profile_panel_of_movie_landscape");
                    } else {
                        AnalyticsHelper.onMiStatTrackPageEnd("beauty_profile_panel_of_movie_portrait");
                    }

                }
                // The selected state flips after the branch above, so the branch reads the state
                // from before the click.
                beautySelectorToggle!!.isSelected = !beautySelectorToggle!!.isSelected
                if (beautySelectorToggle?.isSelected == true) {
                    Analytics.putString("list", "美颜")
                } else {
                    Analytics.putString("list", "无")
                }
                AnalyticsHelper.onEventBeauty()
                return
            }
            // The blur toggle flips its own state in changeBlurrySelectedState; open-blur
            // analytics are sent only when that leaves it selected.
            R.id.camera_blurry_toggle -> {
                changeBlurrySelectedState()
                if (containerBlurryBtn?.isSelected == true) {
                    AnalyticsHelper.onEventOpenBlur()
                    AnalyticsHelper.onMiStatTrackPageStart("blur_panel_of_movie_portrait")
                }
                return
            }
            // Toggles the landscape flash popup; when opening, it syncs the popup to the mode's
            // current flash value and marks a floating panel as open so back and taps close it.
            R.id.film_splash -> {
                if (filmFlashStateSelector?.isShown!!) {
                    filmFlashStateSelector?.hide()
                } else {
                    isFloatExist = true
                    filmFlashStateSelector?.let {
                        it.setCurrentFlashState(mode.flashModeProvider.get())
                        it.show()
                    }
                }
                return
            }
            R.id.film_camera_switch -> {
                switchCamera()
                return
            }
            // The close button on the film action bar flips film layout; changeFilmState ignores
            // the call while the mode is in flight.
            R.id.film_action_close -> {
                changeFilmState(!isFilmModeOpened)
                return
            }
            // GIF entry and exit set the flag before changeGifState and, unlike the cases above,
            // fall through to the base handler as well.
            R.id.record_gif -> {
                isGifModeOpen = true
                changeGifState(true)
                AnalyticsHelper.onEventMovieGifClick()
            }
            R.id.gif_action_close -> {
                isGifModeOpen = false
                changeGifState(false)
            }
            // The filter toggle shows the long-press recording hint before the base handler opens
            // the filter selector.
            R.id.filter_selector_toggle -> {
                mode.onShowLongPressRecordVideoHint()
                if (isFilmModeOpened) {
                    AnalyticsHelper.onMiStatTrackPageStart("filter_panel_of_movie_landscape");
                } else {
                    AnalyticsHelper.onMiStatTrackPageStart("filter_panel_of_movie_portrait");
                }
            }
        }
        super.onClick(v)
        // After the base handler has shown the filter selector, the hint is dismissed only outside
        // GIF layout and only when more than 2500 ms have passed since the mode's long-press time,
        // so a fresh long-press hint stays up.
        if (v != null && v.id == R.id.filter_selector_toggle) {
            if (filterSelector != null && filterSelector!!.visibility == View.VISIBLE
                    && !isGifModeOpen && System.currentTimeMillis() - mode.longPressIntervalTime > 2500) {
                hideHint()
            }
        }
    }


    /**
     * A visible movie filter selector uses the horizontal fling to step filters (minus one here,
     * plus one in the opposite fling); in GIF layout the fling is swallowed so the base handler
     * cannot switch modes.
     */
    override fun onFlingFromLeftToRight(downEvent: MotionEvent?, upEvent: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        Logger.d("MovieView", "onFlingFromLeftToRight")
        if (currentFilterSelector?.visibility == View.VISIBLE) {
            currentFilterSelector?.changeFilter(-1)
            return true
        }
        if (isGifModeOpen) {
            return true
        }
        return super.onFlingFromLeftToRight(downEvent, upEvent, velocityX, velocityY)
    }

    override fun onFlingFromRightToLeft(downEvent: MotionEvent?, upEvent: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        Logger.d("MovieView", "onFlingFromRightToLeft")
        if (currentFilterSelector?.visibility == View.VISIBLE) {
            currentFilterSelector?.changeFilter(1)
            return true
        }
        if (isGifModeOpen) {
            return true
        }
        return super.onFlingFromRightToLeft(downEvent, upEvent, velocityX, velocityY)
    }


    /**
     * Shows a distance hint in whichever layout is active and, unless dismiss is true, schedules
     * it to fade after 2000 ms. A call with dismiss true clears any pending fade and schedules
     * none.
     */
    fun updateDistanceHint(@StringRes resId: Int, dismiss: Boolean) {
        var distanceHint: View? = null
        if (isFilmModeOpened) {
            distanceHint = inflateFilmDistanceHint()
            if (distanceHint != null) {
                // The film hint text is always rewritten, while the portrait hint below is only
                // rewritten when its current text differs from the requested string.
                distanceHint.setText(distanceHint.context.getString(resId))
            }
        } else {
            distanceHint = inflateDistanceHint()
            if (distanceHint != null) {
                if (distanceHint.text != null && !distanceHint.text.equals(distanceHint.context.getString(resId))) {
                    distanceHint.text = resources.getString(resId)
                }
            }
        }
        // Removing first keeps repeated calls from stacking fades; each call restarts the 2000 ms
        // window.
        distanceHint?.removeCallbacks(mDistanceHintAutoDismissRunnable)
        if (!dismiss && distanceHint != null) {
            distanceHint.postDelayed(mDistanceHintAutoDismissRunnable, 2000)
        }
        // The fade-in runs only when the hint is not already visible, so repeated updates change
        // the text without restarting the animation.
        if (distanceHint != null && !distanceHint.isVisible) {
            distanceHint.animateAlphaIn()
        }
    }

    companion object {

        /**
         * Five parallel 25-entry tables indexed by the blur slider position: a display value, plus
         * preview and capture strengths for the back and front cameras.
         */
        private val BLUR_DISPLAY_VALUE = floatArrayOf(1F, 1.1F, 1.2F, 1.4F, 1.6F, 1.8F, 2F, 2.2F, 2.5F, 2.8F, 3.2F, 3.5F,
                4F, 4.5F, 5F, 5.6F, 6.3F, 7.1F, 8F, 9F, 10F, 11F, 13F, 14F, 16F)
        private val BLUR_BACK_PREVIEW_VALUE = intArrayOf(100, 96, 93, 90, 87, 84, 80, 77, 74, 70, 65, 60, 55, 40, 35,
                40, 37, 34, 30, 27, 24, 20, 10, 5, 0)
        private val BLUR_FRONT_PREVIEW_VALUE = intArrayOf(100, 90, 80, 60, 57, 54, 50, 47, 44, 40, 35, 30, 25, 20, 15,
                10, 9, 8, 7, 6, 5, 4, 2, 2, 0)
        private val BLUR_BACK_CAPTURE_VALUE = intArrayOf(100, 90, 80, 60, 57, 54, 50, 47, 44, 40, 35, 30, 25, 20, 15,
                10, 9, 8, 7, 6, 5, 4, 2, 2, 0)
        private val BLUR_FRONT_CAPTURE_VALUE = intArrayOf(100, 93, 86, 72, 70, 68, 65, 63, 61, 58, 55, 47, 39, 31, 24,
                16, 14, 13, 11, 9, 8, 6, 3, 3, 0)

        /**
         * Out-of-range indexes fall back to index 10. For example, index 3 gives 1.4, while 25 or
         * -1 both give 3.2.
         */
        fun getBlurDisplayValue(index: Int): Float {
            var Dindex = index
            if (Dindex >= BLUR_DISPLAY_VALUE.size || Dindex < 0) {
                Dindex = 10
            }
            return BLUR_DISPLAY_VALUE[Dindex]
        }

        /**
         * Bounds come from the back table, which has the same 25 entries as the front one. Index
         * 10, used for out-of-range input, gives 35 for front and 65 for back.
         */
        fun getBlurPreviewValue(isFront: Boolean, index: Int): Int {
            var index = index
            if (index >= BLUR_BACK_PREVIEW_VALUE.size || index < 0) {
                index = 10
            }
            return if (isFront) BLUR_FRONT_PREVIEW_VALUE[index] else BLUR_BACK_PREVIEW_VALUE[index]

        }

        /**
         * Same fallback rule as the preview lookup; index 10 gives 55 for front and 35 for back,
         * and index 24 gives 0 for both.
         */
        fun getBlurCaptureValue(isFront: Boolean, index: Int): Int {
            var index = index
            if (index >= BLUR_BACK_CAPTURE_VALUE.size || index < 0) {
                index = 10
            }
            return if (isFront) BLUR_FRONT_CAPTURE_VALUE[index] else BLUR_BACK_CAPTURE_VALUE[index]

        }
    }

    /**
     * Inflates without attaching (attachToRoot false), leaving attachment to the caller of
     * onCreateView.
     */
    override fun onCreateView(inflater: LayoutInflater, viewRoot: ViewGroup?): View? {
        return inflater.inflate(R.layout.fragment_photo_movie, viewRoot, false)
    }

    /**
     * Hides the base aspect-ratio button, because this screen sets the ratio itself from the film
     * and GIF layouts.
     */
    override fun onViewCreated(v: View) {
        super.onViewCreated(v)
        previewAspectRatioButton?.isVisible = false
        containerBlurryBtn = v.findViewById(R.id.camera_blurry_toggle)
        containerBlurryBtn?.isVisible = true
        containerBlurryBtn?.setOnClickListener(this)
        // The blur toggle label shows the display value of the stored slider index, formatted with
        // the same string the blur panel uses.
        if (containerBlurryBtn != null) {
            val formatterStr = resources.getString(R.string.photo_beauty_vignette_percent)
            val text = String.format(formatterStr, getBlurDisplayValue(MoviePreferences.blurryNumber.get()))
            containerBlurryBtn!!.text = text; }
        containerFilterBtn = v.findViewById(R.id.filter_selector_toggle)
        containerFilterBtn?.scrollText = true
        filmActionRoot = v.findViewById(R.id.film_action_root)
        filmSplash = v.findViewById(R.id.film_splash)
        filmCameraSwitch = v.findViewById(R.id.film_camera_switch)
        filmActionClose = v.findViewById(R.id.film_action_close)
        filmSplash?.setOnClickListener(this)
        filmCameraSwitch?.setOnClickListener(this)
        filmActionClose?.setOnClickListener(this)
        // Syncs the delay and flash indicators with the mode's stored values before the user
        // interacts.
        onDelayCaptureUpdate(mode.delayCaptureTime.get())
        updateFlashUi(mode.flashModeProvider.get())
        // Replaces the built-in 50 with the profile's skin default so the beauty slider's label
        // split and default marker match the profile.
        currentBeautyDefault = BeautyProfileManager.getDefaultValueByModeId(PhotoBeautyFaceModel.SKIN.modelId)
        AnalyticsHelper.setBlurParamsAnalytics(AnalyticsUtils.floatToDouble(getBlurDisplayValue(MoviePreferences.blurryNumber.get())) )
        AnalyticsHelper.setBeautyParamsAnalytics()
        recordGif = v.findViewById(R.id.record_gif)
        recordGif?.setOnClickListener(this)
        gifActionClose = v.findViewById(R.id.gif_action_close)
        gifActionClose?.setOnClickListener(this)
        AnalyticsHelper.setEyesAnalytics(0, CatchLightEnum.CATCH_LIGHT_CHILD_NONE)
    }

    /**
     * Clears the blur analytics value that onViewCreated set, so it does not carry over into later
     * reports.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        AnalyticsHelper.setBlurParamsAnalytics(0.0)
    }

    override fun onPause() {
        super.onPause()
        if (isFilmModeOpened) {
            AnalyticsHelper.onMiStatTrackPageEnd("movie_movie_page")
        } else {
            AnalyticsHelper.onMiStatTrackPageEnd("movie_page")
        }
        // Pausing while gifRecordStatus is 1 forces the GIF stop through awaitDecodeGif, skipping
        // the minimum-duration check.
        if (photoView?.shutterButton?.gifRecordStatus == 1) {
            awaitDecodeGif(true)
        }

    }

    /**
     * onBackPressed runs first to unwind GIF, film or countdown state while the views still exist;
     * the lazily inflated references are then dropped.
     */
    override fun onDetach() {
        onBackPressed()
        filmFlashStateSelector = null
        movieSeekBarContainer = null
        seekBarBlurryContainer = null
        movieDistanceHint = null
        movieFilmDistanceHint = null
        super.onDetach()

    }

    /**
     * On each camera open the film flash icon is refreshed, and in GIF layout the flash controls
     * follow the facing.
     */
    override fun onCameraOpened(cameraId: String) {
        super.onCameraOpened(cameraId)
        if (isFilmModeOpened) {
            setFilmActionFlashIcon(mode.flashModeProvider.get())
        }
        // For the front camera in GIF layout, the flash UI shows OFF and its layout is hidden.
        if (isGifModeOpen && mode.cameraFacing.get() == CameraFacing.FRONT) {
            updateFlashUi(FlashMode.OFF)
            cameraSettingContainer?.setFlashModeLayoutVisibility(View.GONE)
        } else if (isGifModeOpen && mode.cameraFacing.get() == CameraFacing.BACK) {
            cameraSettingContainer?.setFlashModeLayoutVisibility(View.VISIBLE)
            if (mode.flashModeProvider.get() == FlashMode.AUTO) {
                updateFlashUi(FlashMode.OFF)
                cameraSettingContainer?.setFlashMode(1)
            }
        }
    }

    /**
     * Resets flash per facing before the base reset: AUTO for front, OFF for back, unchanged for
     * any other facing. The movie preferences and algorithm parameters are then restored.
     */
    override fun onRecoverDefaultSetting() {
        when (mode.cameraFacing.get()) {
            CameraFacing.FRONT -> mode.flashModeProvider.set(FlashMode.AUTO)
            CameraFacing.BACK -> mode.flashModeProvider.set(FlashMode.OFF)
            else -> {}
        }
        super.onRecoverDefaultSetting()
        MoviePreferences.resetSettingPreferences()
        mode.restoreAlgoParams()
    }

    /**
     * Returns true when the back press was consumed here. The hint views are hidden on every call,
     * before any of the checks.
     */
    override fun onBackPressed(): Boolean {
        cameraHintContainer?.isGone = true
        normalStateHintView?.isGone = true
        bottomStateHintView?.isGone = true
        // While gifRecordStatus is 1, back forces the GIF stop; while it is 3, back is simply
        // swallowed.
        if (photoView?.shutterButton?.gifRecordStatus == 1) {
            awaitDecodeGif(true)
            return true
        }
        if (photoView?.shutterButton?.gifRecordStatus == 3) {
            return true
        }
        // A running delayed-capture countdown is cancelled and consumes the back press.
        if (photoView?.shutterButton?.startDelayCounting == true) {
            countDownView?.cancelCountDown()
            return true
        }
        // With no floating panel and no film layout, back leaves GIF layout unless the mode is in
        // flight or the preview shade action is 1, and it is consumed either way. Outside GIF it
        // returns false so the caller handles back.
        if (!isFloatExist && !isFilmModeOpened) {
            if (isGifModeOpen) {
                if (!mode.isInFlight && cameraActivity.previewShade.getAction() != 1) {
                    isGifModeOpen = false
                    if (mode.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                        changeGifState(false)
                    }
                }
                return true
            }
            return isFloatExist || isFilmModeOpened
        }
        // Back leaves film layout only when no floating panel is open; with a panel open, that
        // press only closes the panel. The DESTROYED check skips the layout change during teardown
        // from onDetach.
        if (!isFloatExist && isFilmModeOpened) {
            if (mode.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                changeFilmState(false)
            }
        }
        AnalyticsHelper.setCloseParamsAnalytics("back")
        recoverDefaultUiState()
        rootView.isVisible = true
        hideIconSelect(null)
        return true
    }

    /**
     * Builds the movie filter selector off the main thread the first time it is needed;
     * AsyncLayoutInflater delivers onInflateFinished on the UI thread, so the view setup below
     * runs there.
     */
    override fun asyncLayoutInflaterView() {
        if (filterSelector == null) {
            val inflater = AsyncLayoutInflater(context)
            // Setting filterSelector inside the callback means it stays null until inflation
            // finishes, and a second call made before then starts another inflation.
            inflater.inflate(R.layout.stub_movie_filter_selector, rootView as ViewGroup, object : AsyncLayoutInflater.OnInflateFinishedListener {
                override fun onInflateFinished(inflateView: View, resid: Int, group: ViewGroup?) {
                    group?.addView(inflateView)
                    inflateView.isGone = true
                    filterSelector = inflateView as MovieFilterSelector
                    currentFilterSelector = filterSelector as MovieFilterSelector
                    currentFilterSelector!!.filterEventCallback = this@MovieView
                    currentFilterSelector!!.shadowEventCallback = ShadowEventListener()
                    // Copies the inflated layout params into RelativeLayout params aligned to the
                    // parent bottom.
                    currentFilterSelector!!.layoutParams = RelativeLayout.LayoutParams(filterSelector!!.layoutParams).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }
                    val filter = MaterialDataManager.getLocalFilterData(CameraApplication.getContext(), MaterialDataManager.Model.MOVIE)
                    val shadow = MaterialDataManager.getLocalFilterData(CameraApplication.getContext(), MaterialDataManager.Model.SHADOW)
                    // Movie filter materials go under "LJ" and shadow materials under "GY"; both
                    // are loaded only when either map is still empty.
                    if (filterDataUtil.filterDataMap.size == 0 || filterDataUtil.filterOriginalDataMap.size == 0) {
                        filterDataUtil.addFilterData(CameraApplication.getContext(), "LJ", filter?.toMutableList())
                        filterDataUtil.addFilterData(CameraApplication.getContext(), "GY", shadow?.toMutableList())
                    }
                    // Opens on the "GY" group when the current filter's algorithm id is above the
                    // shadow model's base id, otherwise on "LJ", and restores the last chosen
                    // position.
                    currentFilterSelector?.init(filterDataUtil.filterDataMap, filterDataUtil.filterOriginalDataMap, 0, if ((currentFilterMode?.algorithmId ?: 0) > MaterialDataManager.Model.SHADOW.algorithmBaseId) "GY" else "LJ", currentFilterPosition)
                    currentFilterSelector?.setSeekBarMarginBottom(mode.aspectRatio.get())
                }

            })

        }
    }

    /**
     * Passes the ratio to the mode right after the base handling; changeFilmState and
     * changeGifState call this before they read mode.aspectRatio back to set the face overlay
     * area.
     */
    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        super.onAspectRatioSelected(aspectRatio)
        mode.setAspectRatio(aspectRatio)
    }

    /**
     * Base camera switching runs first, then the mode switches; the film action bar's switch
     * button reaches this too.
     */
    override fun switchCamera() {
        super.switchCamera()
        mode.switchCamera();
    }

    /**
     * Called by the film flash popup. It closes panels, stores the chosen mode, then updates both
     * the film icon and the settings panel flash UI.
     */
    override fun filmFlashStateCheck(flashMode: FlashMode) {
        recoverDefaultUiState()
        mode.flashModeProvider.set(flashMode)
        setFilmActionFlashIcon(flashMode)
        initSettingSelectorFlashUi(flashMode, false)
    }

    /**
     * Returning true rejects any non-OFF choice while the flash temperature preference is set,
     * after running the temperature handling that forces OFF.
     */
    override fun onCheckedChangedInspect(flashMode: FlashMode): Boolean {
        if (flashMode != FlashMode.OFF) {
            if (CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
                onTemperatureChange()
                return true
            }
        }
        return false
    }

    /**
     * When the base handler returns true, it has handled the change and nothing is stored here;
     * otherwise the mode keeps the value and the film icon follows it.
     */
    override fun setFlashMode(flashMode: FlashMode): Boolean {
        if (super.setFlashMode(flashMode)) {
            return true
        }
        mode.flashModeProvider.set(flashMode)
        if (isFilmModeOpened) {
            setFilmActionFlashIcon(flashMode)
        }
        return false
    }

    /**
     * Flash is restricted when a shade effect is active or GIF layout is open; closeFlash then
     * decides by camera id.
     */
    override fun initSettingUi() {
        super.initSettingUi()
        if (!mode.isShadeEffect() && !isGifModeOpen) {
            closeFlash(false)
        } else {
            closeFlash(true)
        }
    }

    /**
     * Mirrors the chosen delay into the mode so readyTakePictureClick and the film exit path read
     * it back.
     */
    override fun setDelayCaptureMode(delayCaptureTime: DelayCapture) {
        super.setDelayCaptureMode(delayCaptureTime)
        mode.delayCaptureTime.set(delayCaptureTime)
    }

    /**
     * For any non-OFF mode while the temperature preference is set, the icon is left alone and
     * temperature handling forces OFF instead. Modes other than ON, OFF and AUTO leave the icon
     * unchanged.
     */
    private fun setFilmActionFlashIcon(mode: FlashMode) {
        if (mode != FlashMode.OFF && CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
            onTemperatureChange()
            return
        }
        when (mode) {
            FlashMode.ON -> filmSplash?.setImageDrawable(resources.getDrawable(R.drawable.ic_common_flash_on, null))
            FlashMode.OFF -> filmSplash?.setImageDrawable(resources.getDrawable(R.drawable.ic_common_flash_off, null))
            FlashMode.AUTO -> filmSplash?.setImageDrawable(resources.getDrawable(R.drawable.ic_common_flash_auto, null))
            else -> {}
        }
    }


    /**
     * In GIF layout the settings screen receives an extra list holding the location and watermark
     * setting titles; otherwise it opens with facing and mode name only.
     */
    override fun openMoreSetting() {
        if (isGifModeOpen) {
            SettingActivity.start(cameraActivity, MoviePreferences.cameraFacing.get(), "MovieMode", arrayListOf(resources.getString(R.string.common_more_setting_location), resources.getString(R.string.common_more_setting_water_mark)))
        } else {
            SettingActivity.start(cameraActivity, MoviePreferences.cameraFacing.get(), "MovieMode")
        }
    }

    /**
     * Opens the beauty or blur slider for the given toggle. Every other floating control (aspect
     * ratio, filter, mode selector, film button) is hidden first and isFloatExist is set so back
     * and taps close it.
     */
    private fun onShowIconSelect(v: TextView) {
        isFloatExist = true
        if (!isFilmModeOpened) {
            photoView?.shutterButton?.shutterButtonScale(false)
        }
        bottomRoot?.let {
            it.animateAlphaIn()
        }
        previewAspectRatioSelector?.hide()
        filterSelector?.hide()
        filterSelector?.onHide()
        photoView?.photoModeSelector?.isGone = true
        photoView?.openFilmButton?.isGone = true
        v.setTextColor(resources.getColor(R.color.color_icon_selected, null))
        // Each inflate call returns the cached container after the first, so calling it again in
        // the same block reuses that view.
        if (v.id == R.id.beauty_selector_toggle) {
            if (inflateMovieSeekBarContainer()?.isVisible != true) {
                inflateMovieSeekBarContainer()?.let {
                    it.groupAnimateIn()
                }
                inflateMovieSeekBarContainer()?.onShow()
            }
        } else if (v.id == R.id.camera_blurry_toggle) {
            // The distance hint is lifted above the blur panel, by 280 px in GIF layout and 300 px
            // otherwise; hideIconSelect and the panel's auto-hide reset it to 0.
            if (inflateSeekBarBlurryContainer()?.isVisible != true) {
                inflateSeekBarBlurryContainer()?.onShow()
                if (isGifModeOpen) {
                    inflateDistanceHint()?.translationY = -280F
                    inflateSeekBarBlurryContainer()?.let {
                        it.groupAnimateIn(-100F, 0, 0F, 0, 100F)
                    }
                } else {
                    inflateDistanceHint()?.translationY = -300F
                    inflateSeekBarBlurryContainer()?.let {
                        it.groupAnimateIn(-100F, 0, 0F, 0, -53F)
                    }
                }
            }
        }
    }

    /**
     * Closes the beauty and blur panels depending on which toggle was clicked. needAnimOut hides
     * the beauty panel and needAnimIn hides the blur panel; every branch that changes anything
     * sets both.
     */
    private fun hideIconSelect(v: View?) {
        var needAnimIn = false
        var needAnimOut = false
        // With the beauty toggle clicked, a selected blur toggle is deselected; a selected beauty
        // toggle is only recolored, because onClick flips its selection afterwards.
        if (v != null && v.id == R.id.beauty_selector_toggle) {
            if (containerBlurryBtn!!.isSelected) {
                containerBlurryBtn!!.isSelected = false
                containerBlurryBtn!!.setTextColor(resources.getColor(R.color.white, null))
                needAnimOut = true
                needAnimIn = true
            } else if (beautySelectorToggle!!.isSelected) {
                needAnimIn = true
                needAnimOut = true
                beautySelectorToggle!!.setTextColor(resources.getColor(R.color.white, null))
            }
        } else if (v != null && v.id == R.id.camera_blurry_toggle) {
            if (containerBlurryBtn!!.isSelected) {
                needAnimIn = true
                needAnimOut = true
                containerBlurryBtn!!.setTextColor(resources.getColor(R.color.white, null))
            } else if (beautySelectorToggle!!.isSelected) {
                beautySelectorToggle!!.isSelected = false
                beautySelectorToggle!!.setTextColor(resources.getColor(R.color.white, null))
                needAnimOut = true
                needAnimIn = true
            }
        } else {
            // With no view, or any other view, both toggles are deselected and recolored.
            beautySelectorToggle!!.isSelected = false
            containerBlurryBtn!!.isSelected = false
            beautySelectorToggle!!.setTextColor(resources.getColor(R.color.white, null))
            containerBlurryBtn!!.setTextColor(resources.getColor(R.color.white, null))
            needAnimOut = true
            needAnimIn = true
        }

        // These calls inflate the containers if they do not exist yet, so closing can create views
        // that were never shown.
        if (needAnimOut) {
            inflateMovieSeekBarContainer()?.let {
                it.groupAnimateOut()
            }
            inflateMovieSeekBarContainer()?.onHide()
        }

        if (needAnimIn) {
            inflateSeekBarBlurryContainer()?.let {
                it.groupAnimateOut()
            }
            inflateSeekBarBlurryContainer()?.onHide()
            inflateDistanceHint()?.translationY = 0F
        }
    }

    /**
     * Replaces the base reset without calling it and always returns false, because isFloatExist is
     * cleared before the return.
     */
    @SuppressLint("MissingSuperCall")
    override fun recoverDefaultUiState(v: View?): Boolean {
        // Panel-close analytics are sent before hideIconSelect clears the toggles' selected state,
        // which these checks read.
        if (inflateMovieSeekBarContainer()?.isVisible == true && beautySelectorToggle?.isSelected == true) {
            AnalyticsHelper.onEventCloseBeauty()
            if (isFilmModeOpened) {
                AnalyticsHelper.onMiStatTrackPageEnd("beauty_profile_panel_of_movie_landscape");
            } else {
                AnalyticsHelper.onMiStatTrackPageEnd("beauty_profile_panel_of_movie_portrait");
            }
        }

        if (inflateSeekBarBlurryContainer()?.isVisible == true && containerBlurryBtn?.isSelected == true) {
            AnalyticsHelper.onEventCloseBlur()
            AnalyticsHelper.onMiStatTrackPageEnd("blur_panel_of_movie_portrait")
        }
        Logger.d("MovieView", "recoverDefaultState:" + v?.id)
        // In portrait and outside GIF layout, the mode view is restored unless the click came from
        // the filter, blur or beauty toggle, whose handlers manage it.
        if (!isFilmModeOpened && !isGifModeOpen) {
            if (v == null || v.id != R.id.filter_selector_toggle) {
                if (v == null || v.id != R.id.camera_blurry_toggle) {
                    if (v == null || v.id != R.id.beauty_selector_toggle) {
                        photoView?.showCurrentModeView()
                    }
                }
            }
        }
        hideIconSelect(v)
        // The settings container is left open when the settings button itself was the click.
        if (isFloatExist) {
            if (filterSelector?.isVisible == true) {
                AnalyticsHelper.onEventCloseFilter()
                if (isFilmModeOpened) {
                    AnalyticsHelper.onMiStatTrackPageEnd("filter_panel_of_movie_landscape");
                } else {
                    AnalyticsHelper.onMiStatTrackPageEnd("filter_panel_of_movie_portrait");
                }
            }
            if (v == null || v.id != R.id.camera_setting) cameraSettingContainer?.hide()
        }
        isFloatExist = false
        filmFlashStateSelector?.hide()
        cameraHintContainer?.isGone = true
        normalStateHintView?.isGone = true
        bottomStateHintView?.isGone = true
        photoView?.shutterButton?.shutterButtonScale(false)
        // The bottom bar fades back in only when gifRecordStatus is 2.
        if (photoView?.shutterButton?.gifRecordStatus == 2) {
            bottomRoot?.let {
                it.animateAlphaIn()
            }
        }
        previewAspectRatioSelector?.hide()
        filterSelector?.let {
            it.hide()
            it.onHide()
        }
        // Toggles animate back from the 350 ms shifts, such as those changeFilmState applies.
        thumbnailView?.animateRecover(350)
        blurryToggle?.animateRecover(350)
        filterSelectorToggle?.animateRecover(350)
        beautySelectorToggle?.animateRecover(350)
        return isFloatExist
    }

    /**
     * Switches between portrait and landscape film layout; it does nothing while the mode is in
     * flight or when the state already matches.
     */
    fun changeFilmState(isFilmOpen: Boolean) {
        if (mode.isInFlight) {
            return
        }
        if (isFilmModeOpened == isFilmOpen) {
            return
        }
        // The flag is set before the reset so recoverDefaultUiState skips restoring the portrait
        // mode view when film layout is opening.
        isFilmModeOpened = isFilmOpen
        recoverDefaultUiState()
        val side = resources.getDimensionPixelSize(R.dimen.photo_movie_film_trans_side).toFloat()
        val filter = resources.getDimensionPixelSize(R.dimen.photo_movie_film_trans_filter).toFloat()
        if (isFilmModeOpened) {
            AnalyticsHelper.onMiStatTrackPageEnd("movie_page");
            AnalyticsHelper.onMiStatTrackPageStart("movie_movie_page");
            // Film layout forces 16:9 and turns the flash popup, hint, countdown, action bar,
            // bottom bar and focus view to 270 degrees, with container orientation following
            // turned off so they stay landscape.
            onAspectRatioSelected(AspectRatio.RATIO_16_9)
            cameraActivity.faceView?.previewArea?.set(AspectRatioInfo.PREVIEW_AREA_16_9)
            inflateFilmFlashStateSelector()
            filmFlashStateSelector?.onDeviceOrientationChanged(270, false)
            inflateCameraHintContainer()?.onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
            inflateCountDownView()?.onDeviceOrientationChanged(mode.curOrientation, false)
            filmActionRoot?.onDeviceOrientationChanged(270, false)
            bottomRoot?.onDeviceOrientationChanged(270, true)
            photoView?.photoViewContainer?.enableOrientation = false
            cameraActivity.focusView.onDeviceOrientationChanged(270, false)

            topRoot?.isGone = true
            filmActionRoot?.isVisible = true
            filmCameraSwitch?.let {
                it.animateAlphaIn(duration = 300)
            }
            filmActionClose?.let {
                it.animateAlphaIn(duration = 300)
            }
            setFilmActionFlashIcon(mode.flashModeProvider.get())
            // The preview shade is driven to cover the sides by a fixed dimension, and above and
            // below the 16:9 preview area, then animated to that target.
            cameraActivity.previewShade.setTargetValue(resources.getDimension(R.dimen.photo_movie_film_shade_side),
                    resources.getDimension(R.dimen.photo_movie_film_shade_side),
                    AspectRatioInfo.PREVIEW_AREA_16_9.top.toFloat(),
                    cameraActivity.previewHeight.toFloat() - AspectRatioInfo.PREVIEW_AREA_16_9.bottom)
            cameraActivity.previewShade.runToTargetPosition()
            // Side toggles slide by dimension values over 300 ms and lose their text so they fit
            // the landscape bar.
            thumbnailView!!.animate().translationX(side).setDuration(300)
            filterSelectorToggle!!.animate().translationX(-filter).setDuration(300)
            beautySelectorToggle!!.animate().translationX(-side).setDuration(300)

            photoView?.hideAllView()
            containerBlurryBtn?.setVisibility(View.INVISIBLE)
            filterSelectorToggle?.text = " "
            beautySelectorToggle?.text = " "
            bottomRoot?.setBackgroundColor(resources.getColor(R.color.transparent, null))
            bottomStateHintView?.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.ic_common_movie_prompt, null), null, null);
            // The film hint names the current filter, falling back to the original-film string
            // when no filter name is available.
            val filterName = if (currentFilterMode?.getName(context) == null) { resources.getString(R.string.movie_film_original)} else { currentFilterMode?.getName(context) }
            showHint(filterName, resources.getString(R.string.movie_film_prompt))
            movieDistanceHint?.isGone = true
            Analytics.putString("shoot_mode", "电影画幅")
            Analytics.putString("movie_size", "开")
            Analytics.putString("origin_mode", "电影画幅")
        } else {
            AnalyticsHelper.onMiStatTrackPageEnd("movie_movie_page");
            AnalyticsHelper.onMiStatTrackPageStart("movie_page");
            // Leaving film layout restores 4:3, reapplies the container's current device
            // orientation to the view tree and focus view, and refreshes the delay and flash UI.
            onAspectRatioSelected(AspectRatio.RATIO_4_3)
            val previewArea = mode.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get()).previewArea
            cameraActivity.faceView?.previewArea?.set(previewArea)
            photoView?.photoViewContainer?.enableOrientation = true
            photoView?.photoViewContainer?.onDeviceOrientationChanged(photoView?.photoViewContainer!!.currentDeviceOrientation)
            cameraActivity.focusView.onDeviceOrientationChanged(photoView?.photoViewContainer!!.currentDeviceOrientation, false)
            onDelayCaptureUpdate(mode.delayCaptureTime.get())
            updateFlashUi(mode.flashModeProvider.get())
            topRoot?.let {
                it.animateAlphaIn(duration = 300)
            }

            filmActionRoot?.isGone = true
            thumbnailView!!.animate().translationX(0F).setDuration(300)
            filterSelectorToggle!!.animate().translationX(0F).setDuration(300)
            beautySelectorToggle!!.animate().translationX(0F).setDuration(300)
            photoView?.showCurrentModeView()
            containerBlurryBtn!!.isVisible = true
            filterSelectorToggle?.text = resources.getString(R.string.photo_movie_filter)
            beautySelectorToggle?.text = resources.getString(R.string.photo_beauty)
            filmFlashStateSelector?.hide()
            movieFilmDistanceHint?.isGone = true
            Analytics.putString("shoot_mode", "电影")
            Analytics.putString("movie_size", "关")
            Analytics.putString("origin_mode", "电影")
        }
        // The mode is told of the layout change last, after the UI and aspect ratio have changed.
        mode.setFilmMode(isFilmModeOpened)

    }

    /**
     * Records the selected filter and position, shows its name as a hint and sends it to the mode.
     * A negative position keeps the position but clears currentFilterMode.
     */
    override fun onFilterModeSelect(itemPosition: Int, filterMode: CameraFilterSelector.FilterMode?) {
        Logger.d("MovieView", "onFilterModeSelect filterMode:${filterMode?.nameCn} itemPosition:$itemPosition")
        currentFilterMode = filterMode
        currentFilterPosition = itemPosition
        showHint(filterMode?.getName(context))
        currentFilterMode = if (itemPosition < 0) {
            null
        } else {
            filterMode
        }
        mode.setFilterMode(filterMode)
    }

    /**
     * Passes filter strength changes straight to the mode with the filter they belong to.
     */
    override fun onFilterModeSeekBarChanged(seekBar: SeekBar?, seekBarValue: Int, fromUser: Boolean, filterMode: CameraFilterSelector.FilterMode?) {
        mode.onFilterLevelChanged(seekBarValue, filterMode)
    }


    /**
     * Applies beauty slider moves only while the beauty toggle is selected, so moves made while
     * the blur panel owns the bar are ignored.
     */
    inner class MovieSeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (beautySelectorToggle!!.isSelected) {
                seekBarValue?.text = let {
                    // Values above the beauty default use one label format and values at or below
                    // it use the other. With a default of 50, 60 uses the first and 50 uses the
                    // second.
                    if (progress > currentBeautyDefault) {
                        val formatterStr = resources.getString(R.string.photo_beauty_butter_skin_percent)
                        String.format(formatterStr, progress)
                    } else {
                        val formatterStr = resources.getString(R.string.photo_beauty_texture_skin_percent)
                        String.format(formatterStr, progress)
                    }
                }
                // Each move writes the guest skin value in memory and updates the mode; the write
                // to storage waits for onStopTrackingTouch.
                BeautyProfileManager.getGuestCurrentParamsFromLocal()?.setValueById(PhotoBeautyFaceModel.SKIN.modelId, progress)
                mode.onBeautyLevelChanged(progress)
                Analytics.putInt("buff",progress)
                Analytics.putInt("video_now_buff",progress)
            }
        }

        override fun onStartTrackingTouch(bar: SeekBar?) {
            seekBarValue?.visibility = View.VISIBLE
        }

        /**
         * The value label is only visible while dragging. Releasing hides it and saves the guest
         * beauty parameters on the mode thread.
         */
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            Logger.d("MovieView", "movieView onStopTrackingTouch:${seekBar.progress}")
            seekBarValue?.visibility = View.INVISIBLE
            if (beautySelectorToggle!!.isSelected) {
                ThreadManager.runOnModeThread(SaveGuestBeautyParams)
            }
        }

    }


    /**
     * Face results may arrive off the main thread, so they are posted there and dropped while the
     * face view is hidden, for example during recording.
     */
    fun onFaceDetection(faceList: List<FaceData>?) {
        ThreadManager.runOnMainThread {
            if (cameraActivity.faceView?.isVisible == true) {
                cameraActivity.faceView?.setFaces(faceList)
            }
        }
    }

    /**
     * Posts the dismiss runnable to run at once, replacing any pending 2000 ms fade, for whichever
     * hint belongs to the current layout.
     */
    fun hideHint() {
        ThreadManager.runOnMainThread {
            val distanceHint = if (isFilmModeOpened) inflateFilmDistanceHint() else inflateDistanceHint()
            distanceHint?.removeCallbacks(mDistanceHintAutoDismissRunnable)
            distanceHint?.post(mDistanceHintAutoDismissRunnable)
        }
    }

    /**
     * Runs on the main thread. With status true and a camera id of 61 outside GIF, or 1 in GIF,
     * flash is forced OFF, its layout hidden and the film flash button dimmed to half alpha and
     * disabled.
     */
    fun closeFlash(status: Boolean) {
        ThreadManager.runOnMainThread {
            if (status && ((!isGifModeOpen && mode.curCameraId == "61".toInt()) || (isGifModeOpen && mode.curCameraId == "1".toInt()))) {
                setFlashMode(FlashMode.OFF)
                cameraSettingContainer?.setFlashMode(1)
                cameraSettingContainer?.setFlashModeLayoutVisibility(View.GONE)
                filmSplash?.isEnabled = false
                filmSplash?.alpha = 0.5f
            } else {
                // Otherwise the flash controls are shown and enabled; only the AUTO option is
                // hidden, when GIF layout is open and the camera id is 61.
                cameraSettingContainer?.setFlashModeLayoutVisibility(View.VISIBLE)
                cameraSettingContainer?.setFlashModeAutoVisibility(View.VISIBLE)
                filmSplash?.isEnabled = true
                filmSplash?.alpha = 1f
                if (isGifModeOpen && mode.curCameraId == "61".toInt()) {
                    cameraSettingContainer?.setFlashModeAutoVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Acts only when the battery-state-change preference is set. A low flash battery shows a hint,
     * forces OFF and disables ON and AUTO in both flash selectors; otherwise the hint fades and
     * they are enabled again.
     */
    override fun onBatteryChange() {
        if (!CameraPerformancePreferences.isLowerBatteryStateChange.get()) {
            return
        }
        if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_battery_low_flash)
            inflateScreenTopHint()?.let {
                it.animateInAndOut()
            }
            setFlashMode(FlashMode.OFF)
            cameraSettingContainer?.flashModeOn?.isEnabled = false
            cameraSettingContainer?.flashModeAuto?.isEnabled = false
            filmFlashStateSelector?.flashAuto?.isEnabled = false
            filmFlashStateSelector?.flashOn?.isEnabled = false
            cameraSettingContainer?.setFlashMode(1)
        } else {
            screenTopHint?.let {
                it.animateAlphaOut()
            }
            cameraSettingContainer?.flashModeOn?.isEnabled = true
            cameraSettingContainer?.flashModeAuto?.isEnabled = true
            filmFlashStateSelector?.flashAuto?.isEnabled = true
            filmFlashStateSelector?.flashOn?.isEnabled = true
        }
    }


    /**
     * While the flash temperature is high, flash is forced OFF and the settings container is
     * hidden. The warning is shown only when the battery is not low and forceClose is false, so
     * the two hints do not overlap.
     */
    override fun onTemperatureChange(forceClose: Boolean) {
        if (CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
            if (!CameraPerformancePreferences.isFlashBatteryLow.get() && !forceClose) {
                inflateScreenTopHint()?.text = context.getText(R.string.common_template_hight)
                inflateScreenTopHint()?.let {
                    it.animateInAndOut()
                }
            }
            setFlashMode(FlashMode.OFF)
            cameraSettingContainer?.visibility = View.GONE
            filmFlashStateSelector?.let { it.animateAlphaOut() }
            cameraSettingContainer?.setFlashMode(1)
        } else {
            // On recovery, the top hint fades only when it shows the temperature text, which
            // leaves a battery warning in place.
            if (screenTopHint?.text == context.getText(R.string.common_template_hight)) {
                screenTopHint?.let {
                    it.animateAlphaOut()
                }
            }
            cameraSettingContainer?.flashModeOn?.isEnabled = true
            cameraSettingContainer?.flashModeAuto?.isEnabled = true
            filmFlashStateSelector?.flashAuto?.isEnabled = true
            filmFlashStateSelector?.flashOn?.isEnabled = true
        }
    }

    /**
     * Types 24 and 25 both record the same shoot_way value. Panels are closed before the capture
     * decision.
     */
    override fun readyTakePictureClick(type: Int) {
        when (type) {
            24 -> Analytics.putString("shoot_way", "音量")
            25 -> Analytics.putString("shoot_way", "音量")
        }
        Logger.d("MovieView", "readyTakePictureClick $type")
        recoverDefaultUiState()
        // A shutter button in mode 2 ignores capture requests here.
        if (photoView?.shutterButton?.mode == 2) {
            return
        }
        val takeTime = mode.delayCaptureTime.get()
        AnalyticsHelper.setDelayCaptureParamsAnalytics(takeTime)
        // Pressing during a countdown cancels it. With no delay, capture happens at once; with a
        // delay, a countdown runs only when gifRecordStatus is 2, and otherwise capture happens at
        // once.
        if (countDownView?.isCountingDown == true) {
            countDownView?.cancelCountDown()
        } else if (takeTime == DelayCapture.DELAY_0) {
            doCapturePicture()
        } else {
            if (photoView?.shutterButton?.gifRecordStatus == 2) {
                inflateCountDownView()?.startCountDown(takeTime.value)
            } else {
                doCapturePicture()
            }
        }
    }

    /**
     * In film layout the action bar is hidden while counting down; onCountDownCancel and
     * onCountDownFinished show it again.
     */
    override fun startCountDown(update: Int) {
        super.startCountDown(update)
        if (isFilmModeOpened) {
            filmActionRoot?.isGone = true
        }
    }

    /**
     * Portrait without GIF uses the base cancel. Film and GIF layouts stop the shutter's delay
     * state and restore their own bars instead.
     */
    override fun onCountDownCancel() {
        if (!isFilmModeOpened && !isGifModeOpen) {
            super.onCountDownCancel()
        } else if (isFilmModeOpened) {
            bottomRoot?.let {
                it.animateAlphaIn()
            }
            filmActionRoot?.isVisible = true
            photoView?.shutterButton?.stopDelayCapture()
        } else if (isGifModeOpen) {
            photoView?.shutterButton?.stopDelayCapture()
            topRoot?.isVisible = true
            bottomRoot?.let {
                it.animateAlphaIn()
            }
        }
    }

    /**
     * Film and GIF layouts restore their bars and then call doCapturePicture, which in GIF layout
     * starts GIF recording instead of a photo.
     */
    override fun onCountDownFinished() {
        if (!isFilmModeOpened && !isGifModeOpen) {
            super.onCountDownFinished()
        } else if (isFilmModeOpened) {
            bottomRoot?.let {
                it.animateAlphaIn()
            }
            filmActionRoot?.isVisible = true
            photoView?.shutterButton?.stopDelayCapture()
            doCapturePicture()
        } else if (isGifModeOpen) {
            photoView?.shutterButton?.stopDelayCapture()
            doCapturePicture()
        }
    }

    override fun onConvergedImageCaptureScreenFlashShow(needAlgo: Boolean) {
        cameraActivity.captureImageSplashScreen.show(needAlgo)
    }

    override fun onConvergedImageCaptureScreenFlashBrighten() {
        // Passes the face ratio for the brightening step, using 0 when the face view is missing.
        cameraActivity.captureImageSplashScreen.brighten(cameraActivity, cameraActivity.faceView?.realFaceRatio ?: 0f)
    }

    override fun onConvergedImageCaptureScreenFlashHide() {
        cameraActivity.captureImageSplashScreen.hide(cameraActivity)
    }


    /**
     * Long-press scroll direction decides start or stop; ignored in GIF layout and while the mode
     * is in flight.
     */
    fun shutterButtonLongPress(isScrollDown: Boolean){
        if (!isGifModeOpen && !mode.isInFlight) {
            if (isScrollDown) {
                startRecord()
            } else {
                stopRecord(false, false)
            }
        }
    }

    /**
     * Runs only when the shutter is not recording and storage space passes onStorageSpaceError.
     */
    private fun startRecord() {
        if (photoView?.shutterButton?.isRecording == false) {
            if (onStorageSpaceError(MediaManager.getAvailableSpace())) {
                return
            }
            // ON is switched to TORCH for continuous light during recording; stopRecord switches
            // it back.
            if (mode.flashModeProvider.get() == FlashMode.ON) {
                mode.flashModeProvider.set(FlashMode.TORCH)
            }
            recoverDefaultUiState()
            Logger.d("MovieView", "start Continuous Record")
            hideHint()
            // With the torch on, the actual start waits 350 ms; otherwise it is posted at once.
            // stopRecord removes the post if it has not run yet.
            val delay = if (mode.flashModeProvider.get() == FlashMode.TORCH) 350L else 0L
            ThreadManager.mainHandler.postDelayed(delayRecord, delay)
            if (isFilmModeOpened) {
                filmActionRoot?.let {
                    it.animateAlphaOut()
                }
                bottomRoot?.let {
                    it.animateAlphaOut()
                }
            } else {
                topRoot?.let {
                    it.animateAlphaOut()
                }
                bottomRoot?.let {
                    it.animateAlphaOut()
                }
                cameraActivity.mainModeSelector?.let {
                    it.animateAlphaOut()
                }
                photoView?.photoModeSelector?.let {
                    it.animateAlphaOut()
                }
                photoView?.openFilmButton?.let {
                    it.animateAlphaOut()
                }
            }
            // Passes 10000 as the shutter's maximum record time before starting its animation.
            photoView?.shutterButton?.setMaxRecordTime(10000)
            photoView?.shutterButton?.start()
            cameraActivity.faceView?.isGone = true
        }
    }

    /**
     * Enforces at least 1000 ms since the recorder start unless abandon is true. For example, a
     * stop 400 ms after start gives an offset of -600, so the shutter is disabled and the stop
     * retries after 600 ms.
     */
    fun stopRecord(abandon: Boolean = false, forceStopNow: Boolean = false) {
        if (photoView?.shutterButton?.isRecording == true) {
            Logger.d("MovieView", "stop Record time:" + mode.getRecorderStartTime())
            ThreadManager.mainHandler.removeCallbacks(delayRecord)
            val offset = System.currentTimeMillis() - mode.getRecorderStartTime() - 1000
            if (offset < 0 && !abandon) {
                Logger.d("MovieView", "start Continuous Stop fail time:" + abs(offset))
                photoView?.shutterButton?.isEnabled = false
                ThreadManager.runOnMainThreadDelayed({ stopRecord(false, false) }, abs(offset))
                return
            }
            Logger.d("MovieView", "start Continuous Stop")
            // The mode stops recording before the UI is restored and the shutter re-enabled;
            // forceStopNow is passed through.
            mode.stopVideoRecording(forceStopNow)
            recoverDefaultUiState()
            if (isFilmModeOpened) {
                filmActionRoot?.let {
                    it.animateAlphaIn()
                }
                bottomRoot?.let {
                    it.animateAlphaIn()
                }
            } else {
                topRoot?.let {
                    it.animateAlphaIn()
                }
                bottomRoot?.let {
                    it.animateAlphaIn()
                }
                cameraActivity.mainModeSelector?.let {
                    it.animateAlphaIn()
                }
                photoView?.photoModeSelector?.let {
                    it.animateAlphaIn()
                }
                photoView?.openFilmButton?.let {
                    it.animateAlphaIn()
                }
            }
            photoView?.shutterButton?.isEnabled = true
            photoView?.shutterButton?.stop(abandon)
            cameraActivity.faceView?.clear()
            cameraActivity.faceView?.isVisible = true
            // Puts back the ON that startRecord turned into TORCH.
            if (mode.flashModeProvider.get() == FlashMode.TORCH) {
                mode.flashModeProvider.set(FlashMode.ON)
            }
        }
    }

    /**
     * In GIF layout a capture starts or ends the GIF; during video recording it is ignored.
     */
    override fun doCapturePicture() {
        if (isGifModeOpen) {
            doRecordGif()
            return
        }
        if (photoView?.shutterButton?.isRecording == true) {
            return
        }
        super.doCapturePicture()

    }

    /**
     * With gifRecordStatus 2, a press starts a GIF; in any other state it asks awaitDecodeGif to
     * stop the current one without forcing.
     */
    private fun doRecordGif() {
        if (photoView?.shutterButton?.gifRecordStatus == 2) {
            startRecordGif()
        } else {
            awaitDecodeGif(false, false)
        }
    }

    /**
     * Same storage and torch handling as startRecord, with a 350 ms torch delay; both bars are
     * hidden outright rather than faded.
     */
    private fun startRecordGif() {
        if (photoView?.shutterButton?.gifRecordStatus == 2) {
            if (onStorageSpaceError(MediaManager.getAvailableSpace())) {
                return
            }
            if (mode.flashModeProvider.get() == FlashMode.ON) {
                mode.flashModeProvider.set(FlashMode.TORCH)
            }
            recoverDefaultUiState()
            Logger.d("MovieView", "start Gif Record")
            val delay = if (mode.flashModeProvider.get() == FlashMode.TORCH) 350L else 0L
            ThreadManager.mainHandler.postDelayed(delayGif, delay)
            hideHint()
            topRoot?.isGone = true
            bottomRoot?.isGone = true
            // Passes 3270 as the shutter's maximum GIF record time before starting the GIF shutter
            // animation.
            photoView?.shutterButton?.setMaxGifRecordTime(3270)
            photoView?.shutterButton?.startRecordGif()
            cameraActivity.faceView?.isGone = true
        }
    }

    /**
     * Acts only when gifRecordStatus is 1 and removes a start that is still pending.
     */
    fun awaitDecodeGif(force: Boolean = false, forceStopNow: Boolean = false) {
        if (photoView?.shutterButton?.gifRecordStatus == 1) {
            Logger.d("MovieView", "await decode gif record time:" + mode.getRecorderStartTime())
            ThreadManager.mainHandler.removeCallbacks(delayGif)

            // A start time of 0 with no force flag means recording had not started; the torch is
            // restored, the mode stop is posted after 10 ms, and the shutter moves to awaiting
            // before stopRecordGif runs.
            if (mode.getRecorderStartTime() == 0L && !forceStopNow) {
                Logger.d("MovieView", "await Decode Gif,but time is 0.")
                if (mode.flashModeProvider.get() == FlashMode.TORCH) {
                    mode.flashModeProvider.set(FlashMode.ON)
                }
                ThreadManager.runOnMainThreadDelayed({ mode.stopVideoRecording(false) }, 10)
                photoView?.shutterButton?.awaitRecordGif()
                stopRecordGif()
                return
            }

            // Unlike stopRecord, a stop within 1000 ms of the start is simply dropped unless force
            // or forceStopNow is set; there is no retry.
            val deltaTime = System.currentTimeMillis() - mode.getRecorderStartTime() - 1000
            if (deltaTime < 0 && !force && !forceStopNow) {
                Logger.d("MovieView", "start gif Stop fail time:" + abs(deltaTime))
                return
            }
            if (mode.flashModeProvider.get() == FlashMode.TORCH) {
                mode.flashModeProvider.set(FlashMode.ON)
            }
            Logger.d("MovieView", "await gif Stop")
            mode.stopVideoRecording(forceStopNow)
            photoView?.shutterButton?.awaitRecordGif()
        }
    }


    /**
     * Acts only when gifRecordStatus is 3. It restores the torch, shutter, bars and face view
     * after the mode has stopped.
     */
    fun stopRecordGif() {
        if (photoView?.shutterButton?.gifRecordStatus == 3) {
            if (mode.flashModeProvider.get() == FlashMode.TORCH) {
                mode.flashModeProvider.set(FlashMode.ON)
            }
            photoView?.shutterButton?.isEnabled = true
            photoView?.shutterButton?.stopRecordGif()
            Logger.d("MovieView", "stop gif Stop")
            recoverDefaultUiState()
            topRoot?.let {
                it.animateAlphaIn()
            }
            bottomRoot?.let {
                it.animateAlphaIn()
            }
            cameraActivity.faceView?.clear()
            cameraActivity.faceView?.isVisible = true
        }
    }

    /**
     * Opening moves the camera switch by -430, hides mode selectors, sets shutter mode 3 and 1:1,
     * hides the flash layout and shows OFF for the front camera. Closing reverses this with mode 1
     * and 4:3.
     */
    private fun changeGifState(isOpened: Boolean) {
        if (isOpened) {
            gifActionClose?.let {
                it.animateAlphaIn()
            }
            cameraSwitch?.let {
                it.animateTranslationIn(-430F)
            }
            recordGif?.let {
                it.animateAlphaOut()
            }
            photoView?.openFilmButton?.let {
                it.animateAlphaOut()
            }
            photoView?.photoModeSelector?.let {
                it.animateAlphaOut()
            }
            cameraActivity.mainModeSelector?.let {
                it.animateAlphaOut()
            }
            photoView?.shutterButton?.setMode(3)
            onAspectRatioSelected(AspectRatio.RATIO_1_1)
            cameraSettingContainer?.setFlashModeLayoutVisibility(View.GONE)
            if (mode.cameraFacing.get() == CameraFacing.FRONT) {
                updateFlashUi(FlashMode.OFF)
            }
            hideHint()
        } else {
            gifActionClose?.let {
                it.animateAlphaOut()
            }
            cameraSwitch?.let {
                it.animateTranslationIn(0F)
            }
            recordGif?.let {
                it.animateAlphaIn()
            }
            photoView?.openFilmButton?.let {
                it.animateAlphaIn()
            }
            photoView?.photoModeSelector?.let {
                it.animateAlphaIn()
            }
            cameraActivity.mainModeSelector?.let {
                it.animateAlphaIn()
            }
            photoView?.shutterButton?.setMode(1)
            onAspectRatioSelected(AspectRatio.RATIO_4_3)
            cameraSettingContainer?.setFlashModeLayoutVisibility(View.VISIBLE)
            updateFlashUi(mode.flashModeProvider.get())
        }
        // The face overlay area is recomputed after onAspectRatioSelected has given the mode its
        // new ratio; the mode is told of the GIF change last.
        val previewArea = mode.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get()).previewArea
        cameraActivity.faceView?.previewArea?.set(previewArea)
        mode.changeGifState(isOpened)
    }

    /**
     * In the 1:1 GIF preview, a tap that lands inside the 4:3 area while a panel is open closes
     * the panels and is consumed.
     */
    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        if (cameraActivity.previewArea == AspectRatioInfo.PREVIEW_AREA_MOVIE_GIF_1_1
                && AspectRatioInfo.PREVIEW_AREA_4_3.contains(upEvent.x.toInt(), upEvent.y.toInt()) && isFloatExist) {
            Analytics.putString("list", "无")
            AnalyticsHelper.setCloseParamsAnalytics("屏幕")
            recoverDefaultUiState()
            return true
        }
        return super.onTap(downEvent, upEvent)
    }

    /**
     * Vertical flings reach the base handler only when gifRecordStatus is 2; in every other state
     * they are swallowed. The top-to-bottom fling below follows the same rule.
     */
    override fun onFlingFromBottomToTop(downEvent: MotionEvent?, upEvent: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        if (photoView?.shutterButton?.gifRecordStatus == 2) {
            return super.onFlingFromBottomToTop(downEvent, upEvent, velocityX, velocityY)
        }
        return true
    }


    override fun onFlingFromTopToBottom(downEvent: MotionEvent?, upEvent: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        if (photoView?.shutterButton?.gifRecordStatus == 2) {
            return super.onFlingFromTopToBottom(downEvent, upEvent, velocityX, velocityY)
        }
        return true
    }

    /**
     * Shows the colour-temperature value only when the debug flag is on.
     */
    fun showCCTValue(cct: Int) {
        if (DebugInfo.IS_SCREEN_FLASH_CCT_HINT_ENABLED) {
            inflateCCTHint()?.text = cct.toString()
            inflateCCTHint()?.visibility = View.VISIBLE
        }
    }

    /**
     * After a touch-focus cancel, the face view returns only when frames are flowing, no blur
     * animation is running, and neither video nor GIF status 1 is active.
     */
    override fun onTouchAFScanCancel() {
        cameraActivity.focusView.clear()
        if (cameraActivity.previewRenderer?.isFirstFrameAvailable == true && cameraActivity.previewRenderer?.isDoingBlurAnimation == false) {
            if (photoView?.shutterButton?.isRecording != true && photoView?.shutterButton?.gifRecordStatus != 1) {
                cameraActivity.faceView?.setVisibility(View.VISIBLE)
            } else {
                Logger.d("MovieView", "onTouchAFScanCancel faceView GONE")
            }
        }
    }

    /**
     * Pinch gestures are not claimed here; false is returned for every pinch start.
     */
    override fun onPinchBegin(detector: GestureDetector, e: MotionEvent): Boolean {
        return false
    }

    //背景虚化滑动Bar监听器
    inner class MovieBlurBarListener : BlurSeekBar.OnBlurSeekBarListener {

        val movieView get() = this@MovieView

        /**
         * Last position applied, so repeated callbacks for the same position neither reformat
         * labels nor resend it to the mode.
         */
        private var lastPosition: Int = 0

        /**
         * Scale animators on the blur value label: growing to 1.2 over 80 ms when touched and
         * shrinking back over 150 ms when released.
         */
        private val outX = ObjectAnimator.ofFloat(seekBarBlurryValue, "scaleX", 1.2f, 1f)
        private val outY = ObjectAnimator.ofFloat(seekBarBlurryValue, "scaleY", 1.2f, 1f)
        private val outSet = AnimatorSet().apply {
            duration = 150
            play(outX).with(outY)
        }
        private val inX = ObjectAnimator.ofFloat(seekBarBlurryValue, "scaleX", 1f, 1.2f)
        private val inY = ObjectAnimator.ofFloat(seekBarBlurryValue, "scaleY", 1f, 1.2f)
        private val inSet = AnimatorSet().apply {
            duration = 80
            play(inX).with(inY)
        }

        /**
         * Returns true to block blur adjustment and show a not-supported tip when the current
         * filter's algorithm id is 1202, 1203 or 1204; otherwise the label grows.
         */
        override fun onBlurSeekBarStart(): Boolean {
            if (currentFilterMode?.algorithmId == 1202 || currentFilterMode?.algorithmId == 1203 || currentFilterMode?.algorithmId == 1204) {
                inflateBeautyBodyDisableTips()?.text = resources.getString(R.string.movie_effect_nonsupport_blur)
                inflateBeautyBodyDisableTips()?.animate()?.cancel()
                inflateBeautyBodyDisableTips()?.alpha = 1f
                inflateBeautyBodyDisableTips()?.visibility = View.VISIBLE
                return true
            }
            inSet.start()
            return false
        }

        /**
         * On release the disable tip fades via FadeOutDisableTips on the main thread, and the
         * label shrinks back.
         */
        override fun onBlurSeekBarUp() {
            ThreadManager.runOnMainThread(FadeOutDisableTips(this))
            outSet.start()
        }

        override fun onBlurSeekBarStop(postion: Int) {
            blurSeekBarChange(postion)
        }

        override fun onBlurSeekBarChange(postion: Int) {
            blurSeekBarChange(postion)
        }

        /**
         * Only acts while the blur toggle is selected. It updates both labels with the display
         * value (position 4 shows 1.6), sends the position to the mode and stores it in
         * preferences.
         */
        private fun blurSeekBarChange(blurPostion: Int) {
            if (containerBlurryBtn!!.isSelected && lastPosition != blurPostion) {
                lastPosition = blurPostion
                seekBarBlurryValue?.let {
                    val formatterStr = resources.getString(R.string.photo_beauty_vignette_percent)
                    it.text = String.format(formatterStr, getBlurDisplayValue(blurPostion))
                }
                containerBlurryBtn?.let {
                    val formatterStr = resources.getString(R.string.photo_beauty_vignette_percent)
                    it.text = String.format(formatterStr, getBlurDisplayValue(blurPostion))
                }
                mode.onBlurLevelChanged(blurPostion)
                MoviePreferences.blurryNumber.set(blurPostion)
            }
        }
    }


    /**
     * The beauty slider's default marker is turned off because it belongs to the beauty panel. The
     * blur selection flips after the open or close step, as with the beauty toggle in onClick.
     */
    private fun changeBlurrySelectedState() {
        indicatorSeekBar?.setDefaultIndicatorEnabled(false)
        if (containerBlurryBtn?.isSelected == false) {
            onShowIconSelect(containerBlurryBtn!!)
        } else {
            // Closing the blur panel restores the mode view only outside GIF layout.
            if (!isGifModeOpen) photoView?.showCurrentModeView()
        }
        containerBlurryBtn!!.isSelected = !containerBlurryBtn!!.isSelected
        if (containerBlurryBtn?.isSelected == true) {
            Analytics.putString("list", "虚化")
        } else {
            Analytics.putString("list", "无")
        }
    }

    /**
     * Bridges the shadow slider in the movie filter selector to the mode and the distance hint.
     */
    private inner class ShadowEventListener : MovieFilterSelector.ShadowEventCallback {
        override fun onShadowSeekBarVisible(visible: Int) {
            Logger.d("MovieView", "onShadowSeekBarVisible:$visible")
            // 0 is View.VISIBLE; while the shadow slider shows and the filter selector is visible,
            // the portrait distance hint is lifted 100 px, and otherwise it returns to 0.
            if (visible == 0 && currentFilterSelector?.visibility == View.VISIBLE) {
                movieDistanceHint?.translationY = -100F
            } else {
                movieDistanceHint?.translationY = 0F
            }
        }

        override fun onShadowSeekBarChanged(Value: Int, filterMode: CameraFilterSelector.FilterMode?) {
                mode.onShadowLevelChanged(Value)
        }

        override fun onShadowStartTrackingTouch(seekBar: SeekBar, filterMode: CameraFilterSelector.FilterMode?) {
        }

        override fun onShadowStopTrackingTouch(seekBar: SeekBar, filterMode: CameraFilterSelector.FilterMode?) {
        }

    }

}
