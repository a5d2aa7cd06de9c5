/*
 * Drives the on-screen controls of video mode. It inflates the main layout, lazily inflates hint,
 * setting, selector and timer views from ViewStubs, and passes clicks, gestures, volume and remote
 * keys, and selector callbacks to the VideoMode held in `mode`. Three shared flags decide what a
 * tap, fling or back press does: isFloatExist, isSettingPopWinShowing and isFilmStateOpened.
 * recoverDefaultState closes every floating panel and clears the first two. changeFilmState
 * switches to and from a landscape film layout rotated to 270 degrees, and
 * changeShutterButtonState and stopVideoRecord swap the visible controls around a recording.
 * onViewCreated must run first, because almost every method reads rootView or views found in it.
 */
package com.elletia.camera.mode.video

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.SettingActivity
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.CameraView
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.video.VideoPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.BeautyBodyManager
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.type.VideoBeautyFaceModel
import com.elletia.camera.type.VideoBeautyType
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.DeviceUtil
import com.elletia.camera.util.FilterDataUtil
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.RecordUtil
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.ThumbnailManager
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.camera.util.animateRecover
import com.elletia.camera.util.animateScaleChange
import com.elletia.camera.util.animationAlphaInAndOut
import com.elletia.camera.util.groupAnimateOut
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.AspectRatioSelector
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.FilmFlashStateSelector
import com.elletia.camera.widget.GroupRotatableLinearLayout
import com.elletia.camera.widget.SettingLayoutContainer
import com.elletia.camera.widget.ThumbnailView
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.camera.widget.selector.CameraFilterSelector.FilterMode
import com.elletia.camera.widget.selector.FilterEventCallback
import com.elletia.camera.widget.selector.MakeupFilterSelector
import com.elletia.camera.widget.shutterButtom.AbsShutterButton
import com.elletia.camera.widget.shutterButtom.ShutterButtonVideo
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.util.Logger
import com.elletia.library.widget.OnAutoHideCallBack
import com.elletia.library.widget.rotatable.RotatableConstraintLayout
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableRelativeLayout
import com.elletia.library.widget.rotatable.RotatableTextView

/**
 * One object implements the filter, beauty, flash, aspect-ratio, thumbnail and auto-hide
 * callbacks. Every widget this view creates therefore reports back here and can read the shared
 * panel and film flags directly.
 */
class VideoView(mode: VideoMode, lifecycle: Lifecycle) : CameraView<VideoMode, VideoView, VideoCamera>(mode, lifecycle), View.OnClickListener, FilterEventCallback, CameraBeautySelector.BeautyEventCallback, OnAutoHideCallBack, FilmFlashStateSelector.OnRationSelectListener, ThumbnailManager.ThumbnailListener, AspectRatioSelector.OnAspectRatioSelectListener, FilmFlashStateSelector.CheckedChangedInterceptor {
    /**
     * The nullable view fields are filled in one of two ways: onViewCreated looks them up, or an
     * inflate* helper builds them the first time it is needed. onDetach resets the stub-backed
     * ones to null so a new view hierarchy inflates them again.
     */
    private var previewAspectRatioSelector: AspectRatioSelector? = null
    private var previewAspectRatioButton: RotatableImageView? = null
    private var filmFlashStateSelector: FilmFlashStateSelector? = null
    /**
     * Holds the normal, above and bottom hint texts that showHint fills in. It is only non-null
     * after inflateCameraHintContainer has found its stub.
     */
    var cameraHintContainer: GroupRotatableLinearLayout? = null
        private set
    private var bottomFilmStateHint: RotatableTextView? = null
    private var bottomStateHintView: RotatableTextView? = null
    private var aboveStateHintView: RotatableTextView? = null
    private var normalStateHintView: RotatableTextView? = null
    private var screenTopHint: TextView? = null
    private var cameraVideoRoot: RotatableRelativeLayout? = null
    private var topRoot: RotatableRelativeLayout? = null
    private var bottomRoot: RotatableConstraintLayout? = null
    private var filmActionRoot: RotatableRelativeLayout? = null
    private var filmRecordingTime: RotatableTextView? = null
    private var filmSplash: RotatableImageView? = null
    private var filmCameraSwitch: RotatableImageView? = null
    private var filmActionClose: RotatableImageView? = null
    private var cameraSwitch: RotatableImageView? = null
    private var cameraFilmStateIcon: RotatableTextView? = null
    private var cameraFilterIcon: RotatableTextView? = null
    private var cameraDelayText: RotatableTextView? = null
    private var cameraFlashIcon: RotatableImageView? = null
    private var cameraSettingIcon: RotatableImageView? = null
    private var cameraBeautyIcon: RotatableTextView? = null
    private var thumbnailView: ThumbnailView? = null
    /**
     * Its isRecording flag is the only recording state this class reads. Clicks, flings, keys and
     * back presses all check it before they act.
     */
    var shutterButton: ShutterButtonVideo? = null
        private set
    private var recordingTime: TextView? = null
    private var filterSelector: MakeupFilterSelector? = null
    private var beautySelector: CameraBeautySelector? = null
    private var cameraSettingContainer: SettingLayoutContainer? = null
    /**
     * Set to true in onViewCreated. The first onAspectRatioSelected call then runs the full layout
     * path even when the ratio has not changed, and clears the flag.
     */
    private var isOnCreate = false
    /**
     * True while any floating panel is open: the aspect selector, settings, the film flash
     * selector, or the filter or beauty selector. While it is true, taps, vertical flings and back
     * close panels instead of doing their normal action.
     */
    private var isFloatExist = false
    /**
     * While true in portrait state, the top state hint is kept hidden, including when the
     * body-beauty flag is turned on.
     */
    private var isSettingPopWinShowing = false
    /**
     * Null whenever the selected filter position is negative. showHint then receives a null name.
     */
    var currentFilterMode: FilterMode? = null
        private set
    /**
     * A value of -1 means no filter has been picked yet. The value is passed as the starting
     * position when the filter selector is initialised.
     */
    var currentFilterPosition = -1
        private set
    private lateinit var rootView: View
    private var asyncInflaterContainer: ViewGroup? = null
    private var topStateHint: TextView? = null
    private var bottomStateHint: TextView? = null
    private var topFilmStateHint: RotatableTextView? = null
    private var beautyBodyDisableTips: RotatableTextView? = null
    /**
     * Maps beauty type ids to their mode lists. loadBeautyData and getBodyBeautyValueState read
     * the modes from here by the face and body type ids.
     */
    private var beautyDataMap: HashMap<String, ArrayList<CameraBeautySelector.BeautyMode>>? = null
    private var beautyTypeList: ArrayList<CameraBeautySelector.BeautyType>? = null
    private var beautyDataUtil: BeautyDataUtil? = null
    /**
     * True while the landscape film layout is active. Many methods use it to choose between the
     * film and portrait versions of the timer, hints, analytics page names and the main mode
     * selector.
     */
    private var isFilmStateOpened = false
    /**
     * Records whether the ratio was 4:3 when film state was entered. On exit, true restores 4:3
     * and false keeps 16:9. It is also passed to showHint on entry to force the hint layout to the
     * 16:9 area.
     */
    private var isChangeFilmState = true
    /**
     * The area used for tap, scroll and pinch hit tests and for placing hint views. It is updated
     * by onViewCreated, onPreviewAreaChanged, and setViewInMiddleAsPreviewArea when
     * isUpdateVideoSize is true.
     */
    var previewArea: Rect = Rect()
        private set
    private val cameraSettingListener = SettingLayoutContainerListener()
    /**
     * The setter has side effects even when the value does not change.
     * setSettingPopWinShowing(false) relies on that by assigning the flag to itself to show the
     * top hint again.
     */
    var isBeautyBodyEnable: Boolean = false
        set(value) {
            Logger.d(
                TAG,
                "Change isBeautyBodyEnable state:$value oldState:$field"
            )
            field = value
            // When enabled, shows the film hint in film state. In portrait it shows the top hint,
            // inflating it if needed, but only when no settings popup covers it. In both cases the
            // "disabled" tip is cancelled and hidden at once, since body beauty is now active.
            if (field) {
                if (isFilmStateOpened) {
                    topFilmStateHint?.animateAlphaIn()
                } else {
                    if (!isSettingPopWinShowing) {
                        inflateTopStateHint()?.animateAlphaIn()
                    }
                }
                beautyBodyDisableTips?.let {
                    it.animate().cancel()
                    it.visibility = View.GONE
                }
            } else {
                // When disabled, only fades out the hint for the current state, over 500 ms. The
                // portrait hint is not inflated just to be hidden.
                if (isFilmStateOpened) {
                    topFilmStateHint?.animateAlphaOut(duration = 500)
                } else {
                    topStateHint?.animateAlphaOut(duration = 500)
                }
            }
        }

    /**
     * Opening a popup hides the portrait top hint at once. Closing it re-runs the
     * isBeautyBodyEnable setter, which shows the hint again only if body beauty is still on.
     */
    private fun setSettingPopWinShowing(isSettingPopWinShowing: Boolean) {
        this.isSettingPopWinShowing = isSettingPopWinShowing
        if (this.isSettingPopWinShowing) {
            if (!isFilmStateOpened) {
                topStateHint?.visibility = View.GONE
            }
        } else {
            this.isBeautyBodyEnable = this.isBeautyBodyEnable
        }
    }

    /**
     * Like the other inflate helpers, it looks up the stub only while the cached field is null. An
     * inflated ViewStub leaves the hierarchy, so a second lookup would not find it. The inflated
     * view starts GONE, and the film timer is rotated to 270 so it reads in the landscape film
     * layout.
     */
    private fun inflateFilmRecordingTime(): RotatableTextView? {
        if (filmRecordingTime == null) {
            val stubView = rootView.findViewById<ViewStub>(R.id.stub_film_recording_time)
            if (stubView != null) {
                stubView.inflate()
                filmRecordingTime =
                    rootView.findViewById<RotatableTextView>(R.id.film_recording_time)
                filmRecordingTime?.visibility = View.GONE
            }
            filmRecordingTime?.onDeviceOrientationChanged(270, false)
        }
        return filmRecordingTime
    }

    /**
     * Returns the portrait timer, inflating it on first use. It starts hidden until
     * changeShutterButtonState fades it in.
     */
    private fun inflateRecordingTime(): TextView? {
        if (recordingTime == null) {
            val stubView = rootView.findViewById<ViewStub>(R.id.stub_recording_time)
            if (stubView != null) {
                stubView.inflate()
                recordingTime = rootView.findViewById<TextView>(R.id.recording_time)
                recordingTime?.visibility = View.GONE
            }
        }
        return recordingTime
    }

    /**
     * After inflation the tip is sized and placed over the current preview area. With the default
     * flags, 16:9 and 18:9 areas also get the bottom control height as their bottom margin.
     */
    private fun inflateBeautyBodyDisableTips(): RotatableTextView? {
        if (beautyBodyDisableTips == null) {
            val stubView = rootView.findViewById<ViewStub>(R.id.stub_beauty_body_disable_tips)
            if (stubView != null) {
                stubView.inflate()
                beautyBodyDisableTips = rootView.findViewById(R.id.beauty_body_disable_tips)
                beautyBodyDisableTips?.visibility = View.GONE
            }
            setViewInMiddleAsPreviewArea(beautyBodyDisableTips)
        }
        return beautyBodyDisableTips
    }

    /**
     * The portrait top hint shown while body beauty is on. Callers fade it in or set it visible;
     * this helper only creates it, hidden.
     */
    private fun inflateTopStateHint(): TextView? {
        if (topStateHint == null) {
            val stubView = rootView.findViewById<ViewStub>(R.id.stub_top_state_hint)
            if (stubView != null) {
                stubView.inflate()
                topStateHint = rootView.findViewById<TextView>(R.id.top_state_hint)
                topStateHint?.visibility = View.GONE
            }
        }
        return topStateHint
    }

    /**
     * Returns the screen to its resting state. It shows the bottom controls, hides the hint texts,
     * clears isFloatExist and the popup flag, hides every selector and settings panel, un-scales
     * the shutter, and animates the icons back. Clicks, flings, taps, key handlers, battery
     * changes and auto-hide all call it before their own action.
     */
    internal fun recoverDefaultState() {
        Logger.d(TAG, "recoverDefaultState $isFloatExist")
        bottomRoot?.apply {
            visibility = View.VISIBLE
        }

        // In film state the main mode selector stays hidden, because the film layout has no room
        // for switching modes.
        var isMainModeShow = true
        if (isFilmStateOpened) {
            isMainModeShow = false
        }

        cameraActivity.mainModeSelector.visibility = if (isMainModeShow) View.VISIBLE else View.GONE
        normalStateHintView?.visibility = View.GONE
        aboveStateHintView?.visibility = View.GONE
        bottomStateHintView?.visibility = View.GONE
        cameraHintContainer?.visibility = View.GONE

        isFloatExist = false
        // Clearing the popup flag also runs the body-beauty setter, so a top hint hidden by a
        // popup comes back here.
        setSettingPopWinShowing(false)

        filmFlashStateSelector?.animateAlphaOut()
        previewAspectRatioSelector?.hide()

        shutterButton?.shutterButtonScale(false)

        // The page-end reports must run before the hide calls below, because they pick the page by
        // reading each panel's visibility.
        if (beautySelector?.visibility == View.VISIBLE) {
            if (isFilmStateOpened) {
                AnalyticsHelper.onMiStatTrackPageEnd("beauty_profile_panel_of_video_landscape")
            } else {
                AnalyticsHelper.onMiStatTrackPageEnd("beauty_profile_panel_of_video_portrait")
            }
        }

        if (filterSelector?.visibility == View.VISIBLE) {
            if (isFilmStateOpened) {
                AnalyticsHelper.onMiStatTrackPageEnd("filter_panel_of_video_landscape")
            } else {
                AnalyticsHelper.onMiStatTrackPageEnd("filter_panel_of_video_portrait")
            }
        }

        if (cameraSettingContainer?.visibility == View.VISIBLE) {
            cameraSettingContainer?.hide()
        }
        beautySelector?.hide()
        filterSelector?.hide()

        thumbnailView?.animateRecover(duration = 350)
        cameraFilmStateIcon?.animateRecover(duration = 350)
        cameraFilterIcon?.animateRecover(duration = 350)
        cameraBeautyIcon?.animateRecover(duration = 350)

        //埋点上报
        if (beautySelector?.visibility == View.VISIBLE) {
            AnalyticsHelper.onEventCloseBeauty()
        } else if (filterSelector?.visibility == View.VISIBLE) {
            AnalyticsHelper.onEventCloseFilter()
        }

    }

    /**
     * Every click first calls recoverDefaultState, so each branch below starts with all panels
     * closed and isFloatExist false. The toggle branches then set the flag again when they open a
     * panel.
     */
    override fun onClick(view: View?) {
        AnalyticsHelper.setCloseParamsAnalytics("屏幕")

        // recover other view in default state
        recoverDefaultState()
        when (view?.id) {
            // Toggles the ratio selector. Opening it marks a floating panel and a settings popup,
            // so the top hint stays hidden. The selector then opens with the mode's current ratio
            // selected.
            R.id.preview_aspect_ratio_button -> {
                if (previewAspectRatioSelector?.visibility == View.VISIBLE) {
                    previewAspectRatioSelector?.hide()
                    setSettingPopWinShowing(false)
                } else {
                    isFloatExist = true
                    setSettingPopWinShowing(true)

                    inflatePreviewAspectRationSelect()?.apply {
                        setCurrentAspectRatio(mode.aspectRatio.get())
                        show()
                    }
                }
            }

            // The container helper runs on every click, not only the first. It re-applies
            // initSettingUi and the low-battery flash limits before the panel is shown or hidden.
            R.id.camera_setting -> {
                val settingContainer = inflateCameraSettingContainer()
                if (settingContainer?.visibility == View.VISIBLE) {
                    cameraSettingContainer?.hide()
                    setSettingPopWinShowing(false)
                } else {
                    cameraSettingContainer?.show()
                    isFloatExist = true
                    setSettingPopWinShowing(true)
                }
            }

            R.id.camera_switch -> {//切换前后摄像头
                Analytics.putString("switch_type", "点击按钮")
                mode.switchCamera()
            }

            R.id.filter_selector_toggle -> {//滤镜
                // Does nothing while recording, or before the shutter button has been found. The
                // filter panel stays null until asyncLayoutInflaterView delivers it, so an early
                // tap has no effect.
                val shutterButton = shutterButton ?: return
                if (shutterButton.isRecording) {
                    return
                }
                filterSelector?.let {
                    changeSelectorVisible(it)
                    this.shutterButton?.shutterButtonScale(true)
                }
            }

            // The beauty panel only toggles when not recording. The analytics event is sent on
            // every tap, even when the panel is not shown.
            R.id.beauty_selector_toggle -> {//美颜
                beautySelector?.let {
                    val shutterButton = shutterButton
                    if (shutterButton != null && !shutterButton.isRecording) {
                        changeSelectorVisible(it)
                        this.shutterButton?.shutterButtonScale(true)
                    }
                }
                AnalyticsHelper.onEventBeauty()
            }

            R.id.film_splash -> {//闪光灯
                // The `!!` requires the film flash stub to be present in the layout. The selector
                // opens with the current flash mode checked.
                val selector = inflateFilmFlashStateSelector()!!
                if (selector.visibility == View.VISIBLE) {
                    filmFlashStateSelector?.hide()
                } else {
                    isFloatExist = true

                    inflateFilmFlashStateSelector()?.apply {
                        setCurrentFlashState(mode.flashModeProvider.get())
                        show()
                    }
                }
            }

            R.id.film_camera_switch -> {
                mode.switchCamera()
                Analytics.putString("switch_type", "点击按钮")
            }

            // Leaves film state. The current filter name is shown first, then the layout is
            // changed, and only after that is the mode told to stop film mode.
            R.id.film_action_close -> {
                showHint(currentFilterMode?.getName(context))
                changeFilmState(false)
                mode.setFilmMode(false)
            }
            // Before entering film state, records whether the ratio was 4:3 so that leaving film
            // state can restore it. Entry is ignored while recording.
            R.id.control_fiml_state -> {
                val shutterButton = shutterButton ?: return
                if (!shutterButton.isRecording) {
                    isChangeFilmState = mode.aspectRatio.get() == AspectRatio.RATIO_4_3
                    changeFilmState(true)
                    mode.setFilmMode(true)
                }
            }
        }
    }

    /**
     * An open panel is closed and the fling is consumed. Otherwise a vertical fling that starts
     * and ends inside the activity's preview area switches camera, unless the focus view is
     * showing or a recording is running. The method still returns false after switching.
     */
    override fun onFlingFromBottomToTop(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float) : Boolean {
        Logger.d(TAG, "onFlingFromBottomToTop")
        if (isFloatExist) {
            AnalyticsHelper.setCloseParamsAnalytics("屏幕")
            recoverDefaultState()
            return true
        }
        if (cameraActivity.previewArea.contains(e1!!.x.toInt(), e1.y.toInt()) && cameraActivity.previewArea.contains(e2!!.x.toInt(), e2.y.toInt())) {
            if (cameraActivity.focusView.visibility == View.VISIBLE) {
                return false
            }
            if (shutterButton!!.isRecording) {
                return false
            }
            Analytics.putString("switch_type", "滑动")
            mode.switchCamera()
        }
        return false
    }

    /**
     * While the filter panel is visible, a left-to-right fling steps to the previous filter (-1)
     * and consumes the event. Otherwise the base class handles it.
     */
    override fun onFlingFromLeftToRight(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float) : Boolean {
        Logger.d(TAG, "onFlingFromLeftToRight")
        if (filterSelector?.visibility == View.VISIBLE) {
            filterSelector?.changeFilter(-1)
            return true
        }
        return super.onFlingFromLeftToRight(e1, e2, velocityX, velocityY)
    }

    /**
     * The mirror of the left-to-right case: the filter panel, if visible, steps to the next filter
     * (+1).
     */
    override fun onFlingFromRightToLeft(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float) : Boolean {
        Logger.d(TAG, "onFlingFromRightToLeft")
        if (filterSelector?.visibility == View.VISIBLE) {
            filterSelector?.changeFilter(1)
            return true
        }
        return super.onFlingFromRightToLeft(e1, e2, velocityX, velocityY)
    }

    /**
     * Behaves the same as the bottom-to-top fling. Either vertical direction switches camera when
     * no panel is open.
     */
    override fun onFlingFromTopToBottom(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float) : Boolean {
        Logger.d(TAG, "onFlingFromTopToBottom")
        if (isFloatExist) {
            AnalyticsHelper.setCloseParamsAnalytics("屏幕")
            recoverDefaultState()
            return true
        }
        if (cameraActivity.previewArea.contains(e1!!.x.toInt(), e1.y.toInt()) && cameraActivity.previewArea.contains(e2!!.x.toInt(), e2.y.toInt())) {
            if (cameraActivity.focusView.visibility == View.VISIBLE) {
                return false
            }
            if (shutterButton!!.isRecording) {
                return false
            }

            Analytics.putString("switch_type", "滑动")
            mode.switchCamera()
        }
        return false
    }

    /**
     * Ends a pinch-zoom session when at most two pointers remain and the zoom bar is visible. The
     * event is then still passed to the base class.
     */
    override fun onMinorFingerUp(event: MotionEvent) : Boolean {
        if (event.pointerCount <= 2 && mode.isZoomControlEnable() && cameraActivity.zoomControlBar.visibility == View.VISIBLE) {
            Analytics.putString("zoom_focus", "滑动变焦")
            AnalyticsHelper.onEventZoom()
            mode.onZoomEnd()
        }
        return super.onMinorFingerUp(event)
    }

    /**
     * Shared by the battery, temperature and storage messages. Later handlers compare its current
     * text with a specific string so that they only hide the message they showed.
     */
    private fun inflateScreenTopHint(): TextView? {
        if (screenTopHint == null) {
            val stubView = rootView.findViewById<ViewStub>(R.id.stub_screen_top_hint)
            if (stubView != null) {
                stubView.inflate()
                screenTopHint = rootView.findViewById<TextView>(R.id.screen_top_hint)
                screenTopHint?.visibility = View.GONE
            }
        }
        return screenTopHint
    }

    /**
     * If film state is already open when the container is first inflated, the bottom hint gets the
     * movie icon straight away. Otherwise changeFilmState sets it on entry. The container starts
     * at the activity's current orientation.
     */
    private fun inflateCameraHintContainer(): GroupRotatableLinearLayout? {
        if (cameraHintContainer == null) {
            val stubView = rootView.findViewById<ViewStub>(R.id.stub_video_hint)
            if (stubView != null) {
                Logger.d(TAG, "inflate cameraHintContainer")
                stubView.inflate()
                cameraHintContainer =
                    rootView.findViewById<GroupRotatableLinearLayout>(R.id.video_prompt_container)
                cameraHintContainer?.visibility = View.GONE
                normalStateHintView = rootView.findViewById(R.id.state_hint_normal)
                aboveStateHintView = rootView.findViewById(R.id.state_hint_above)
                bottomStateHintView = rootView.findViewById(R.id.state_hint_bottom)
                if (isFilmStateOpened && bottomStateHintView != null) {
                    bottomStateHintView!!.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        context.resources.getDrawable(R.drawable.ic_common_movie_prompt, null),
                        null,
                        null
                    )

                }

                cameraHintContainer?.onDeviceOrientationChanged(
                    cameraActivity.currentOrientation,
                    false
                )
            }
        }
        return cameraHintContainer
    }

    /**
     * initSettingUi and the flash-enable update run on every call, even when the container already
     * existed. When the flash battery is low, the flash "on" and "auto" rows are disabled.
     */
    private fun inflateCameraSettingContainer(): ViewGroup? {
        if (cameraSettingContainer == null) {
            val stubView = rootView.findViewById<ViewStub>(R.id.stub_video_setting)
            if (stubView != null) {
                stubView.inflate()
                cameraSettingContainer =
                    rootView.findViewById<SettingLayoutContainer>(R.id.video_setting_container)
                cameraSettingContainer?.setSettingListener(cameraSettingListener)
                cameraSettingContainer?.visibility = View.GONE
            }
        }

        initSettingUi()
        if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
            cameraSettingContainer?.flashModeOn?.isEnabled = false
            cameraSettingContainer?.flashModeAuto?.isEnabled = false
        } else {
            cameraSettingContainer?.flashModeOn?.isEnabled = true
            cameraSettingContainer?.flashModeAuto?.isEnabled = true
        }

        return cameraSettingContainer
    }

    /**
     * In video mode only the capture-sound row is shown, plus the flash row on the back camera.
     * Beauty, auto flash, delay, HDR and eye rows are hidden.
     */
    internal fun initSettingUi() {
        cameraSettingContainer?.apply {
            setCaptureSoundLayoutVisibility(View.VISIBLE)
            setBeautyLayoutVisibility(View.GONE)
            setFlashModeAutoVisibility(View.GONE)
            setDelayModeLayoutVisibility(View.GONE)
            setHdrLayoutVisibility(View.GONE)
            setEyeLayoutVisibility(View.GONE)
        }

        if (mode.cameraFacing.get() == CameraFacing.BACK) {
            cameraSettingContainer?.setFlashModeLayoutVisibility(View.VISIBLE)
        } else {
            cameraSettingContainer?.setFlashModeLayoutVisibility(View.GONE)
        }

        cameraSettingContainer?.setCaptureSoundSwitch(VideoPreferences.isTakePictureSoundEnabled().get(), true)

        // Chooses the selected flash row from the flash setting stored for the facing recorded in
        // VideoPreferences. isForce is passed as true.
        if (VideoPreferences.cameraFacing.get() == CameraFacing.BACK) {
            initSettingSelectorFlashUi(VideoPreferences.flashModeOfBack.get(), true)
        } else {
            initSettingSelectorFlashUi(VideoPreferences.flashModeOfFront.get(), true)
        }

    }

    /**
     * Registers this view as the click target, so a selection comes back through
     * onAspectRatioSelected.
     */
    private fun inflatePreviewAspectRationSelect(): AspectRatioSelector? {
        if (previewAspectRatioSelector == null) {
            val stubView = rootView.findViewById<ViewStub>(R.id.stub_aspect_ratio_selector)
            if (stubView != null) {
                Logger.d(TAG, "inflate previewAspectRatioSelector")
                stubView.inflate()
                previewAspectRatioSelector =
                    rootView.findViewById<AspectRatioSelector>(R.id.preview_aspect_ratio_selector)
                previewAspectRatioSelector?.aspectRatioSelectClick = this
                previewAspectRatioSelector?.visibility = View.GONE
            }
        }
        return previewAspectRatioSelector
    }

    /**
     * Copies stored values into each beauty mode. Face modes take guest default and current values
     * from BeautyProfileManager, with 0 as the fallback. Body modes take theirs from
     * BeautyBodyManager, with 30 as the fallback. The CLEAR model and other type keys are left
     * unchanged, and a null map does nothing.
     */
    private fun loadBeautyData(beautyDataMap: HashMap<String, ArrayList<CameraBeautySelector.BeautyMode>>?) {
        beautyDataMap?.forEach { entry ->
            val key = entry.key
            val beautyModeList = entry.value
            if (key == PhotoBeautyType.FACE.typeId) {
                beautyModeList.forEach { beautyMode ->
                    if (beautyMode.modelId == PhotoBeautyFaceModel.CLEAR.modelId) {
                        // return@forEach leaves only this lambda call, so it skips the CLEAR entry
                        // and the loop goes on with the next mode.
                        return@forEach
                    }
                    beautyMode.guestDefaultValue =
                        BeautyProfileManager.getGuestDefaultParams()?.getByBeautyId(beautyMode.modelId)
                            ?: 0
                    beautyMode.setGuestCurrentValue(
                        BeautyProfileManager.getGuestCurrentParamsFromLocal()?.getByBeautyId(
                            beautyMode.modelId
                        ) ?: 0)
                }
            } else if (key == PhotoBeautyType.BODY.typeId) {
                beautyModeList.forEach { beautyMode ->
                    if (beautyMode.modelId == PhotoBeautyFaceModel.CLEAR.modelId) {
                        return@forEach
                    }
                    beautyMode.guestDefaultValue =
                        BeautyBodyManager.getDefaultBodyParam()?.getByBeautyId(beautyMode.modelId)
                            ?: 30
                    beautyMode.setGuestCurrentValue(
                        BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId(beautyMode.modelId)
                            ?: 30)
                }
            }
        }
    }
    /**
     * Any flash other than OFF is refused while the flash is too hot. onTemperatureChange then
     * forces OFF and shows the warning. Otherwise the mode is updated and the icons are redrawn.
     */
    private fun setFlashMode(flashMode: FlashMode) {
        if (flashMode != FlashMode.OFF && CameraPerformancePreferences.isFlashTemperatureHigh().get()) {
            onTemperatureChange()
            return
        }

        mode.flashModeProvider.set(flashMode)
        updateFlashUi()
    }

    /**
     * Row ids match SettingLayoutContainerListener.onFlashModeChanged: 1 selects OFF and 2 selects
     * ON. AUTO and other modes leave the row selection unchanged.
     */
    private fun initSettingSelectorFlashUi(flashMode: FlashMode, isForce: Boolean) {
        if (flashMode != FlashMode.OFF && CameraPerformancePreferences.isFlashTemperatureHigh().get()) {
            onTemperatureChange()
            return
        }

        when (flashMode) {
            FlashMode.OFF -> cameraSettingContainer?.setFlashMode(1, isForce)
            FlashMode.ON -> cameraSettingContainer?.setFlashMode(2, isForce)
            else -> {}
        }
    }
    /**
     * Offers only ON and OFF and is rotated to 270 for the film layout. This view is both the
     * selection listener and the interceptor, so onCheckedChangedInspect can veto a choice before
     * filmFlashStateCheck applies it.
     */
    private fun inflateFilmFlashStateSelector(): FilmFlashStateSelector? {
        if (filmFlashStateSelector == null) {
            val stubView = rootView.findViewById<ViewStub>(R.id.stub_film_flash_state_selector)
            if (stubView != null) {
                stubView.inflate()
                filmFlashStateSelector =
                    rootView.findViewById<FilmFlashStateSelector>(R.id.film_flash_state_selector)

                filmFlashStateSelector?.addFlashMode(FlashMode.ON, FlashMode.OFF)
                filmFlashStateSelector?.onDeviceOrientationChanged(270, false)

                filmFlashStateSelector?.visibility = View.GONE
                filmFlashStateSelector?.onFlashStateCheck = this
                filmFlashStateSelector?.addCheckedChangedInterceptor(this)

                // The "on" choice starts disabled when the flash battery is low. onBatteryChange
                // and onTemperatureChange later switch it again.
                filmFlashStateSelector?.flashOn?.isEnabled = !CameraPerformancePreferences.isFlashBatteryLow().get()
            }
        }
        return filmFlashStateSelector
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        // The layout is inflated without attaching it. onViewCreated then stores the view it
        // receives in rootView again.
        rootView = inflater.inflate(R.layout.fragment_video_view, container, false)
        return rootView
    }

    /**
     * Beauty values are reloaded on each resume so the sliders match the stored profiles. Page
     * tracking starts for the film or portrait page, to be ended by onPause.
     */
    override fun onResume() {
        super.onResume()

        loadBeautyData(beautyDataMap)
        if (isFilmStateOpened) {
            AnalyticsHelper.onMiStatTrackPageStart("video_movie_page")
        } else {
            AnalyticsHelper.onMiStatTrackPageStart("video_page")
        }
    }

    /**
     * Order matters here. Views are found and wired first. Then come the margin offsets, the
     * shutter listener, the flash icons, the preview area and shade, and the async selector
     * inflation. onAspectRatioSelected runs last, while isOnCreate is still true, so the first
     * layout always runs.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        rootView =view
        isOnCreate = true

        previewAspectRatioButton = view.findViewById(R.id.preview_aspect_ratio_button)
        previewAspectRatioButton?.setOnClickListener(this)
        cameraVideoRoot = view.findViewById(R.id.layout_video_root)
        topRoot = view.findViewById(R.id.camera_top_root)
        bottomRoot = view.findViewById(R.id.bottom_root)
        filmActionRoot = view.findViewById(R.id.film_action_root)
        asyncInflaterContainer = view.findViewById(R.id.async_inflater_container)
        filmSplash = view.findViewById(R.id.film_splash)
        filmCameraSwitch = view.findViewById(R.id.film_camera_switch)
        filmActionClose = view.findViewById(R.id.film_action_close)
        filmSplash?.setOnClickListener(this)
        filmCameraSwitch?.setOnClickListener(this)
        filmActionClose?.setOnClickListener(this)

        cameraSettingIcon = view.findViewById(R.id.camera_setting)
        cameraSettingIcon!!.setOnClickListener(this)
        cameraFlashIcon = view.findViewById(R.id.camera_flash_icon)
        cameraFlashIcon!!.visibility = View.VISIBLE
        cameraDelayText = view.findViewById(R.id.camera_delay_text)
        cameraDelayText!!.visibility = View.GONE
        cameraSwitch = view.findViewById(R.id.camera_switch)
        cameraSwitch!!.setOnClickListener(this)
        cameraFilterIcon = view.findViewById(R.id.filter_selector_toggle)
        cameraFilterIcon!!.setOnClickListener(this)
        cameraFilmStateIcon = view.findViewById(R.id.control_fiml_state)
        cameraFilmStateIcon!!.setOnClickListener(this)
        cameraBeautyIcon = view.findViewById(R.id.beauty_selector_toggle)
        cameraBeautyIcon!!.setOnClickListener(this)
        thumbnailView = view.findViewById(R.id.camera_thumbnail)
        thumbnailView?.setOnClickListener(this)
        thumbnailView?.setThumbnailManager(mode.thumbnailManager)

        shutterButton = view.findViewById<ShutterButtonVideo>(R.id.shutter_button)

        // Move the shutter button and the bottom controls up by the navigation bar height
        val naviHeight = DeviceUtil.getNavigationBarHeight(CameraApplication.getContext())
        val shutterParams = shutterButton!!.layoutParams as RelativeLayout.LayoutParams
        // Both margins are lowered by the navigation bar height. For example, a 1800 px top margin
        // with a 120 px bar becomes 1680.
        shutterParams.topMargin -= naviHeight

        val params = bottomRoot!!.layoutParams as RelativeLayout.LayoutParams
        params.topMargin -= naviHeight

        shutterButton!!.setShutterButtonListener(ShutterButtonCallback())
        cameraActivity.thumbnailManager.addThumbnailListener(this)

        topFilmStateHint = view.findViewById(R.id.top_film_state_hint)
        bottomStateHint = view.findViewById(R.id.video_bottom_hint)
        bottomFilmStateHint = view.findViewById(R.id.video_film_bottom_hint)

        updateFlashUi()

        // The starting preview area comes from the video ratio table for the current ratio and
        // facing. The shade insets are distances from each edge: for example, previewWidth 1080
        // and area right 1080 give a right inset of 0.
        var previewAreaVideo =
            AspectRatioInfo.Video.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get())
                .previewArea

        previewArea = previewAreaVideo
        cameraActivity.faceView?.previewArea?.set(previewArea)
        cameraActivity.previewShade.setTargetValue(
            previewArea.left.toFloat(),
            cameraActivity.previewWidth - previewArea.right.toFloat(),
            previewArea.top.toFloat(),
            cameraActivity.previewHeight - previewArea.bottom.toFloat()
        )
        cameraActivity.previewShade.runToTargetPosition()

        asyncLayoutInflaterView()
        // The root is only rotated when the device is not at 0 degrees, which is the layout's
        // natural orientation.
        if (cameraActivity.currentOrientation != 0) {
            (rootView as RotatableRelativeLayout).onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
        }
        onAspectRatioSelected(mode.aspectRatio.get())
        // Applies the video low-battery state at once, which may show the hint and disable the
        // shutter.
        onVideoBatteryLow()
        if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
            // With the flash battery low, the stored back-camera flash is forced OFF, so it does
            // not come back on later.
            VideoPreferences.flashModeOfBack.set(FlashMode.OFF)
        }

        Analytics.putString("movie_video", "关")
        AnalyticsHelper.setVideoFlashParamsAnalytics(mode.flashModeProvider.get())
    }

    /**
     * Stops any running recording and closes panels before the page is left. Setting the body flag
     * to false also fades out its top hint.
     */
    override fun onPause() {
        super.onPause()

        cameraActivity.dismissDialog()
        isBeautyBodyEnable = false
        if (shutterButton?.isRecording == true) {
            stopVideoRecord()
        }

        recoverDefaultState()

        if (isFilmStateOpened) {
            AnalyticsHelper.onMiStatTrackPageEnd("video_movie_page")
        } else {
            AnalyticsHelper.onMiStatTrackPageEnd("video_page")
        }


    }

    /**
     * Both selectors are inflated off the main thread, and each callback adds its view to the
     * container. Until a callback arrives, filterSelector or beautySelector stays null, and the
     * matching toggle or fling has no effect.
     */
    private fun asyncLayoutInflaterView() {
        val asyncLayoutInflater = AsyncLayoutInflater(context)
        asyncLayoutInflater.inflate(
            R.layout.stub_makeup_filter_selector,
            asyncInflaterContainer as ViewGroup
        ) { inflateView, _, parent ->
            parent?.addView(inflateView)
            inflateView.visibility = View.GONE
            filterSelector = inflateView as MakeupFilterSelector
            filterSelector?.filterEventCallback = this@VideoView

            filterSelector?.setBackGroundColor(Color.BLACK)
            filterSelector?.apply {
                // The layout params are rebuilt as RelativeLayout params aligned to the parent's
                // bottom, so each panel sits at the bottom of the container.
                val rollParams = RelativeLayout.LayoutParams(layoutParams)
                rollParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                layoutParams = rollParams
            }

            val filterData =
                MaterialDataManager.getLocalFilterData(
                    CameraApplication.getContext(),
                    MaterialDataManager.Model.VIDEO
                )

            // The filter data is registered under "LJ", and the same key is passed to init. The
            // filter selector starts at currentFilterPosition, so a filter chosen earlier stays
            // selected.
            filterDataUtil.addFilterData(CameraApplication.getContext(), "LJ", filterData?.toMutableList())

            filterSelector?.init(
                filterDataUtil.filterDataMap,
                filterDataUtil.filterOriginalDataMap,
                8,
                "LJ",
                currentFilterPosition,
            )

            filterSelector?.setAutoHideCallBack(this@VideoView)
        }

        val beautySelectorInflater = AsyncLayoutInflater(context)
        beautySelectorInflater.inflate(
            R.layout.stub_photo_beauty_selector,
            asyncInflaterContainer as ViewGroup
        ) { inflateView, _, parent ->
            parent?.addView(inflateView)
            inflateView.visibility = View.GONE
            beautySelector = inflateView as CameraBeautySelector
            beautySelector!!.setBeautyEventCallback(this@VideoView)
            setBeautySelectorData(beautySelector)
            beautySelector?.apply {
                val rollParams = RelativeLayout.LayoutParams(layoutParams)
                rollParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                layoutParams = rollParams
            }
            beautySelector?.setAutoHideCallBack(this@VideoView)
        }
    }

    /**
     * Keeps the local hit-test area in step with the area the base class receives.
     */
    override fun onPreviewAreaChanged(previewArea: Rect) {
        super.onPreviewAreaChanged(previewArea)
        this.previewArea = previewArea
    }

    /**
     * First, if a flash is on and either battery threshold is low, panels are closed, flash is
     * forced OFF, and the flash "on" controls and settings row 1 are set. Second, when the
     * low-battery state has changed, the flash-low message is shown or the controls are
     * re-enabled. Last, the video low-battery check runs.
     */
    override fun onBatteryChange() {
        if (mode.flashModeProvider.get() != FlashMode.OFF
            && (CameraPerformancePreferences.isFlashBatteryLow().get() || CameraPerformancePreferences.isVideoBatteryLow().get())) {
            recoverDefaultState()
            setFlashMode(FlashMode.OFF)

            cameraSettingContainer?.flashModeOn?.isEnabled = false
            cameraSettingContainer?.flashModeAuto?.isEnabled = false
            filmFlashStateSelector?.flashOn?.isEnabled = false
            cameraSettingContainer?.setFlashMode(1)
        }

        if (CameraPerformancePreferences.isLowerBatteryStateChange().get()) {
            if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
                inflateScreenTopHint()?.text =
                        context.getText(R.string.common_battery_low_flash)
                inflateScreenTopHint()?.animateInAndOut()
            } else {
                screenTopHint?.animateAlphaOut()

                cameraSettingContainer?.flashModeOn?.isEnabled = true
                cameraSettingContainer?.flashModeAuto?.isEnabled = true
                filmFlashStateSelector?.flashOn?.isEnabled = true
            }
        }

        onVideoBatteryLow()
    }

    /**
     * When the flash is too hot, a warning is shown, except when it is raised by starting a
     * recording or the battery message has priority. Flash is then forced OFF. When it cools down,
     * nothing changes while the video battery is low. Otherwise only the temperature message is
     * hidden and the flash controls are enabled again.
     */
    override fun onTemperatureChange(isByStartRecord: Boolean) {
        if (CameraPerformancePreferences.isFlashTemperatureHigh().get()) {
            if (!CameraPerformancePreferences.isFlashBatteryLow().get() && !isByStartRecord) {
                inflateScreenTopHint()?.text = context.getText(R.string.common_template_hight)
                inflateScreenTopHint()?.animateInAndOut()
            }

            // Goes through filmFlashStateCheck, so panels also close and the icons update as well
            // as the mode.
            filmFlashStateCheck(FlashMode.OFF)
            filmFlashStateSelector?.animateAlphaOut()
        } else {
            if (CameraPerformancePreferences.isVideoBatteryLow().get()) {
                return
            }
            if (screenTopHint?.text == context.getText(R.string.common_template_hight)) {
                screenTopHint?.animateAlphaOut()
            }
            cameraSettingContainer?.flashModeOn?.isEnabled = true
            cameraSettingContainer?.flashModeAuto?.isEnabled = true
            filmFlashStateSelector?.flashOn?.isEnabled = true
        }
    }

    /**
     * Each of the codes -1 through -4 shows its own storage message and returns true, which stops
     * the recording from starting. Any other value, including other negatives, returns false. For
     * example, -2 shows the "preparing SD" text.
     */
    private fun onStorageSpaceError(space: Long): Boolean {
        if (space == -1L) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_media_no_storage)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (space == -2L) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_media_preparing_sd)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (space == -3L) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_media_access_sd_fail)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (space == -4L) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_media_space_is_low)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        }

        return false
    }

    /**
     * When low, the message fades in and stays, unlike the temporary warnings. The shutter is
     * disabled and a running recording is stopped. When not low, the message is hidden only if it
     * is still the video low-battery text, and the shutter is enabled again.
     */
    private fun onVideoBatteryLow() {
        if (CameraPerformancePreferences.isVideoBatteryLow().get()) {
            inflateScreenTopHint()?.text =
                    CameraApplication.getApplication().getText(R.string.common_battery_low_video)
            inflateScreenTopHint()?.animateAlphaIn()

            shutterButton?.isEnabled = false
            Logger.d(TAG, "ScreenTopHint:" + inflateScreenTopHint()?.visibility)
            if (shutterButton != null && shutterButton!!.isRecording) {
                shutterButton?.stop()
                stopVideoRecord()
            }
        } else {
            if (screenTopHint?.text == CameraApplication.getApplication().getText(R.string.common_battery_low_video)) {
                screenTopHint?.animateAlphaOut()
            }
            shutterButton?.isEnabled = true
        }
    }

    /**
     * Shows a pressed look on the shutter while a remote key is held. The action itself happens on
     * key up.
     */
    override fun onBleKeyDown() {
        shutterButton?.alpha = 0.5f
        shutterButton?.isPressed = true
    }

    /**
     * With the flash battery low, it returns before restoring the button look. While RecordUtil
     * asks for a delay, the key is ignored. Otherwise it follows the on-screen shutter path and
     * tags the start source before toggling.
     */
    override fun onBleKeyUp() {
        if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
            return
        }

        shutterButton?.alpha = 1f
        shutterButton?.isPressed = false
        if(RecordUtil.delayRespondShutterButton()) {
            return
        }

        recoverDefaultState()
        if (shutterButton != null && !shutterButton!!.isRecording) {
            Analytics.putString("video_way", "遥控器")
        }
        changeShutterButtonState()
    }

    /**
     * With volume-key capture on, key down is only consumed, and the toggle happens in onKeyUp.
     * Otherwise volume up and down step the zoom bar when zoom is allowed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) : Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (CameraPreferences.isVolKeyCaptureEnabled().get()) {
                return true
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (mode.isZoomControlEnable()) {
                    cameraActivity.zoomControlBar.upZoomIndex()
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (mode.isZoomControlEnable()) {
                    cameraActivity.zoomControlBar.downZoomIndex()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * In capture mode, key up toggles recording after the same battery and delay checks as the
     * on-screen shutter. In zoom mode, it ends the zoom session only while the zoom bar is
     * showing.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?) : Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (CameraPreferences.isVolKeyCaptureEnabled().get()) {
                if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
                    return true
                }
                if(RecordUtil.delayRespondShutterButton()) {
                    return true
                }

                recoverDefaultState()
                if (shutterButton != null && !shutterButton!!.isRecording) {
                    Analytics.putString("video_way", "音量")
                }
                changeShutterButtonState()
                return true
            } else {
                if (mode.isZoomControlEnable() && cameraActivity.zoomControlBar.isShown) {
                    Analytics.putString("zoom_focus", "按钮变焦")
                    AnalyticsHelper.onEventZoom()
                    mode.onZoomEnd()
                    return true
                }
            }
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * A long press that ends in capture mode toggles recording just like a short press. In zoom
     * mode, only the analytics event is sent, and the event still goes on to the base class.
     */
    override fun onKeyLongPressStop(keyCode: Int, event: KeyEvent?) : Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (CameraPreferences.isVolKeyCaptureEnabled().get()) {
                if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
                    return true
                }
                if(RecordUtil.delayRespondShutterButton()) {
                    return true
                }
                recoverDefaultState()
                changeShutterButtonState()
                return true
            } else {
                Analytics.putString("zoom_focus", "按钮变焦")
                AnalyticsHelper.onEventZoom()
            }
        }

        return super.onKeyLongPressStop(keyCode, event)
    }

    /**
     * Back is handled in priority order: stop a running recording, then close an open panel, then
     * leave film state, and only then the base behaviour. The hint texts are hidden on every path.
     */
    override fun onBackPressed(): Boolean {
        AnalyticsHelper.setCloseParamsAnalytics("back")
        normalStateHintView?.visibility = View.GONE
        aboveStateHintView?.visibility = View.GONE
        bottomStateHintView?.visibility = View.GONE
        cameraHintContainer?.visibility = View.GONE

        var result = false
        if (shutterButton != null && shutterButton!!.isRecording) {
            result = true
            stopVideoRecord()
        } else if (isFloatExist) {
            result = true
            recoverDefaultState()
        } else if (isFilmStateOpened) {
            result = true
            showHint(currentFilterMode?.getName(context))
            changeFilmState(false)
            mode.setFilmMode(false)
        } else {
            result = super.onBackPressed()
        }
        return result
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cameraActivity.thumbnailManager.removeThumbnailListener(this@VideoView)
    }

    override fun onDetach() {
        // Puts the activity's focus view back at the device orientation, since film state may have
        // left it at 270.
        cameraActivity.focusView.onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
        // The lazily inflated references are cleared so that a view created again inflates its
        // stubs again.
        cameraHintContainer = null
        cameraSettingContainer = null
        filmFlashStateSelector = null
        screenTopHint = null
        beautyBodyDisableTips = null
        topStateHint = null
        recordingTime = null
        filmRecordingTime = null
        cameraHintContainer = null
        previewAspectRatioSelector = null

        super.onDetach()
    }

    /**
     * Resets the flash mode, the video preferences and the front mirror to their defaults.
     */
    internal fun onRecoverDefaultSetting() {
        Logger.d(TAG, "onRecoverDefaultSetting")
        mode.flashModeProvider.set(FlashMode.OFF)
        VideoPreferences.resetSettingPreferences()
        mode.resetFrontMirror()
    }

    /**************************beauty begin ********************************/
    private fun setBeautySelectorData(beautySelector: CameraBeautySelector?) {
        // BeautyDataUtil is created once per view object. Later calls reuse its map and type list,
        // and only reload the stored values into them.
        if (beautyDataUtil == null) {
            beautyDataUtil = BeautyDataUtil().apply {
                initBeautyData(context.resources, VideoBeautyType.getDataArray())
            }

            beautyDataMap = beautyDataUtil!!.beautyDataMap
            beautyTypeList = beautyDataUtil!!.beautyTypeList
        }
        loadBeautyData(beautyDataMap)

        // Both `!!` rely on the block above having run. The selector opens on the beauty type id
        // last stored in BeautyDataUtil.
        beautySelector?.init(
            beautyDataMap!!,
            beautyTypeList!!, BeautyDataUtil.currentBeautyTypeId
        )
    }
    /**************************beauty end ********************************/

    /**
     * Called when a flash mode is picked in the film flash state selector.
     */
    override fun filmFlashStateCheck(flashMode: FlashMode) {
        // Closes panels, then applies the chosen mode and redraws both flash icons.
        recoverDefaultState()
        mode.flashModeProvider.set(flashMode)
        updateFlashUi()
    }

    /**
     * Blocks switching the flash on while the flash temperature is too high.
     */
    override fun onCheckedChangedInspect(flashMode: FlashMode): Boolean {
        // Returning true stops the selector from applying the change. Only non-OFF choices are
        // checked, so switching OFF is never blocked.
        var isIntercept = false
        if (flashMode != FlashMode.OFF && CameraPerformancePreferences.isFlashTemperatureHigh().get()) {
            onTemperatureChange()
            isIntercept = true
        }

        return isIntercept
    }

    /**
     * Sizes the hint container to the preview area. Passing true for the bottom flag keeps its
     * bottom margin at 0. isUodateSize first replaces the preview area with the 16:9 area. A null
     * above or bottom message hides that row.
     */
    private fun showHint(
        hintMessage: String?,
        hintAboveMessage: String? = null,
        hintBottomMessage: String? = null,
        isUodateSize: Boolean = false
    ) {
        inflateCameraHintContainer()
        setViewInMiddleAsPreviewArea(cameraHintContainer,
                                    isTakeOutBottomHeight = true,
                                    isUpdateVideoSize = isUodateSize)

        cameraHintContainer?.animationAlphaInAndOut()
        normalStateHintView?.text = hintMessage
        normalStateHintView?.visibility = View.VISIBLE
        if (hintAboveMessage == null) {
            aboveStateHintView?.visibility = View.GONE
        } else {
            aboveStateHintView?.visibility = View.VISIBLE
            aboveStateHintView?.apply {
               text = hintAboveMessage
            }
        }

        if (hintBottomMessage == null) {
            bottomStateHintView?.visibility = View.GONE
        } else {
            bottomStateHintView?.visibility = View.VISIBLE
            bottomStateHintView?.apply {
                text = hintBottomMessage
            }
        }

    }

    /**
     * This overload adds the bottom control height as the bottom margin only when
     * isTakeOutBottomHeight is false and the height-to-width ratio equals the 16:9 or 18:9 value
     * exactly. The right margin is previewWidth minus the area's right edge; for example 1080 −
     * 1080 = 0.
     */
    private fun setViewInMiddleAsPreviewArea(view: View?, isTakeOutBottomHeight: Boolean = false, isUpdateVideoSize: Boolean = false) {
        val aspectRatio = (previewArea.height() * 1.0 / previewArea.width()).toFloat()
        var currentBottom = 0
        if (((aspectRatio == AspectRatio.RATIO_16_9.value || aspectRatio == AspectRatio.RATIO_18_9.value)
                && !isTakeOutBottomHeight)
        ) {
            currentBottom = (context.resources.getDimension(R.dimen.common_bottom_control_container_height)).toInt()
        }
        if (isUpdateVideoSize) {
            // This overwrites the field, not a local copy, so later taps, scrolls and hint layouts
            // also use the 16:9 area.
            previewArea = AspectRatioInfo.Video.getAspectRatioInfo(
                AspectRatio.RATIO_16_9,
                mode.cameraFacing.get()
            ).previewArea
        }

        view?.apply {
            val params = RelativeLayout.LayoutParams(layoutParams)
            params.height = previewArea.height()
            params.width = previewArea.width()
            params.setMargins(
                previewArea.left,
                previewArea.top,
                cameraActivity.previewWidth - previewArea.right,
                currentBottom
            )
            layoutParams = params
        }
    }

    /**
     * Pairs a view with its bottom flag for the array overload, where true means the bottom
     * control height is added.
     */
    data class MiddleViewLayoutBean(
        val view: View?,
        //默认拿出底部高度
        val isTakeOutBottomHeight: Boolean = true
    )

    /**
     * Uses the area passed in rather than the field. Here a true flag, which is the default, adds
     * the bottom control height for 16:9 and 18:9 areas; other ratios get 0.
     */
    private fun setViewInMiddleAsPreviewArea(
        params: Array<MiddleViewLayoutBean>,
        previewArea: Rect
    ) {
        Logger.d(TAG, "setViewInMiddleAsPreviewArea previewArea:$previewArea previewArea.height:${previewArea.height()} previewArea.height:${previewArea.width()}")
        val scale = (previewArea.height() * 1.0 / previewArea.width()).toFloat()
        params.forEach {
            val currentBottomHeight = if ((scale == AspectRatio.RATIO_16_9.value || scale == AspectRatio.RATIO_18_9.value)
                && it.isTakeOutBottomHeight) {
                (context.resources.getDimension(R.dimen.common_bottom_control_container_height)).toInt()
            } else {
                0
            }
            Logger.d(TAG, "setViewInMiddleAsPreviewAreaCurrentBottom:$currentBottomHeight")

            it.view?.apply {
                val middleParams = RelativeLayout.LayoutParams(layoutParams)
                middleParams.height = previewArea.height()
                middleParams.width = previewArea.width()
                middleParams.setMargins(
                    previewArea.left,
                    previewArea.top,
                    cameraActivity.previewWidth - previewArea.right,
                    currentBottomHeight
                )
                setLayoutParams(middleParams)
            }
        }
    }

    /**
     * Does nothing while the mode is in flight, when the shade reports action 1, or when the state
     * is already the requested one. Entering rotates the controls to 270, forces 16:9 and moves
     * the icons outward. Leaving restores the remembered ratio and reverses every change.
     */
    private fun changeFilmState(isOpen: Boolean) {
        if (mode.isInFlight || cameraActivity.previewShade.getAction() == 1) {
            return
        }
        if (isFilmStateOpened == isOpen) {
            return
        }

        val filmTransSize = context.resources.getDimensionPixelSize(R.dimen.photo_movie_film_trans_side).toFloat()
        val filterBeautyTransSize = context.resources.getDimensionPixelSize(R.dimen.photo_movie_film_trans_filter).toFloat()

        if (isOpen) {
            AnalyticsHelper.onMiStatTrackPageEnd("video_page")
            AnalyticsHelper.onMiStatTrackPageStart("video_movie_page")
            // The ratio is switched before isFilmStateOpened is set, so onAspectRatioSelected
            // still runs with portrait state.
            onAspectRatioSelected(AspectRatio.RATIO_16_9)
            isFilmStateOpened = true

            cameraActivity.mainModeSelector.animateAlphaOut()
            cameraHintContainer?.onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
            filmActionRoot?.onDeviceOrientationChanged(270, false)
            filmRecordingTime?.onDeviceOrientationChanged(270, false)
            bottomRoot?.onDeviceOrientationChanged(270, true)
            // Turning off orientation tracking keeps the root at its landscape layout while the
            // device rotates.
            cameraVideoRoot?.enableOrientation = false
            cameraActivity.focusView.onDeviceOrientationChanged(
                270,
                false
            )

            // In film state the shade uses fixed side insets and the 16:9 top and bottom, whatever
            // the camera facing is.
            cameraActivity.previewShade.setTargetValue(
                context.resources.getDimension(R.dimen.photo_movie_film_shade_side), context.resources.getDimension(
                    R.dimen.photo_movie_film_shade_side),
                AspectRatioInfo.PREVIEW_AREA_16_9.top.toFloat(),
                cameraActivity.previewHeight - AspectRatioInfo.PREVIEW_AREA_16_9.bottom.toFloat()
            )
            cameraActivity.previewShade.runToTargetPosition()

            topRoot?.visibility = View.GONE
            filmActionRoot?.visibility = View.VISIBLE
            if (mode.cameraFacing.get() == CameraFacing.BACK) {
                filmSplash?.animateAlphaIn(startDelay = 300)
            }
            filmCameraSwitch?.animateAlphaIn(startDelay = 300)
            filmActionClose?.animateAlphaIn(startDelay = 300)

            // The thumbnail slides right by filmTransSize, the filter icon left by the filter
            // size, and the beauty icon left by filmTransSize. The labels are set to a single
            // space, and the leaving branch puts back the offsets and texts.
            thumbnailView!!.animate().translationX(filmTransSize).setDuration(300)
            cameraFilterIcon!!.animate().translationX(-1 * filterBeautyTransSize).setDuration(300)
            cameraBeautyIcon!!.animate().translationX(-1 * filmTransSize).setDuration(300)
            cameraFilmStateIcon!!.visibility = View.INVISIBLE
            cameraFilterIcon!!.text = " "
            cameraBeautyIcon!!.text = " "

            bottomStateHintView?.setCompoundDrawablesWithIntrinsicBounds(null, context.resources.getDrawable(
                    R.drawable.ic_common_movie_prompt , null),
                    null,
                    null)

            // Falls back to the "original" film name when no filter is selected. Passing
            // isChangeFilmState resizes the hint to the 16:9 area when entering from 4:3.
            showHint(currentFilterMode?.getName(context) ?: context.resources.getString(R.string.movie_film_original), null,
                    context.resources.getString(R.string.movie_film_prompt), isChangeFilmState)

            topFilmStateHint?.onDeviceOrientationChanged(270, false)
            topStateHint?.visibility = View.GONE
            if (isBeautyBodyEnable) {
                topFilmStateHint?.visibility = View.VISIBLE
            }
            bottomFilmStateHint?.onDeviceOrientationChanged(270, false)

            AnalyticsHelper.setModeParamsAnalytics(mode, true)
        } else {
            AnalyticsHelper.onMiStatTrackPageEnd("video_movie_page")
            AnalyticsHelper.onMiStatTrackPageStart("video_page")

            // Restores 4:3 only if that was the ratio on entry, as recorded in onClick.
            if (isChangeFilmState) {
                onAspectRatioSelected(AspectRatio.RATIO_4_3)
            } else {
                onAspectRatioSelected(AspectRatio.RATIO_16_9)
            }
            isFilmStateOpened = false

            cameraActivity.mainModeSelector.animateAlphaIn()
            cameraVideoRoot?.enableOrientation = true
            cameraVideoRoot?.onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
            cameraActivity.focusView.onDeviceOrientationChanged(cameraActivity.currentOrientation, false)

            topRoot?.animateAlphaIn()
            filmFlashStateSelector?.visibility = View.GONE
            filmSplash?.visibility = View.GONE
            filmCameraSwitch?.visibility = View.GONE
            filmActionClose?.visibility = View.GONE
            filmActionRoot?.visibility = View.GONE

            // Reads the mode's ratio after onAspectRatioSelected above, which may have changed it.
            val areaBean = AspectRatioInfo.Video.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get())
            cameraActivity.previewShade.setTargetValue(
                areaBean.previewArea.left.toFloat(),
                cameraActivity.previewWidth - areaBean.previewArea.right.toFloat(),
                areaBean.previewArea.top.toFloat(),
                cameraActivity.previewHeight - areaBean.previewArea.bottom.toFloat()
            )
            cameraActivity.previewShade.runToTargetPosition()

            cameraDelayText!!.text = context.resources.getString(R.string.common_setting_delay_3s)

            thumbnailView!!.animate().translationX(0f).setDuration(300)
            cameraFilterIcon!!.animate().translationX(0f).setDuration(300)
            cameraBeautyIcon!!.animate().translationX(0f).setDuration(300)
            cameraFilmStateIcon!!.visibility = View.VISIBLE
            cameraFilterIcon!!.text = context.resources.getString(R.string.movie_filter)
            cameraBeautyIcon!!.text = context.resources.getString(R.string.movie_beauty)

            topFilmStateHint?.visibility = View.GONE
            if (isBeautyBodyEnable) {
                inflateTopStateHint()?.visibility = View.VISIBLE
            }
            AnalyticsHelper.setModeParamsAnalytics(mode)
        }

    }


    /**
     * 相机图片更新
     */
    override fun onThumbnailChanged(thumbnail: Bitmap) {
        thumbnailView?.refreshThumbnail(thumbnail)
    }

    /**
     * Both flash icons are shown only for the back camera. AUTO hides the small portrait icon but
     * keeps the film icon. The `!!` requires the film flash view from onViewCreated.
     */
    internal fun updateFlashUi() {
        if (mode.cameraFacing.get() == CameraFacing.BACK) {
            cameraFlashIcon?.visibility = View.VISIBLE
            filmSplash?.visibility = View.VISIBLE
        } else {
            cameraFlashIcon?.visibility = View.GONE
            filmSplash?.visibility = View.GONE
        }
        val flashMode = mode.flashModeProvider.get()
        when (flashMode) {
            FlashMode.ON -> {
                cameraFlashIcon?.setImageDrawable(context.resources.getDrawable(R.drawable.ic_common_flash_on_small, null))
                filmSplash!!.setImageDrawable(context.resources.getDrawable(R.drawable.ic_common_flash_on, null))
            }

            FlashMode.OFF -> {
                cameraFlashIcon?.setImageDrawable(context.resources.getDrawable(R.drawable.ic_common_flash_off_small, null))
                filmSplash!!.setImageDrawable(context.resources.getDrawable(R.drawable.ic_common_flash_off, null))
            }

            FlashMode.AUTO -> {
                cameraFlashIcon?.visibility = View.INVISIBLE
                filmSplash!!.setImageDrawable(context.resources.getDrawable(R.drawable.ic_common_flash_auto, null))
            }

            else -> {
            }
        }
    }

    /**
     * A visible panel is animated out and told it is hidden. Otherwise a floating panel is marked
     * and the panel is shown with offset previewHeight − screenHeight; for example 2340 − 2400 =
     * −60. The bottom controls and mode selector are then hidden. Views that are neither selector
     * return before any of that.
     */
    private fun <T : ViewGroup> changeSelectorVisible(topView: T?) {
        if (topView != null && topView.visibility == View.VISIBLE) {
            topView.groupAnimateOut()
            if (topView is CameraFilterSelector) {
                topView.onHide()
            } else if (topView is CameraBeautySelector) {
                topView.onHide()
            }
        } else {
            isFloatExist = true
            if (topView is CameraFilterSelector) {
                topView.apply {
                    show(cameraActivity.previewHeight - cameraActivity.screenHeight)
                    onShow()
                }

                if (isFilmStateOpened) {
                    AnalyticsHelper.onMiStatTrackPageStart("filter_panel_of_video_landscape")
                } else {
                    AnalyticsHelper.onMiStatTrackPageStart("filter_panel_of_video_portrait")
                }
            } else {
                if (topView !is CameraBeautySelector) {
                    return
                }
                // Each opening puts the "MB" face list back on the skin model. The "QS" body list
                // goes back to the body mode chosen last, as recorded in onBeautyModeSelect.
                for (beautyType in beautyTypeList!!) {
                    if (beautyType.typeId == "MB") {
                        BeautyDataUtil.faceSelectModeId = VideoBeautyFaceModel.SKIN.modelId
                        beautyType.selectChildModeId = VideoBeautyFaceModel.SKIN.modelId
                    } else if (beautyType.typeId == "QS") {
                        beautyType.selectChildModeId = BeautyDataUtil.bodySelectModeId
                    }
                }

                topView.apply {
                    show(cameraActivity.previewHeight - cameraActivity.screenHeight)
                    onShow()
                }

                if (isFilmStateOpened) {
                    AnalyticsHelper.onMiStatTrackPageStart("beauty_profile_panel_of_video_landscape")
                } else {
                    AnalyticsHelper.onMiStatTrackPageStart("beauty_profile_panel_of_video_portrait")
                }
            }

            bottomRoot?.visibility = View.GONE
            cameraActivity.mainModeSelector.visibility = View.GONE
            thumbnailView?.animateScaleChange()
            cameraFilmStateIcon?.animateScaleChange()
            cameraFilterIcon?.animateScaleChange()
            cameraBeautyIcon?.animateScaleChange()
        }
    }

    /**
     * Stops a running recording. Otherwise it checks free storage first, because a storage error
     * returns before any UI change. Then it closes panels, starts the button and the mode, swaps
     * the timer and controls for the current state, hides the face view and tells the activity
     * recording has begun.
     */
    private fun changeShutterButtonState() {
        Logger.d(TAG, "changeShutterButtonState " + shutterButton?.isRecording)
        if (shutterButton != null && shutterButton!!.isRecording) {// 停止录像
            stopVideoRecord()
        } else {// 录像
            val storageSpace = MediaManager.getAvailableSpace()
            if (onStorageSpaceError(storageSpace)) {
                return
            }

            shutterButton?.shutterButtonScale(false)
            beautySelector?.hide()
            filterSelector?.hide()

            shutterButton?.start()
            mode.startVideoRecording()
            if (isFilmStateOpened) {
                inflateFilmRecordingTime()?.animateAlphaIn()
                filmActionRoot?.visibility = View.GONE
            } else {
                inflateRecordingTime()?.animateAlphaIn()
                topRoot?.visibility = View.GONE
                cameraActivity.mainModeSelector.animateAlphaOut()
            }
            bottomRoot?.animateAlphaOut()
            if (cameraActivity.faceView != null) {
                cameraActivity.faceView!!.visibility = View.GONE
            }
            cameraActivity.setRecordingState(true)
            cameraActivity.removeDelayExit()
        }
    }

    /**
     * Puts back the controls that changeShutterButtonState hid. isCoverVideo true skips stopping
     * the recorder. When the recorder has no start time yet, the stop is posted 10 ms later and
     * the method returns early, so the activity state and timer reset below do not run on that
     * path.
     */
    fun stopVideoRecord(isCoverVideo: Boolean = false) {
        shutterButton?.stop()
        if (isFilmStateOpened) {
            filmRecordingTime?.animateAlphaOut()
            filmActionRoot?.animateAlphaIn()
        } else {
            recordingTime?.animateAlphaOut()
            topRoot?.animateAlphaIn()
            cameraActivity.mainModeSelector.animateAlphaIn()
        }
        bottomRoot?.animateAlphaIn()
        if (cameraActivity.faceView != null) {
            cameraActivity.faceView!!.clear()
            cameraActivity.faceView!!.visibility = View.VISIBLE
        }
        if (!isCoverVideo) {
            if (mode.getRecorderStartTime() == 0L) {// no start time yet: stop the recording shortly afterwards
                ThreadManager.runOnMainThreadDelayed({
                    mode.stopVideoRecording()
                }, 10)
                return
            }
            mode.stopVideoRecording()
        }
        cameraActivity.setRecordingState(false)
        cameraActivity.resetDelayExit()
        filmRecordingTime?.setText("00:00:00")
        recordingTime?.setText("00:00:00")
    }

    override fun onFilterModeSelect(
        currentPosition: Int,
        filterMode: FilterMode?
    ) {
        // Selecting the same position again does nothing. A negative position stores a null mode,
        // but that mode is still passed to the camera mode as it is.
        if (this.currentFilterPosition != currentPosition) {
            mode.setFilterMode(filterMode)
            this.currentFilterPosition = currentPosition

            this.currentFilterMode = if (currentPosition < 0) {
                null
            } else {
                filterMode
            }

            showHint(this.currentFilterMode?.getName(context))
        }
    }

    override fun onFilterCloseClick() {

    }

    override fun onFilterModeSeekBarChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
        filterMode: FilterMode?
    ) {

    }

    override fun onFilterStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onFilterStopTrackingTouch(seekBar: SeekBar?) {

    }

    /**************************beauty callback begin ********************************/
    override fun onBeautyModeSelect(mode: CameraBeautySelector.BeautyMode?, position: Int) {
        // Records the last face or body model in BeautyDataUtil so that changeSelectorVisible can
        // select it again. A null mode is still forwarded.
        if (mode != null && mode.typeId == "MB") {
            BeautyDataUtil.faceSelectModeId = mode.modelId
        } else if (mode != null && mode.typeId == "QS") {
            BeautyDataUtil.bodySelectModeId = mode.modelId
        }
        this@VideoView.mode.onBeautyModeSelect(mode)
    }

    /**
     * True as soon as any body-type mode has a current value above 0. A null map or a missing body
     * entry gives false.
     */
    fun getBodyBeautyValueState() : Boolean {
        beautyDataMap?.let { entry ->
            entry[PhotoBeautyType.BODY.typeId]?.forEach {
                if (it.currentValue > 0) {
                    return true
                }
            }
        }

        return false
    }

    override fun onBeautyTypeSelect(type: CameraBeautySelector.BeautyType?) {
        // Choosing any type other than "QS" turns body beauty off, which fades its hint. The `!!`
        // throws on a null type after that reset.
        if (type?.typeId != "QS") {
            isBeautyBodyEnable = false
        }
        BeautyDataUtil.currentBeautyTypeId = type!!.typeId
        this@VideoView.mode.onBeautyTypeSelect(type)
    }

    override fun onBeautyModeSeekBarChanged(
        mode: CameraBeautySelector.BeautyMode?,
        touchFromUser: Boolean
    ) {
        // Slider values are written into the stored face or body parameters before the mode
        // receives the change, so loadBeautyData reads them back on the next resume.
        if (mode != null && mode.typeId == PhotoBeautyType.FACE.typeId) {
            BeautyProfileManager.getGuestCurrentParamsFromLocal()?.setValueById(mode.modelId, mode.currentValue)
        } else if (mode != null && mode.typeId == PhotoBeautyType.BODY.typeId) {
            BeautyBodyManager.getCurrentBodyParam()?.setValueById(mode.modelId, mode.currentValue)

            // When the user drags a body slider while body beauty is disabled, the "disabled" tip
            // fades in over 100 ms. It does not restart when the tip is already visible.
            if (!isBeautyBodyEnable && touchFromUser) {
                if (beautyBodyDisableTips?.visibility != View.VISIBLE) {
                    inflateBeautyBodyDisableTips()?.animate()?.cancel()
                    inflateBeautyBodyDisableTips()?.animateAlphaIn(duration = 100)
                }
            }
        }
        this@VideoView.mode.onBeautyModeSeekBarChanged(mode)
    }

    override fun onBeautyModeSeekBarStopTouch(mode: CameraBeautySelector.BeautyMode?) {
        // The stop-touch work runs on the mode thread, not the UI thread.
        ThreadManager.runOnModeThread {
            this@VideoView.mode.onBeautyModeSeekBarStopTouch(mode)
        }
    }

    override fun onBeautyModeSeekBarStartTouch(mode: CameraBeautySelector.BeautyMode?) {

    }

    override fun onBeautyClearClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: java.util.ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        // The current list is saved before the mode is told, so the stored profile matches what
        // the mode then applies. Recover-default below uses the same order.
        BeautyProfileManager.saveCurrentBeautyData(beautyType.typeId, currentModeList)
        this@VideoView.mode.onBeautyClearClick(beautyType)
    }

    override fun onBeautyRecoverDefaultClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: java.util.ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        BeautyProfileManager.saveCurrentBeautyData(beautyType.typeId, currentModeList)
        this@VideoView.mode.onBeautyRecoverDefaultClick(beautyType)
    }

    override fun onBeautyCompareHoldDown(
        mode: CameraBeautySelector.BeautyMode?,
        beautyType: CameraBeautySelector.BeautyType
    ) {
        // Holding the compare control hides the beauty effect, and releasing it shows the effect
        // again.
        this@VideoView.mode.onBeautyDisappear(beautyType)
    }

    override fun onBeautyCompareHoldUp(
        mode: CameraBeautySelector.BeautyMode?,
        beautyType: CameraBeautySelector.BeautyType
    ) {
        this@VideoView.mode.onBeautyDisplay(beautyType)
    }

    override fun onBeautyCloseSelector() {
        // Closing from the panel's own button goes through the same reset as a screen tap, with
        // its own analytics source.
        AnalyticsHelper.setCloseParamsAnalytics("关闭按钮")
        recoverDefaultState()
    }

    /**************************beauty callback end ********************************/

    /**
     * Shows the recording time in the recording time view of the current state.
     *
     * @param recordTime formatted as 00:00:00
     */
    fun setRecordingTime(recordTime: String) {
        // The timer view for the current state is found, or inflated, on the calling thread. Only
        // the text assignment is posted to the main thread.
        var timerView: TextView? = null
        timerView = if (isFilmStateOpened) {
            inflateFilmRecordingTime()
        } else {
            inflateRecordingTime()
        }

        ThreadManager.runOnMainThread {
            timerView?.text = recordTime
        }
    }

    /**
     * Shows a temporary bottom message in the hint for the current state. Both hint views come
     * from onViewCreated.
     */
    fun showBottomHint(strResId: Int) {
        if (isFilmStateOpened) {
            bottomFilmStateHint?.setText(strResId)
            bottomFilmStateHint?.animateInAndOut()
        } else {
            bottomStateHint?.setText(strResId)
            bottomStateHint?.animateInAndOut()
        }
    }

    /**
     * All single taps are consumed here. Focus and panel closing are handled in onTap.
     */
    override fun onSingleTap(e1: MotionEvent?, e2: MotionEvent?) : Boolean {
        Logger.d(TAG, "onSingleTap")
        return true
    }

    /**
     * A two-finger down inside the activity's preview area starts a zoom session when zoom is
     * allowed. Other downs go to the base class.
     */
    override fun onDown(event: MotionEvent) : Boolean { // to zoom
        if (event.pointerCount == 2 && cameraActivity.previewArea.contains(event.getX(0).toInt(), event.getY(0).toInt())
            && cameraActivity.previewArea.contains(event.getX(1).toInt(), event.getY(1).toInt())) {
            if (mode.isZoomControlEnable()) {
                mode.onZoomStart()
                return true
            }
        }

        return super.onDown(event)
    }

    /**
     * A tap inside the local preview area closes open panels when any exist, and otherwise focuses
     * at that point. Taps outside go to the base class.
     */
    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent) : Boolean {
        Logger.d(TAG, "MotionEvent onTap")
        if (previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
            if (isFloatExist) {
                AnalyticsHelper.setCloseParamsAnalytics("屏幕")
                recoverDefaultState()
                return true
            } else {
                mode.autoFocus(upEvent, previewArea)
                return true
            }
        }
        return super.onTap(downEvent, upEvent)
    }

    /**
     * A single-pointer drag that starts and stays inside the preview area changes exposure by the
     * offset focusView.onMove returns. Multi-touch drags go to the base class.
     */
    override fun onScroll(downEvent: MotionEvent, moveEvent: MotionEvent, distanceX: Float, distanceY: Float) : Boolean {
        Logger.d(TAG, "MotionEvent onScroll")
        if (previewArea.contains(downEvent.x.toInt(), downEvent.y.toInt())
            && previewArea.contains(moveEvent.x.toInt(), moveEvent.y.toInt())) {
            if (mode.isAEControlEnable && previewArea.contains(moveEvent.x.toInt(), moveEvent.y.toInt())
                && moveEvent.pointerCount == 1) {
                mode.onAEExposureChanged(cameraActivity.focusView.onMove(downEvent.x, downEvent.y, moveEvent.x, moveEvent.y))
                return true
            }
        }
        return super.onScroll(downEvent, moveEvent, distanceX, distanceY)
    }

    /**
     * 相机已经打开之后才调用更新操作
     */
    override fun onCameraOpened(cameraId: String) {
        val currentFlashMode: FlashMode? = mode.flashModeProvider.get()

        // A flash left on while too hot is turned off and a warning is shown. Otherwise only the
        // icons are refreshed.
        if (currentFlashMode != FlashMode.OFF && CameraPerformancePreferences.isFlashTemperatureHigh().get()) {
            onTemperatureChange()
        } else {
            updateFlashUi()
        }

        val camera = mode.camera
        val cameraInfo: MCameraInfo? = camera?.cameraInfo
        if (null != cameraSwitch) {
            var contentDescriptionStr = "BACK"
            // The switch button's content description names the camera that was actually opened.
            // It defaults to BACK when no camera info is available.
            if (cameraInfo?.cameraCharacteristics?.isFacingFront() == true) {
                contentDescriptionStr = "FRONT"
            }
            cameraSwitch!!.contentDescription = contentDescriptionStr
        }

        // The filter-name hint is posted 100 ms later rather than shown straight away.
        ThreadManager.runOnMainThreadDelayed({
            showHint(currentFilterMode?.getName(context))
        }, 100)
    }

    override fun onPinchBegin(gestureDetector: GestureDetector, event: MotionEvent) : Boolean {
        // Starts zooming only when the first two pointers are inside the local preview area. The
        // return value tells the detector whether to go on with pinch updates.
        if (event.pointerCount >= 2 && previewArea.contains(event.getX(0).toInt(), event.getY(0).toInt())
            && previewArea.contains(event.getX(1).toInt(), event.getY(1).toInt())) {
            mode.onZoomStart()
            return true
        }

        return false
    }

    override fun onPinch(gestureDetector: GestureDetector) : Boolean {
        mode.onZoomChanged(gestureDetector)
        return true
    }

    /**
     * The selectors call this when they hide on their own, and it runs the same reset as a tap.
     */
    override fun autoHide() {
        AnalyticsHelper.setCloseParamsAnalytics("自动收起")
        recoverDefaultState()
    }

    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        // Choosing the current ratio again only hides the selector, except on the first call after
        // view creation. Otherwise it lays the shade, tip and hint container out over the new
        // area, adjusts the filter seek bar and face view, and stores the ratio in the mode.
        if (!isOnCreate && mode.aspectRatio.get() == aspectRatio) {
            previewAspectRatioSelector?.hide()
        } else {
            val previewArea = mode.getAspectRatioInfo(aspectRatio, mode.cameraFacing.get()).previewArea
            if (isOnCreate) {
                isOnCreate = false
            } else {
                previewAspectRatioSelector?.hide()
            }

            updateUiAsRatio(aspectRatio)
            setViewInMiddleAsPreviewArea(
                arrayOf<MiddleViewLayoutBean>(
                    MiddleViewLayoutBean(beautyBodyDisableTips),
                    MiddleViewLayoutBean(inflateCameraHintContainer())
                ), previewArea
            )

            filterSelector?.setSeekBarMarginBottom(aspectRatio)
            cameraActivity.faceView?.previewArea?.set(previewArea)
            mode.setAspectRatio(aspectRatio)
            AnalyticsHelper.setVideoSizeParamsAnalytics(aspectRatio)
        }

    }

    /**
     * Moves the shade to the new area. Only 4:3 and 16:9 change the button icon. Ending with
     * setSettingPopWinShowing(false) brings back a top hint that the ratio popup hid.
     */
    private fun updateUiAsRatio(currentAspectRatio: AspectRatio) {
        Logger.d(TAG, "updateUiAsRatio:" + currentAspectRatio.value)
        val areaBean = mode.getAspectRatioInfo(currentAspectRatio, mode.cameraFacing.get())
        cameraActivity.previewShade.setTargetValue(
            areaBean.previewArea.left.toFloat(),
            cameraActivity.previewWidth - areaBean.previewArea.right.toFloat(),
            areaBean.previewArea.top.toFloat(),
            cameraActivity.previewHeight - areaBean.previewArea.bottom.toFloat()
        )
        cameraActivity.previewShade.runToTargetPosition()
        if (currentAspectRatio == AspectRatio.RATIO_4_3) {
            previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_4_3)
        } else if (currentAspectRatio == AspectRatio.RATIO_16_9) {
            previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_16_9)
        }
        setSettingPopWinShowing(false)
    }

    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        // Refreshes the face view area from the video table once preview frames arrive.
        val previewArea = AspectRatioInfo.Video.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get()).previewArea
        cameraActivity.faceView?.previewArea?.set(previewArea)
    }

    override fun doCheckSeekBarChangedCondition(
        beautyMode: CameraBeautySelector.BeautyMode,
        motionEvent: MotionEvent
    ): Boolean {
        // Every beauty slider move is allowed; no touch condition is checked.
        return true
    }

    /**
     * Connects the settings panel to video preferences and flash. Row 1 maps to flash OFF and row
     * 2 to flash ON, the same numbering initSettingSelectorFlashUi uses.
     */
    internal inner class SettingLayoutContainerListener : SettingLayoutContainer.DefaultSettingListener() {

        override fun onCaptureSoundStateChanged(isOpen: Boolean) {
            VideoPreferences.isTakePictureSoundEnabled().set(isOpen)
        }

        override fun onFlashModeChanged(menuId: Int) {
            when (menuId) {
                1 -> {
                    setFlashMode(FlashMode.OFF)
                    AnalyticsHelper.setFlashChangeParamsAnalytics(FlashMode.OFF)
                    AnalyticsHelper.setFlashParamsAnalytics(FlashMode.OFF)
                }

                2 -> {
                    setFlashMode(FlashMode.ON)
                    AnalyticsHelper.setFlashChangeParamsAnalytics(FlashMode.ON)
                    AnalyticsHelper.setFlashParamsAnalytics(FlashMode.ON)

                }

                else -> {}
            }

        }

        /**
         * Marks a floating panel and popup while the confirm dialog is shown. Only the confirm
         * button runs onRecoverDefaultSetting.
         */
        override fun resetDefault() {
            isFloatExist = true
            setSettingPopWinShowing(true)

            cameraActivity.showDialog(
                R.string.camera_setting_title_reset,
                R.string.camera_setting_reset_capture_message, null,
                null, R.string.camera_setting_title_reset, DialogInterface.OnClickListener { _, _ -> onRecoverDefaultSetting() },
                R.string.camera_setting_cancel, null, null, null, null, true
            )
        }

        override fun moreSetting() {
            // Opens the full settings screen for the facing stored in VideoPreferences, tagged
            // with the "VideoMode" source.
            SettingActivity.start(cameraActivity, VideoPreferences.cameraFacing.get(), "VideoMode")
        }
    }

    private inner class ShutterButtonCallback : AbsShutterButton.SimpleOnShutterButtonListener() {

        /**
         * Taps are ignored while RecordUtil asks for a delay. Otherwise panels are closed, a start
         * is tagged as an on-screen tap, and recording is toggled.
         */
        override fun onShutterButtonClick(isTouchButton: Boolean) {
            Logger.d(TAG, " onShutterButtonClick $isTouchButton")
            if(RecordUtil.delayRespondShutterButton()) {
                return
            }

            recoverDefaultState()
            if (shutterButton != null && !shutterButton!!.isRecording) {
                Analytics.putString("video_way", "屏幕快门")
            }
            changeShutterButtonState()
        }
    }

    /**
     * Holds the filter data that the async filter inflation fills and then passes to the
     * selector's init.
     */
    private val filterDataUtil = FilterDataUtil()

    companion object {
        private const val TAG = "VideoView"
    }
}
