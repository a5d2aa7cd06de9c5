/*
 * Provides the shared view layer for the photo child modes, turning taps, gestures, hardware and
 * remote keys, panel callbacks and count-down events into calls on the mode and its preferences.
 * onViewCreated must run first, because it sets rootView, resources and photoView, which every
 * stub inflater and click handler reads. onFirstFrameAvailable then inflates the subclass layout
 * and the settings panel asynchronously. Secondary hints, tips, the grid and the count-down are
 * inflated lazily from view stubs and laid out over the preview area of the current ratio.
 * isFloatExist records that a filter, beauty, ratio or settings panel is open, and
 * recoverDefaultUiState is the common path that closes them and restores the controls.
 */
package com.elletia.camera.mode.photo

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Trace
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.lifecycle.Lifecycle
import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.CameraView
import com.elletia.camera.mode.photo.classic.ClassicMode
import com.elletia.camera.mode.photo.classic.ClassicView
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.BeautyBodyManager
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.camera.util.animateRecover
import com.elletia.camera.util.animateScaleChange
import com.elletia.camera.util.animationAlphaInAndOut
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.DeviceUtil
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.ThumbnailManager
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.AspectRatioSelector
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.CameraGridLinesView
import com.elletia.camera.widget.CountDownView
import com.elletia.camera.widget.GroupRotatableLinearLayout
import com.elletia.camera.widget.SettingLayoutContainer
import com.elletia.camera.widget.ThumbnailView
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.camera.widget.selector.FilterEventCallback
import com.elletia.camera.widget.selector.MovieFilterSelector
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.library.widget.DrawTextView
import com.elletia.library.widget.OnAutoHideCallBack
import com.elletia.library.widget.rotatable.RotatableConstraintLayout
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableRelativeLayout
import com.elletia.library.widget.rotatable.RotatableTextView

/**
 * The three self-referential type parameters let a subclass see its concrete mode, view and camera
 * types through mode. The class implements the filter, beauty, auto-hide, click, ratio, thumbnail
 * and count-down callbacks itself, so each control is given this view as its listener.
 */
abstract class PhotoChildView<Mode : PhotoChildMode<Mode, View, Camera>, View : PhotoChildView<Mode, View, Camera>, Camera : PhotoChildCamera>(
    mode: Mode, lifecycle: Lifecycle
) : CameraView<Mode, View, Camera>(mode, lifecycle),
    FilterEventCallback, CameraBeautySelector.BeautyEventCallback,
    OnAutoHideCallBack,
    android.view.View.OnClickListener, AspectRatioSelector.OnAspectRatioSelectListener,
    ThumbnailManager.ThumbnailListener, CountDownView.OnCountDownListener {

    val modeBackLightHintText: String by lazy { resources.getString(R.string.common_capture_mode_back_light) }
    /**
     * Resolved on first use, once the context exists; the body flag setter and the seek bar
     * handler compare the top hint's text with this string to tell whether the visible top hint is
     * the body hint.
     */
    val beautyBodyEnableHintText: String by lazy { context.resources.getString(R.string.photo_beauty_body_enable) }

    // 1: tap on preview, 2: volume key, 3: shutter button, 4: remote key
    private var capturePictureType = 3
    /**
     * -1 means no filter is chosen; showCurrentFilterModeHint shows a hint only when this is not
     * -1 and currentFilterMode is set.
     */
    var currentFilterPosition: Int = -1
    /**
     * Created once with this view and attached to the settings panel when its asynchronous
     * inflation finishes; it turns the panel's integer codes into calls on this view.
     */
    private val cameraSettingListener = SettingLayoutContainerListener()

    /**
     * Assigned in onViewCreated; reading either property earlier throws
     * UninitializedPropertyAccessException, so no stub inflater may run before that.
     */
    protected lateinit var resources: Resources
    protected lateinit var rootView: android.view.View

    /**
     * Both hint views are found only when inflateCameraHintContainer inflates its stub, so they
     * stay null until the container exists.
     */
    protected var normalStateHintView: RotatableTextView? = null
        private set
    protected var bottomStateHintView: RotatableTextView? = null
        private set

    protected var topStateHint: TextView? = null
        private set

    /**
     * One view shared by several messages (body disabled, makeup limit, AI beauty, HD tips);
     * callers compare its current text to decide whether to hide it.
     */
    internal var beautyBodyDisableTips: RotatableTextView? = null

    var screenTopHint: TextView? = null
        private set
    private var cctHint: TextView? = null
    protected var aecSatLuxHint: TextView? = null
        private set

    protected var burstCaptureNumHint: DrawTextView? = null
        private set

    protected var isSettingCaptureModeChanged = false

    /**
     * While true, the body hint is not faded in; setSettingPopWinShowing(false) shows it once the
     * popup closes.
     */
    private var isSettingPopWinShowing = false

    /**
     * True while a filter, beauty, ratio or settings panel is open; taps, flings, back and
     * auto-hide check it and route to recoverDefaultUiState, which clears it.
     */
    var isFloatExist = false

    /**
     * True only from onViewCreated until the first onAspectRatioSelected call, which then applies
     * the ratio layout even though the ratio equals the stored one, and skips closing panels.
     */
    private var isOnCreate = false

    /**
     * Holds the last selected filter, or null; doCheckSeekBarChangedCondition reads it to block
     * some makeup sliders and doShowFilter uses its algorithmId to pick the filter type tab.
     */
    var currentFilterMode: CameraFilterSelector.FilterMode? = null

    protected var photoView: PhotoView? = null
    private var cameraSettingButton: RotatableImageView? = null
    private var cameraFlashIcon: RotatableImageView? = null
    private var cameraDelayText: RotatableTextView? = null
    protected var cameraSwitch: RotatableImageView? = null
    protected var topRoot: RotatableRelativeLayout? = null
    protected var bottomRoot: RotatableConstraintLayout? = null

    protected var cameraSettingContainer: SettingLayoutContainer? = null
    protected var previewAspectRatioSelector: AspectRatioSelector? = null
        private set
    protected var previewAspectRatioButton: RotatableImageView? = null
    var filterSelector: CameraFilterSelector? = null
    var beautySelector: CameraBeautySelector? = null
    protected var thumbnailView: ThumbnailView? = null
    protected var blurryToggle: RotatableTextView? = null
    protected var filterSelectorToggle: RotatableTextView? = null
    protected var beautySelectorToggle: RotatableTextView? = null

    var cameraHintContainer: GroupRotatableLinearLayout? = null
        private set
    internal var cameraGridLines: CameraGridLinesView? = null
    var countDownView: CountDownView? = null
        private set

    /**
     * Setting the flag drives the top hint: true shows the body hint, false fades it and the
     * makeup tip out.
     */
    var isBeautyBodyEnable = false
        set(value) {
            Logger.d(
                "PhotoChildView",
                "Change isBeautyBodyEnable state:$value hintIsVisible:${topStateHint?.let { it.visibility == VISIBLE }}"
            )
            // Returns only when the flag is unchanged and the hint's visibility already matches
            // it; e.g. true while the hint is hidden by a popup goes on to refill the text, so
            // callers can call this again to reshow it.
            if (field == value && topStateHint?.let { it.visibility == VISIBLE } == value) {
                return
            }
            field = value
            if (value) {
                beautyBodyDisableTips?.animate()?.cancel()
                //防止提示没有消失
                beautyBodyDisableTips?.visibility = GONE
                // inflateTopStateHint inflates and positions the hint on first use, so the text
                // can be set even if the hint never existed.
                inflateTopStateHint()?.text = beautyBodyEnableHintText
                // With a settings popup open the hint only gets its text;
                // setSettingPopWinShowing(false) fades it in later.
                if (!isSettingPopWinShowing) {
                    inflateTopStateHint()?.animateAlphaIn()
                }
            } else {
                //美体关闭时 隐藏美体提示
                if (topStateHint?.text == beautyBodyEnableHintText) {
                    // Fades out only when the hint shows the body text, so other messages that
                    // share the top hint stay visible.
                    topStateHint?.animateAlphaOut(duration = 500L)
                }
                if (beautyBodyDisableTips?.text == resources.getString(R.string.photo_makeup_disable_tips)) {
                    beautyBodyDisableTips?.animateAlphaOut(duration = 500L)
                }
            }
        }

    /**
     * Opening a popup hides the top hint; closing it reshows the body hint when the flag is on,
     * otherwise defers to restoreMakeupHintState, which is empty here and left for subclasses.
     */
    protected fun setSettingPopWinShowing(isSettingPopWinShowing: Boolean) {
        this.isSettingPopWinShowing = isSettingPopWinShowing
        if (isSettingPopWinShowing) {
            topStateHint?.visibility = GONE
        } else if (isBeautyBodyEnable) {
            inflateTopStateHint()?.text = beautyBodyEnableHintText
            inflateTopStateHint()?.animateAlphaIn()
        } else {
            restoreMakeupHintState()
        }
    }

    /**
     * Lets callers outside this class set the capture source that doCapturePicture reports.
     */
    fun setCapturePictureType(capturePictureType: Int) {
        this.capturePictureType = capturePictureType
    }

    protected fun setCctHint(cctHint: TextView?) {
        this.cctHint = cctHint
    }

    /**
     * Fills the guest default and current values of each beauty mode in place from stored
     * profiles: FACE modes take defaults from currentFaceType's profile and current values from
     * changeFaceType's, falling back to 0; BODY modes use BeautyBodyManager with a fallback of 30.
     * CLEAR modes and keys other than FACE and BODY are left as they are, and a null map does
     * nothing. The nested try/finally blocks make profile.stop and Trace.endSection run even when
     * an exception escapes.
     */
    fun loadBeautyData(
        beautyDataMap: HashMap<String, ArrayList<CameraBeautySelector.BeautyMode>>?,
        currentFaceType: String,
        changeFaceType: String? = null
    ) {
        val systraceTextName = "LoadBeautyData time on beautyDataMap size: ${beautyDataMap?.size} "
        val profile = AppProfile(systraceTextName)
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(systraceTextName)
                }
                val currentBeautyProfile = BeautyProfileManager.getParamsByFaceType(currentFaceType)
                val changeBeautyProfile = BeautyProfileManager.getParamsByFaceType(changeFaceType)
                Logger.d(
                    "PhotoChildView",
                    "LoadBeautyData currentFaceType:$currentFaceType changeFaceType:$changeFaceType \n beautyProfileParams:$changeBeautyProfile"
                )
                // The map returned by mapKeys is not used; the lambda visits each entry once and
                // mutates its BeautyMode objects.
                beautyDataMap?.mapKeys {
                    when (it.key) {
                        PhotoBeautyType.FACE.typeId -> {
                            it.value.forEach { mode ->
                                if (mode.modelId != PhotoBeautyFaceModel.CLEAR.modelId) {
                                    // Example: a FACE mode whose id is absent from the current
                                    // face type's profile gets a default of 0, while its current
                                    // value still comes from the changeFaceType profile.
                                    mode.guestDefaultValue = currentBeautyProfile?.getByBeautyId(mode.modelId) ?: 0
                                    mode.setGuestCurrentValue(changeBeautyProfile?.getByBeautyId(mode.modelId) ?: 0)
                                }
                            }
                        }
                        PhotoBeautyType.BODY.typeId -> {
                            it.value.forEach { mode ->
                                if (mode.modelId != PhotoBeautyFaceModel.CLEAR.modelId) {
                                    mode.guestDefaultValue = BeautyBodyManager.getDefaultBodyParam()?.getByBeautyId(mode.modelId) ?: 30
                                    mode.setGuestCurrentValue(BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId(mode.modelId) ?: 30)
                                }
                            }
                        }
                    }
                }
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Wraps the base onStart in an AppProfile measurement and, when systrace is enabled, a named
     * trace section; the finally blocks close both even if super.onStart throws.
     */
    override fun onStart() {
        Logger.d("PhotoChildView", "PhotoChildView onStart")
        val profile = AppProfile("PhotoChildView.onStart()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PhotoChildView.onStart()")
                }
                super.onStart()
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Binds the inflated layout: caches the root, PhotoView and resources, finds the fixed
     * controls and sets this view as their click listener, registers for thumbnails, then applies
     * the saved aspect ratio and flash state. The order matters, since the stub inflaters and
     * onAspectRatioSelected read rootView, resources and mode state set here.
     */
    override fun onViewCreated(view: android.view.View) {
        Logger.d("PhotoChildView", "onViewCreated")
        val profile = AppProfile("PhotoChildView.onViewCreated()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PhotoChildView.onViewCreated()")
                }
                super.onViewCreated(view)
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Init views")
                    }
                    // Set before onAspectRatioSelected runs below, so that call lays out the
                    // stored ratio instead of returning early for an unchanged ratio.
                    isOnCreate = true
                    rootView = view
                    // The cast throws ClassCastException if the parent view is not a PhotoView.
                    photoView = parentView as PhotoView
                    resources = context.resources
                    photoView?.shutterButton?.setOnClickListener(this)
                    previewAspectRatioButton = view.findViewById(R.id.preview_aspect_ratio_button)
                    previewAspectRatioButton?.setOnClickListener(this)
                    topRoot = view.findViewById(R.id.camera_top_root)

                    cameraSettingButton = view.findViewById(R.id.camera_setting)
                    // The layout must contain camera_setting and camera_switch; the !! calls throw
                    // NullPointerException otherwise.
                    cameraSettingButton!!.setOnClickListener(this)
                    cameraFlashIcon = view.findViewById(R.id.camera_flash_icon)
                    cameraDelayText = view.findViewById(R.id.camera_delay_text)
                    cameraSwitch = view.findViewById(R.id.camera_switch)
                    cameraSwitch!!.setOnClickListener(this)

                    bottomRoot = view.findViewById(R.id.bottom_root)
                    // 底部区域，同时调整到 Navigation 上面来
                    (bottomRoot!!.layoutParams as RelativeLayout.LayoutParams).topMargin -=
                        DeviceUtil.getNavigationBarHeight(CameraApplication.context)

                    thumbnailView = view.findViewById(R.id.camera_thumbnail)
                    thumbnailView?.setOnClickListener(this)
                    // The mode's thumbnail manager feeds the thumbnail view, while the activity's
                    // manager is the one this view listens to below.
                    val thumbnailManager = mode.thumbnailManager
                    thumbnailView?.setThumbnailManager(thumbnailManager)

                    blurryToggle = view.findViewById(R.id.camera_blurry_toggle)

                    filterSelectorToggle = view.findViewById(R.id.filter_selector_toggle)
                    filterSelectorToggle?.setOnClickListener(this)

                    beautySelectorToggle = view.findViewById(R.id.beauty_selector_toggle)
                    beautySelectorToggle?.setOnClickListener(this)

                    // Registered here and removed in onDestroyView, so onThumbnailChanged only
                    // reaches a view that is still alive.
                    cameraActivity.thumbnailManager.addThumbnailListener(this)
                    photoView?.showCurrentModeView()
                    // At orientation 0 nothing is applied; otherwise the root's rotatable children
                    // are turned to the current device orientation.
                    if (cameraActivity.currentOrientation != 0) {
                        (rootView as RotatableRelativeLayout).onDeviceOrientationChanged(
                            cameraActivity.currentOrientation,
                            false
                        )
                    }
                    // Inflating the tip here also lays it over the preview area, so later tips
                    // appear in place; it starts hidden.
                    inflateBeautyBodyDisableTips()?.visibility = GONE
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Update aspect ratio ui")
                    }
                    // Runs the full ratio layout (shade, hint positions, centered views) for the
                    // stored ratio; isOnCreate makes it skip the early return and the panel reset.
                    onAspectRatioSelected(mode.aspectRatio.get())
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                // Resets the per-session degree analytics to 0 each time the view is created.
                AnalyticsHelper.setStyleFilterDegreeAnalytics(0)
                AnalyticsHelper.setStyleMakeupDegreeAnalytics(0)
                AnalyticsHelper.setMovieDegreeParamsAnalytics(0)
                AnalyticsHelper.setLightDegreeParamsAnalytics(0)

                // When the battery is too low for flash, both stored flash modes are forced to OFF
                // before the flash icon is drawn below, so the icon shows off.
                if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
                    PhotoChildPreferences.flashModeOfFront.set(FlashMode.OFF)
                    PhotoChildPreferences.flashModeOfBack.set(FlashMode.OFF)
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Update flash ui")
                    }
                    updateFlashUi(mode.flashModeProvider.get())
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                AnalyticsHelper.setBlurParamsAnalytics(0.0)
                AnalyticsHelper.setFlashParamsAnalytics(mode.flashModeProvider.get())
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Deferred until the first preview frame: the subclass inflates its own views first, then the
     * settings panel is queued for asynchronous inflation.
     */
    override fun onFirstFrameAvailable() {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Async inflate view")
            }
            asyncLayoutInflaterView()
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        asyncCameraSettingSelector()
    }

    /**
     * Inflates the ratio selector from its stub on first call and hides it. After inflation the
     * stub is replaced in the hierarchy, so later lookups find no stub; the cached field is
     * returned instead, and null is returned only if neither exists.
     */
    protected fun inflatePreviewAspectRationSelect(): AspectRatioSelector? {
        if (previewAspectRatioSelector == null) {
            val stub: ViewStub? = rootView.findViewById(R.id.stub_aspect_ratio_selector)
            if (stub != null) {
                Logger.d("PhotoChildView", "inflate previewAspectRatioSelector")
                stub.inflate()
                previewAspectRatioSelector = rootView.findViewById(R.id.preview_aspect_ratio_selector)
                // This view becomes the selector's callback, so a choice arrives in
                // onAspectRatioSelected.
                previewAspectRatioSelector?.aspectRatioSelectClick = this
                previewAspectRatioSelector?.visibility = GONE
            }
        }
        return previewAspectRatioSelector
    }

    /**
     * Lazily inflates the screen-top hint used for battery, temperature and storage messages; it
     * starts hidden and callers fade it in with animateInAndOut.
     */
    fun inflateScreenTopHint(): TextView? {
        if (screenTopHint == null) {
            val stub: ViewStub? = rootView.findViewById(R.id.stub_screen_top_hint)
            if (stub != null) {
                Logger.d("PhotoChildView", "inflate ScreenTopHint")
                stub.inflate()
                screenTopHint = rootView.findViewById(R.id.screen_top_hint)
                screenTopHint?.visibility = GONE
            }
        }
        return screenTopHint
    }

    /**
     * Unlike the other inflaters, this repositions the burst hint for the current ratio on every
     * call, not only on first inflation.
     */
    fun inflateBurstCaptureNumHint(): DrawTextView? {
        if (burstCaptureNumHint == null) {
            val stub: ViewStub? = rootView.findViewById(R.id.stub_burst_capture_num_hint)
            if (stub != null) {
                stub.inflate()
                burstCaptureNumHint = rootView.findViewById(R.id.burst_capture_num_hint)
            }
        }
        updateHintPositionAsRatio(mode.aspectRatio.get())
        return burstCaptureNumHint
    }

    /**
     * Opens the filter panel only when it exists and is not already visible, marking a panel as
     * open and scaling the shutter and side toggles down. In non-classic modes the selector is
     * cast to MovieFilterSelector, which throws if it is another type.
     */
    fun doShowFilter() {
        if (filterSelector?.visibility != VISIBLE) {
            if (filterSelector != null) {
                isFloatExist = true
                // The offset passed is previewHeight minus screenHeight, the same value the beauty
                // panel receives.
                filterSelector!!.show(cameraActivity.previewHeight - cameraActivity.screenHeight)
                filterSelector!!.onShow()
                filterSelector!!.setAutoHideCallBack(this)
                photoView?.shutterButton?.shutterButtonScale(true)
                if (mode is ClassicMode) {
                    Analytics.putString("list", "\u98ce\u683c")
                } else {
                    if (filterSelector is MovieFilterSelector
                        && (filterSelector as MovieFilterSelector).currentFilterType?.typeId == "GY"
                    ) {
                        Analytics.putString("list", "\u5149\u5f71")
                    } else {
                        Analytics.putString("list", "\u6ee4\u955c")
                    }
                    (filterSelector as MovieFilterSelector).setFilerTypeSelect(
                        if ((currentFilterMode?.algorithmId ?: 0) >= MaterialDataManager.Model.SHADOW.algorithmBaseId) "GY" else "LJ"
                    )
                }
                photoView?.hideAllView()
                thumbnailView?.animateScaleChange()
                blurryToggle?.animateScaleChange()
                filterSelectorToggle?.animateScaleChange()
                beautySelectorToggle?.animateScaleChange()
                bottomRoot?.visibility = GONE
            }
        }
    }

    /**
     * Every click first records the close analytics and calls recoverDefaultUiState with the
     * clicked view, so an open panel closes before the click acts. Passing the view keeps the
     * ratio or settings panel from being hidden before its own toggle checks visibility.
     */
    override fun onClick(v: android.view.View?) {
        AnalyticsHelper.setCloseParamsAnalytics("\u5c4f\u5e55")
        recoverDefaultUiState(v)
        when (v?.id) {
            R.id.shutter_button -> {
                photoView?.shutterButton?.shutterButtonScale(false)
            }
            // Calls doShowFilter, which opens the filter panel only when it exists and is not
            // already visible.
            R.id.filter_selector_toggle -> {
                doShowFilter()
            }
            // When the beauty panel is not inflated, only the toggles are scaled and the bottom
            // area hidden; the panel and isFloatExist stay unchanged.
            R.id.beauty_selector_toggle -> {
                if (beautySelector != null) {
                    isFloatExist = true
                    beautySelector?.show(cameraActivity.previewHeight - cameraActivity.screenHeight)
                    beautySelector?.onShow()
                    beautySelector?.setAutoHideCallBack(this)
                    photoView?.shutterButton?.shutterButtonScale(true)
                    if (beautySelector?.currentType?.typeId == PhotoBeautyType.FACE.typeId) {
                        Analytics.putString("list", "\u9762\u90e8")
                    } else {
                        Analytics.putString("list", "\u5168\u8eab")
                    }
                    photoView?.hideAllView()
                }
                thumbnailView?.animateScaleChange()
                blurryToggle?.animateScaleChange()
                filterSelectorToggle?.animateScaleChange()
                beautySelectorToggle?.animateScaleChange()
                bottomRoot?.visibility = GONE
                AnalyticsHelper.onEventBeauty()
            }
            R.id.preview_aspect_ratio_button -> {
                // Example: with the selector visible, recoverDefaultUiState left it alone because
                // this button was clicked, so this branch hides it and clears the popup flag;
                // otherwise it inflates, syncs and shows it.
                if (previewAspectRatioSelector?.visibility == VISIBLE) {
                    previewAspectRatioSelector?.hide()
                    setSettingPopWinShowing(false)
                } else {
                    isFloatExist = true
                    setSettingPopWinShowing(true)
                    inflatePreviewAspectRationSelect()?.let { selector ->
                        selector.setCurrentAspectRatio(mode.aspectRatio.get())
                        selector.show()
                    }
                }
            }
            R.id.camera_setting -> {
                // Reading cameraSettingSelector re-runs initSettingUi before the visibility check.
                // If the panel has not finished inflating, show is a no-op but isFloatExist is
                // still set.
                if (cameraSettingSelector?.visibility == VISIBLE) {
                    cameraSettingContainer?.hide()
                    setSettingPopWinShowing(false)
                } else {
                    cameraSettingContainer?.show()
                    isFloatExist = true
                    setSettingPopWinShowing(true)
                }
            }
            R.id.camera_switch -> {
                Analytics.putString("switch_type", "\u70b9\u51fb\u6309\u94ae")
                switchCamera()
            }
        }
    }

    /**
     * When a two-finger zoom ends with the zoom bar shown, ends the zoom and records analytics;
     * the event is still passed to super.
     */
    override fun onMinorFingerUp(upEvent: MotionEvent): Boolean {
        if (upEvent.pointerCount <= 2 && mode.isZoomControlEnable()
            && cameraActivity.zoomControlBar.visibility == VISIBLE
        ) {
            Analytics.putString("zoom_focus", "\u6ed1\u52a8\u53d8\u7126")
            AnalyticsHelper.onEventZoom()
            mode.onZoomEnd()
        }
        return super.onMinorFingerUp(upEvent)
    }

    /**
     * The layout must contain stub_aec_satlux_hint: there is no null check on the stub, so a
     * missing stub throws on first call. Later calls return the cached view.
     */
    fun inflateAecSatLuxHint(): TextView? {
        if (aecSatLuxHint == null) {
            rootView.findViewById<ViewStub>(R.id.stub_aec_satlux_hint).inflate()
            aecSatLuxHint = rootView.findViewById(R.id.aec_satlux_hint)
        }
        return aecSatLuxHint
    }

    /**
     * Same lazy pattern as the AEC hint; setCctHint can supply the view instead, in which case no
     * stub is inflated.
     */
    fun inflateCCTHint(): TextView? {
        if (cctHint == null) {
            rootView.findViewById<ViewStub>(R.id.stub_cct_hint).inflate()
            cctHint = rootView.findViewById(R.id.cct_hint)
        }
        return cctHint
    }

    /**
     * Lazily inflates the shared tip view, hides it and sizes it to the current preview area. The
     * layout step runs whenever the field was null on entry, and does nothing if the stub was
     * missing.
     */
    fun inflateBeautyBodyDisableTips(): RotatableTextView? {
        if (beautyBodyDisableTips == null) {
            val stub: ViewStub? = rootView.findViewById(R.id.stub_beauty_body_disable_tips)
            if (stub != null) {
                stub.inflate()
                beautyBodyDisableTips = rootView.findViewById(R.id.beauty_body_disable_tips)
                beautyBodyDisableTips?.visibility = GONE
            }
            val previewArea = mode.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get()).previewArea
            setViewInMiddleAsPreviewArea(arrayOf(MiddleViewLayoutBean(beautyBodyDisableTips)), previewArea)
        }
        return beautyBodyDisableTips
    }

    /**
     * Inflates the count-down view once, hidden, with this view as its listener and the current
     * orientation applied, then sizes it to the preview area like the other centered views.
     */
    fun inflateCountDownView(): CountDownView? {
        if (countDownView == null) {
            val stub: ViewStub? = rootView.findViewById(R.id.stub_delay_capture_count_down)
            if (stub != null) {
                stub.inflate()
                countDownView = rootView.findViewById(R.id.delay_capture_count_down)
                countDownView?.visibility = GONE
                countDownView?.setCountDownListener(this)
                countDownView?.onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
            }
            val previewArea = mode.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get()).previewArea
            setViewInMiddleAsPreviewArea(arrayOf(MiddleViewLayoutBean(countDownView)), previewArea)
        }
        return countDownView
    }

    /**
     * Inflates the top hint hidden and moves it to the margin for the current ratio; later calls
     * return the cached view without repositioning.
     */
    protected fun inflateTopStateHint(): TextView? {
        if (topStateHint == null) {
            val stub: ViewStub? = rootView.findViewById(R.id.stub_top_state_hint)
            if (stub != null) {
                stub.inflate()
                topStateHint = rootView.findViewById(R.id.top_state_hint)
                topStateHint?.visibility = GONE
            }
            updateHintPositionAsRatio(mode.aspectRatio.get())
        }
        return topStateHint
    }

    /**
     * The grid is laid out with isTakeOutBottomHeight false, so it always spans the whole preview
     * area with no bottom margin.
     */
    fun inflateCameraGridLines(): CameraGridLinesView? {
        if (cameraGridLines == null) {
            val stub: ViewStub? = rootView.findViewById(R.id.stub_camera_grid_lines_view)
            if (stub != null) {
                stub.inflate()
                cameraGridLines = rootView.findViewById(R.id.camera_grid_lines_view)
                cameraGridLines?.visibility = GONE
            }
            val previewArea = mode.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get()).previewArea
            setViewInMiddleAsPreviewArea(arrayOf(MiddleViewLayoutBean(cameraGridLines, false)), previewArea)
        }
        return cameraGridLines
    }

    // Refreshes the setting panel and disables the flash options while the battery is low
    protected val cameraSettingSelector: SettingLayoutContainer?
        get() {
            initSettingUi()
            if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
                cameraSettingContainer?.flashModeOn?.isEnabled = false
                cameraSettingContainer?.flashModeAuto?.isEnabled = false
            } else {
                cameraSettingContainer?.flashModeOn?.isEnabled = true
                cameraSettingContainer?.flashModeAuto?.isEnabled = true
            }
            return cameraSettingContainer
        }

    /**
     * Inflates the settings panel off the main thread once; the finished callback runs on the main
     * thread, adds the view to the root hidden, attaches the listener and sets its margins. Until
     * that callback runs, cameraSettingContainer is null and every use of it is a no-op.
     */
    private fun asyncCameraSettingSelector() {
        if (cameraSettingContainer == null) {
            AsyncLayoutInflater(context).inflate(
                R.layout.stub_setting_selector,
                rootView as ViewGroup,
                object : AsyncLayoutInflater.OnInflateFinishedListener {
                    override fun onInflateFinished(inflateView: android.view.View, resid: Int, parent: ViewGroup?) {
                        val profile = AppProfile("InitSetting")
                        try {
                            profile.start()
                            try {
                                if (isSystraceEnabled()) {
                                    Trace.beginSection("InitSetting")
                                }
                                parent?.addView(inflateView)
                                inflateView.visibility = GONE
                                cameraSettingContainer = inflateView as SettingLayoutContainer
                                cameraSettingContainer?.setSettingListener(cameraSettingListener)
                                cameraSettingContainer?.let { container ->
                                    val params = RelativeLayout.LayoutParams(cameraSettingContainer?.layoutParams)
                                    // The left and right margins both use the right-margin
                                    // dimension, the top uses its own dimension, and the bottom
                                    // margin is kept.
                                    params.setMargins(
                                        resources.getDimensionPixelOffset(R.dimen.setting_pop_win_right_margin),
                                        resources.getDimensionPixelOffset(R.dimen.setting_pop_win_top_margin),
                                        resources.getDimensionPixelOffset(R.dimen.setting_pop_win_right_margin),
                                        params.bottomMargin
                                    )
                                    container.layoutParams = params
                                }
                                initSettingUi()
                            } finally {
                                if (isSystraceEnabled()) {
                                    Trace.endSection()
                                }
                            }
                        } finally {
                            profile.stop()
                        }
                    }
                })
        }
    }

    /**
     * Lazily inflates the hint container with its normal and bottom hint views; the container
     * starts hidden, and the current orientation is applied whenever the field was null on entry.
     */
    protected fun inflateCameraHintContainer(): GroupRotatableLinearLayout? {
        if (cameraHintContainer == null) {
            val stub: ViewStub? = rootView.findViewById(R.id.stub_state_hint)
            if (stub != null) {
                Logger.d("PhotoChildView", "inflate cameraHintContainer")
                stub.inflate()
                cameraHintContainer = rootView.findViewById(R.id.state_hint_container)
                cameraHintContainer!!.visibility = GONE
                normalStateHintView = rootView.findViewById(R.id.state_hint_normal)
                bottomStateHintView = rootView.findViewById(R.id.state_hint_bottom)
            }
            cameraHintContainer?.onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
        }
        return cameraHintContainer
    }

    /**
     * When the activity flags a skipped first pause, nothing is reset. Otherwise dialogs close,
     * the body flag turns off (fading its hints), open panels close, and a running count-down is
     * cancelled so no capture fires after the pause.
     */
    override fun onPause() {
        super.onPause()
        Logger.d("PhotoChildView", "PhotoChildView onPause")
        if (cameraActivity.skipFirstPause) {
            return
        }
        cameraActivity.dismissDialog()
        isBeautyBodyEnable = false
        recoverDefaultUiState()
        if (countDownView?.isCountingDown == true) {
            countDownView?.cancelCountDown()
        }
    }

    override fun onStop() {
        super.onStop()
        Logger.d("PhotoChildView", "PhotoChildView onStop")
    }

    /**
     * Drops every reference to lazily inflated views and panels, so the next view creation
     * inflates and binds fresh ones instead of reusing views of the old layout.
     */
    override fun onDetach() {
        super.onDetach()
        Logger.d("PhotoChildView", "onDetach")
        filterSelector = null
        beautySelector = null
        cameraSettingContainer = null
        normalStateHintView = null
        bottomStateHintView = null
        cameraHintContainer = null
        previewAspectRatioSelector = null
        screenTopHint = null
        cameraGridLines = null
        countDownView = null
        topStateHint = null
        beautyBodyDisableTips = null
        burstCaptureNumHint = null
        filterSelector = null
        beautySelector = null
        aecSatLuxHint = null
    }

    /**
     * After a camera opens, updates the mode name for the facing, reapplies flash (routed through
     * the temperature check if flash is on while hot), reshows the current filter hint, and sets
     * the switch button's content description from the camera characteristics.
     */
    override fun onCameraOpened(cameraId: String) {
        super.onCameraOpened(cameraId)
        if (mode.cameraFacing.get() == CameraFacing.FRONT) {
            photoView?.photoModeSelector?.updateModeName(true)
        } else {
            photoView?.photoModeSelector?.updateModeName(false)
        }
        if (mode.flashModeProvider.get() != FlashMode.OFF && CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
            onTemperatureChange()
        } else {
            updateFlashUi(mode.flashModeProvider.get())
        }
        showCurrentFilterModeHint()
        val info = mode.camera?.cameraInfo
        cameraSwitch?.contentDescription =
            if (info?.cameraCharacteristics?.isFacingFront() == true) "FRONT" else "BACK"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cameraActivity.thumbnailManager.removeThumbnailListener(this)
    }

    /**
     * Acts only when the low-battery state has changed. On low battery it shows the hint, forces
     * flash OFF and disables the on and auto options, selecting code 1 (off) in the panel; on
     * recovery it fades the hint and re-enables the options.
     */
    override fun onBatteryChange() {
        if (CameraPerformancePreferences.isLowerBatteryStateChange.get()) {
            if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
                inflateScreenTopHint()?.text = context.getText(R.string.common_battery_low_flash)
                inflateScreenTopHint()?.animateInAndOut()
                setFlashMode(FlashMode.OFF)
                cameraSettingContainer?.flashModeOn?.isEnabled = false
                cameraSettingContainer?.flashModeAuto?.isEnabled = false
                cameraSettingContainer?.setFlashMode(1)
            } else {
                screenTopHint?.animateAlphaOut()
                cameraSettingContainer?.flashModeOn?.isEnabled = true
                cameraSettingContainer?.flashModeAuto?.isEnabled = true
            }
        }
    }

    /**
     * While hot, the hint is skipped if the battery hint already owns the screen-top hint or the
     * call came from the thermal receiver, and the panel is set to code 1 (off) and hidden. When
     * cool, only this message is faded, leaving other screen-top messages.
     */
    override fun onTemperatureChange(isThermalReceiver: Boolean) {
        Logger.d("PhotoChildView", "onTemperatureChange isThermalReceiver:$isThermalReceiver")
        if (CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
            if (!CameraPerformancePreferences.isFlashBatteryLow.get() && !isThermalReceiver) {
                inflateScreenTopHint()?.text = context.getText(R.string.common_template_hight)
                inflateScreenTopHint()?.animateInAndOut()
            }
            // Flash is forced off while the device is too hot
            cameraSettingContainer?.setFlashMode(1)
            cameraSettingContainer?.visibility = GONE
            setFlashMode(FlashMode.OFF)
        } else {
            if (screenTopHint?.text == context.getText(R.string.common_template_hight)) {
                screenTopHint?.animateAlphaOut()
            }
            cameraSettingContainer?.flashModeOn?.isEnabled = true
            cameraSettingContainer?.flashModeAuto?.isEnabled = true
        }
    }

    /**
     * A long press of the remote key starts the shutter's long-press path; the matching release in
     * onBleKeyLongPressUp stops it.
     */
    override fun onBleKeyLongPress() {
        super.onBleKeyLongPress()
        Logger.d("PhotoChildView", "on onBleKeyLongPress")
        Analytics.putString("shoot_way", "\u9065\u63a7\u5668")
        photoView?.shutterButton?.setShutterLongPress()
    }

    override fun onBleKeyLongPressUp() {
        super.onBleKeyLongPressUp()
        Logger.d("PhotoChildView", "on onBleKeyLongPressUp")
        capturePictureType = 4
        photoView?.shutterButton?.setShutterLongPressStop()
    }

    /**
     * Shows the shutter as pressed at half opacity; onBleKeyUp restores it and captures.
     */
    override fun onBleKeyDown() {
        photoView?.shutterButton?.alpha = 0.5f
        photoView?.shutterButton?.isPressed = true
    }

    /**
     * Releasing the remote key clears the pressed and long-press state, then captures through
     * readyTakePictureClick with type 4, which may start a count-down instead.
     */
    override fun onBleKeyUp() {
        photoView?.shutterButton?.alpha = 1.0f
        photoView?.shutterButton?.longPressed = false
        photoView?.shutterButton?.isPressed = false
        capturePictureType = 4
        readyTakePictureClick()
    }

    /**
     * Returns true only when recoverDefaultUiState closed a panel, so back is consumed by the
     * first press and passed on otherwise.
     */
    override fun onBackPressed(): Boolean {
        Logger.d("PhotoChildView", "onBackPressed")
        AnalyticsHelper.setCloseParamsAnalytics("back")
        return recoverDefaultUiState()
    }

    /**
     * Volume keys are consumed here. With volume capture on, key-up triggers the capture (key-down
     * only shows the press); with it off, key-up ends a shown zoom. Other keys go to super, and
     * all keys are swallowed during a shutter long press or while a classic-mode guide dialog is
     * pending.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.d("PhotoChildView", "onKeyUp:$keyCode  longPress:${photoView?.shutterButton?.longPressed == true}")
        if (photoView?.shutterButton?.longPressed == true) {
            return true
        }
        if (!isGuidePassed()) {
            return true
        }
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event)
        }
        if (PhotoChildPreferences.isVolKeyCaptureEnabled.get()) {
            capturePictureType = 2
            readyTakePictureClick(keyCode)
            photoView?.shutterButton?.longPressed = false
            photoView?.shutterButton?.isPressed = false
        } else if (mode.isZoomControlEnable() && cameraActivity.zoomControlBar.isShown) {
            mode.onZoomEnd()
            Analytics.putString("zoom_focus", "\u6309\u94ae\u53d8\u7126")
            AnalyticsHelper.onEventZoom()
        }
        return true
    }

    /**
     * With volume capture on, key-down only presses the shutter visually and key-up captures.
     * Otherwise volume up and down step the zoom, unless a count-down is running or classic HD
     * quality is on, where HD zoom tips are shown instead.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (photoView == null) {
            return false
        }
        Logger.d("PhotoChildView", "onKeyDown:$keyCode  longPress:${photoView?.shutterButton?.longPressed == true}")
        if (photoView?.shutterButton?.longPressed == true) {
            return true
        }
        if (!isGuidePassed()) {
            return true
        }
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event)
        }
        if (PhotoChildPreferences.isVolKeyCaptureEnabled.get()) {
            photoView?.shutterButton?.isPressed = true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mode.isZoomControlEnable() && countDownView?.isCountingDown != true) {
                // Zoom is not available while HD quality is on
                if (mode is ClassicMode && mode.isHdQualityEnabled.get()) {
                    mode.view.showHDZoomTips()
                    return true
                }
                cameraActivity.zoomControlBar.upZoomIndex()
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mode.isZoomControlEnable()) {
            if (countDownView?.isCountingDown != true) {
                if (mode is ClassicMode && mode.isHdQualityEnabled.get()) {
                    mode.view.showHDZoomTips()
                    return true
                }
                cameraActivity.zoomControlBar.downZoomIndex()
            }
        }
        return true
    }

    /**
     * Starts the shutter long press only when volume capture is on; the key is still passed to
     * super either way.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.d("PhotoChildView", "onKeyLongPress $keyCode")
        if (PhotoChildPreferences.isVolKeyCaptureEnabled.get()) {
            Analytics.putString("shoot_way", "\u97f3\u91cf")
            photoView?.shutterButton?.setShutterLongPress()
        }
        return super.onKeyLongPress(keyCode, event)
    }

    /**
     * The zoom analytics check reads CameraPreferences while the branch below reads
     * PhotoChildPreferences. The event goes to super only when volume capture is off and the
     * shutter is not long-pressed; otherwise the long press stops and the key is consumed.
     */
    override fun onKeyLongPressStop(keyCode: Int, event: KeyEvent?): Boolean {
        if (!CameraPreferences.isVolKeyCaptureEnabled.get()
            && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        ) {
            Analytics.putString("zoom_focus", "\u6309\u94ae\u53d8\u7126")
            AnalyticsHelper.onEventZoom()
        }
        Logger.d("PhotoChildView", "onKeyLongPressStop $keyCode")
        if (!PhotoChildPreferences.isVolKeyCaptureEnabled.get() && photoView?.shutterButton?.longPressed != true) {
            return super.onKeyLongPressStop(keyCode, event)
        }
        photoView?.shutterButton?.setShutterLongPressStop()
        return true
    }

    /**
     * Called through the activity thumbnail manager registered in onViewCreated.
     */
    override fun onThumbnailChanged(thumbnail: Bitmap) {
        thumbnailView?.refreshThumbnail(thumbnail)
    }

    override fun onPreviewAreaChanged(previewArea: Rect) {
        super.onPreviewAreaChanged(previewArea)
        Logger.d("PhotoChildView", "onPreviewAreaChanged() called with: previewArea = $previewArea")
    }

    /**
     * Codes -1 to -4 each show their own storage message and return true; any other value,
     * positive or not, shows nothing and returns false.
     */
    fun onStorageSpaceError(storageSpace: Long): Boolean {
        when (storageSpace) {
            -1L -> {
                inflateScreenTopHint()?.text = context.getText(R.string.common_media_no_storage)
                inflateScreenTopHint()?.animateInAndOut()
                return true
            }
            -2L -> {
                inflateScreenTopHint()?.text = context.getText(R.string.common_media_preparing_sd)
                inflateScreenTopHint()?.animateInAndOut()
                return true
            }
            -3L -> {
                inflateScreenTopHint()?.text = context.getText(R.string.common_media_access_sd_fail)
                inflateScreenTopHint()?.animateInAndOut()
                return true
            }
            -4L -> {
                inflateScreenTopHint()?.text = context.getText(R.string.common_media_space_is_low)
                inflateScreenTopHint()?.animateInAndOut()
                return true
            }
        }
        return false
    }

    /**
     * Always hides the hint container and its hint views. When a panel is open it clears
     * isFloatExist, closes the popup flag, reshows the mode controls with animation, ends
     * analytics for whichever selector was visible, and hides the panels; it returns true only in
     * that case.
     */
    open fun recoverDefaultUiState(view: android.view.View? = null): Boolean {
        Logger.d("PhotoChildView", "recoverDefaultState:${view?.id}")
        cameraHintContainer?.visibility = GONE
        normalStateHintView?.visibility = GONE
        bottomStateHintView?.visibility = GONE
        if (isFloatExist) {
            isFloatExist = false
            setSettingPopWinShowing(false)
            photoView?.showCurrentModeView()
            bottomRoot?.animateAlphaIn()
            thumbnailView?.animateRecover(350L)
            blurryToggle?.animateRecover(350L)
            filterSelectorToggle?.animateRecover(350L)
            beautySelectorToggle?.animateRecover(350L)
            // Visibility is checked before the selectors are hidden below, so the analytics name
            // the panel that was actually open.
            if (beautySelector?.visibility == VISIBLE) {
                AnalyticsHelper.onEventCloseBeauty()
                AnalyticsHelper.onMiStatTrackPageEnd("beauty_profile_panel_of_classic")
            } else if (filterSelector?.visibility == VISIBLE) {
                AnalyticsHelper.onEventCloseFilter()
                AnalyticsHelper.onMiStatTrackPageEnd("style_panel_of_classic")
            }
            filterSelector?.hide()
            filterSelector?.onHide()
            beautySelector?.hide()
            beautySelector?.onHide()
            // The clicked toggle handles its own panel
            if (view?.id != R.id.preview_aspect_ratio_button) {
                previewAspectRatioSelector?.hide()
            }
            if (view?.id != R.id.camera_setting) {
                cameraSettingContainer?.hide()
            }
            return true
        }
        return false
    }

    /**
     * Shows the hint container at once and the filter name 100 ms later on the main thread.
     */
    private fun showCurrentFilterModeHint() {
        if (currentFilterMode != null && currentFilterPosition != -1) {
            inflateCameraHintContainer()?.visibility = VISIBLE
            ThreadManager.runOnMainThreadDelayed({
                showHint(currentFilterMode?.getName(context))
            }, 100L)
        }
    }

    /**
     * Fades the container in and out, sets the main hint, hides the shared tip so the two do not
     * overlap, and shows the bottom hint only when bottomHint is not null.
     */
    protected fun showHint(
        hint: String?,
        bottomHint: String? = null,
        hintView: RotatableTextView? = normalStateHintView,
        bottomHintView: RotatableTextView? = bottomStateHintView,
        hintContainer: GroupRotatableLinearLayout? = inflateCameraHintContainer()
    ) {
        hintContainer?.animationAlphaInAndOut()
        hintView?.text = hint
        hintView?.visibility = VISIBLE
        inflateBeautyBodyDisableTips()?.visibility = GONE
        if (bottomHint == null) {
            bottomHintView?.visibility = GONE
        } else {
            bottomHintView?.visibility = VISIBLE
            bottomHintView?.text = bottomHint
        }
    }

    /**
     * Closes panels first, then returns when the shutter mode is 2. A running count-down is
     * cancelled, so a second press stops the timer instead of capturing; DELAY_0 captures at once;
     * any other delay starts the count-down whose finish calls doCapturePicture.
     */
    open fun readyTakePictureClick(keyCode: Int = 0) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Analytics.putString("shoot_way", "\u97f3\u91cf")
        }
        Logger.d("PhotoChildView", "readyTakePictureClick $keyCode")
        recoverDefaultUiState()
        if (photoView?.shutterButton?.mode == 2) {
            return
        }
        val capture = mode.delayCaptureTime.get()
        AnalyticsHelper.setDelayCaptureParamsAnalytics(capture)
        if (countDownView?.isCountingDown == true) {
            countDownView?.cancelCountDown()
        } else if (capture == DelayCapture.DELAY_0) {
            doCapturePicture()
        } else {
            inflateCountDownView()?.startCountDown(capture.value)
            hideWideConfirmHint()
        }
    }

    fun hideWideConfirmHint() {
        if (mode is ClassicMode) {
            mode.hideWideConfirmHint()
        }
    }

    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        cameraActivity.captureImageMoment.flashShow()
    }

    /**
     * Each type from 1 to 4 calls mode.capture, and all but 2 tag the shoot way; type 2 was tagged
     * in readyTakePictureClick. Any other value records the shoot analytics without capturing.
     */
    open fun doCapturePicture() {
        Logger.d("PhotoChildView", "doCapturePicture")
        AnalyticsHelper.setShootParamsAnalytics(isBeautyBodyEnable, mode, false, mode.currentCameraId)
        when (capturePictureType) {
            1 -> {
                Analytics.putString("shoot_way", "\u70b9\u5c4f")
                mode.capture()
            }
            2 -> {
                mode.capture()
            }
            3 -> {
                Analytics.putString("shoot_way", "\u5c4f\u5e55\u5feb\u95e8")
                mode.capture()
            }
            4 -> {
                Analytics.putString("shoot_way", "\u9065\u63a7\u5668")
                mode.capture()
            }
        }
        AnalyticsHelper.setPendingCaptures(mode.counting)
        AnalyticsHelper.onEventShoot()
    }

    /**
     * Returns true when the request was refused: e.g. ON while the flash temperature is high goes
     * to onTemperatureChange, which forces OFF, and the icon is not set to ON. OFF or a cool
     * device only updates the icon and returns false.
     */
    open fun setFlashMode(flashMode: FlashMode): Boolean {
        if (flashMode != FlashMode.OFF && CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
            onTemperatureChange()
            return true
        }
        updateFlashUi(flashMode)
        return false
    }

    protected open fun setDelayCaptureMode(delayCaptureTime: DelayCapture) {
        onDelayCaptureUpdate(delayCaptureTime)
    }

    fun setShutterButtonMode(shutterMode: Int) {
        photoView?.shutterButton?.mode = shutterMode
    }

    /**
     * INVISIBLE keeps the top hint's layout space while it is hidden; the grid is hidden and the
     * flash analytics recorded. Subclasses add the actual switch.
     */
    open fun switchCamera() {
        prepareGaussianBlurTranslation()
        topStateHint?.visibility = INVISIBLE
        AnalyticsHelper.setFlashParamsAnalytics(mode.flashModeProvider.get())
    }

    /**
     * Resets only the photo child setting preferences; the UI is not refreshed here.
     */
    internal open fun onRecoverDefaultSetting() {
        Logger.d("PhotoChildView", "onRecoverDefaultSetting")
        PhotoChildPreferences.resetSettingPreferences()
    }

    /**
     * Sets which rows of the settings panel are shown and syncs delay, flash and sound from the
     * mode and preferences. Before the panel is inflated the calls do nothing.
     */
    internal open fun initSettingUi() {
        cameraSettingContainer?.run {
            setCaptureSoundLayoutVisibility(VISIBLE)
            setBeautyLayoutVisibility(GONE)
            setFlashModeLayoutVisibility(VISIBLE)
            setFlashModeAutoVisibility(VISIBLE)
            setDelayModeLayoutVisibility(VISIBLE)
            setHdrLayoutVisibility(GONE)
            setOpenEyeLayoutVisibility(GONE)
            setEyeLayoutVisibility(GONE)
        }
        initSettingSelectorDelayCaptureUi(mode.delayCaptureTime.get(), true)
        initSettingSelectorFlashUi(mode.flashModeProvider.get(), true)
        cameraSettingContainer?.setCaptureSoundSwitch(PhotoChildPreferences.isTakePictureSoundEnabled.get(), true)
    }

    /**
     * Moves the preview shade to mask everything outside the preview area of the ratio, then sets
     * the ratio icon and bottom background. Example: previewWidth 1080 with an area right edge of
     * 1080 gives a right inset of 0; for 18:9 the bottom inset is 25 px larger.
     */
    private fun updateUiAsRatio(ratio: AspectRatio) {
        Logger.d("PhotoChildView", "updateUiAsRatio:${ratio.value}")
        val aspectRatioInfo = mode.getAspectRatioInfo(ratio, mode.cameraFacing.get())
        photoView?.updateUiAsRatio(aspectRatioInfo)
        if (aspectRatioInfo.aspectRatio == AspectRatio.RATIO_18_9) {
            cameraActivity.previewShade.setTargetValue(
                aspectRatioInfo.previewArea.left.toFloat(),
                cameraActivity.previewWidth.toFloat() - aspectRatioInfo.previewArea.right,
                aspectRatioInfo.previewArea.top.toFloat(),
                cameraActivity.previewHeight.toFloat() - aspectRatioInfo.previewArea.bottom + 25
            )
            cameraActivity.previewShade.runToTargetPosition()
        } else {
            cameraActivity.previewShade.setTargetValue(
                aspectRatioInfo.previewArea.left.toFloat(),
                cameraActivity.previewWidth.toFloat() - aspectRatioInfo.previewArea.right,
                aspectRatioInfo.previewArea.top.toFloat(),
                cameraActivity.previewHeight.toFloat() - aspectRatioInfo.previewArea.bottom
            )
            cameraActivity.previewShade.runToTargetPosition()
        }
        when (ratio) {
            AspectRatio.RATIO_1_1 -> {
                previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_1_1)
                bottomRoot?.setBackgroundResource(R.color.transparent)
            }
            AspectRatio.RATIO_4_3 -> {
                previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_4_3)
                bottomRoot?.setBackgroundResource(R.color.transparent)
            }
            // 16:9 and 18:9 share the same icon and the translucent black bottom background; 1:1
            // and 4:3 use a transparent one.
            AspectRatio.RATIO_16_9 -> {
                previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_18_9)
                bottomRoot?.setBackgroundResource(R.color.black_40)
            }
            AspectRatio.RATIO_18_9 -> {
                previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_18_9)
                bottomRoot?.setBackgroundResource(R.color.black_40)
            }
            else -> {
            }
        }
    }

    /**
     * AUTO hides the icon entirely; only OFF and ON show a small icon, and other modes leave it
     * unchanged.
     */
    fun updateFlashUi(flashMode: FlashMode) {
        when (flashMode) {
            FlashMode.OFF -> {
                cameraFlashIcon?.visibility = VISIBLE
                cameraFlashIcon?.setImageResource(R.drawable.ic_common_flash_off_small)
            }
            FlashMode.AUTO -> {
                cameraFlashIcon?.visibility = GONE
            }
            FlashMode.ON -> {
                cameraFlashIcon?.visibility = VISIBLE
                cameraFlashIcon?.setImageResource(R.drawable.ic_common_flash_on_small)
            }
            else -> {
            }
        }
    }

    /**
     * Panel flash codes are 1 for OFF, 2 for ON and 3 for AUTO, matching the mapping in
     * onFlashModeChanged.
     */
    protected fun initSettingSelectorFlashUi(flashMode: FlashMode, isInit: Boolean) {
        when (flashMode) {
            FlashMode.OFF -> cameraSettingContainer?.setFlashMode(1, isInit)
            FlashMode.AUTO -> cameraSettingContainer?.setFlashMode(3, isInit)
            FlashMode.ON -> cameraSettingContainer?.setFlashMode(2, isInit)
            else -> {
            }
        }
    }

    /**
     * On the back camera, HDR and flash are kept exclusive: HDR on forces flash off here, and
     * updateHdrUiIfNeeded turns HDR off when flash is on. isHdrOn is false unless overridden.
     */
    protected fun updateFlashUiIfNeeded() {
        if (mode.cameraFacing.get() == CameraFacing.BACK && isHdrOn()) {
            setFlashMode(FlashMode.OFF)
            cameraSettingContainer?.setFlashMode(1)
        }
    }

    protected fun updateHdrUiIfNeeded(flashMode: FlashMode) {
        if (mode.cameraFacing.get() == CameraFacing.BACK && flashMode != FlashMode.OFF) {
            setHdrMode(false)
            cameraSettingContainer?.setHdrSwitch(false)
        }
    }

    /**
     * Panel delay codes are 1, 2 and 3 for DELAY_0, DELAY_3 and DELAY_6, matching
     * onDelayModeChanged.
     */
    private fun initSettingSelectorDelayCaptureUi(capture: DelayCapture, isInit: Boolean) {
        when (capture) {
            DelayCapture.DELAY_0 -> cameraSettingContainer?.setDelayMode(1, isInit)
            DelayCapture.DELAY_3 -> cameraSettingContainer?.setDelayMode(2, isInit)
            DelayCapture.DELAY_6 -> cameraSettingContainer?.setDelayMode(3, isInit)
            else -> {
            }
        }
    }

    /**
     * Shows the delay label only for 3 s and 6 s; DELAY_0 hides it.
     */
    internal fun onDelayCaptureUpdate(delayCaptureTime: DelayCapture) {
        when (delayCaptureTime) {
            DelayCapture.DELAY_0 -> {
                cameraDelayText?.visibility = GONE
            }
            DelayCapture.DELAY_3 -> {
                cameraDelayText?.visibility = VISIBLE
                cameraDelayText?.text = resources.getString(R.string.common_setting_delay_3s)
            }
            DelayCapture.DELAY_6 -> {
                cameraDelayText?.visibility = VISIBLE
                cameraDelayText?.text = resources.getString(R.string.common_setting_delay_6s)
            }
            else -> {
            }
        }
    }

    /**
     * Picks top margins by comparing ratio values. An unknown ratio gives 0 for both hints, and
     * only views already inflated are moved; the rest get positioned when they are inflated.
     */
    private fun updateHintPositionAsRatio(ratio: AspectRatio) {
        val value = ratio.value
        var hintMarginTop = 0
        val burstNumHintTop: Int
        if (value == AspectRatio.RATIO_18_9.value) {
            hintMarginTop = resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_18_9)
            burstNumHintTop = resources.getDimensionPixelOffset(R.dimen.photo_burst_capture_num_hint_top_18_9)
        } else if (value == AspectRatio.RATIO_16_9.value) {
            hintMarginTop = resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_16_9)
            burstNumHintTop = resources.getDimensionPixelOffset(R.dimen.photo_burst_capture_num_hint_top_16_9)
        } else if (value == AspectRatio.RATIO_4_3.value) {
            hintMarginTop = resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_4_3)
            burstNumHintTop = resources.getDimensionPixelOffset(R.dimen.photo_burst_capture_num_hint_top_4_3)
        } else if (value == AspectRatio.RATIO_1_1.value) {
            hintMarginTop = resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_1_1)
            burstNumHintTop = resources.getDimensionPixelOffset(R.dimen.photo_burst_capture_num_hint_top_1_1)
        } else {
            burstNumHintTop = 0
        }
        topStateHint?.let {
            val params = RelativeLayout.LayoutParams(it.layoutParams)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            params.setMargins(params.leftMargin, hintMarginTop, params.rightMargin, params.bottomMargin)
            it.layoutParams = params
        }
        burstCaptureNumHint?.let {
            val params = RelativeLayout.LayoutParams(it.layoutParams)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            params.setMargins(params.leftMargin, burstNumHintTop, params.rightMargin, params.bottomMargin)
            it.layoutParams = params
        }
    }

    // Lays the views over the preview area, keeping clear of the bottom controls for tall ratios
    private fun setViewInMiddleAsPreviewArea(beans: Array<MiddleViewLayoutBean>, previewArea: Rect) {
        Logger.d(
            "PhotoChildView",
            "setViewInMiddleAsPreviewArea previewArea:$previewArea previewArea.height:${previewArea.height()} previewArea.height:${previewArea.width()}"
        )
        val ratio = (previewArea.height() * 1.0 / previewArea.width()).toFloat()
        for (bean in beans) {
            val bottomMargin = if ((ratio == AspectRatio.RATIO_16_9.value || ratio == AspectRatio.RATIO_18_9.value)
                && bean.isTakeOutBottomHeight
            ) {
                resources.getDimension(R.dimen.common_bottom_control_container_height).toInt()
            } else {
                0
            }
            Logger.d("PhotoChildView", "setViewInMiddleAsPreviewAreaCurrentBottom:$bottomMargin")
            val view = bean.view
            if (view != null) {
                val params = RelativeLayout.LayoutParams(bean.view?.layoutParams)
                params.height = previewArea.height()
                params.width = previewArea.width()
                params.setMargins(
                    previewArea.left,
                    previewArea.top,
                    cameraActivity.previewWidth - previewArea.right,
                    bottomMargin
                )
                view.layoutParams = params
            }
        }
    }

    private fun prepareGaussianBlurTranslation() {
        cameraGridLines?.visibility = GONE
    }

    /**
     * Selecting the ratio already in use after creation only hides the selector. Otherwise it
     * closes panels (except during creation), then reflows the shade, hints and centered views for
     * the new ratio's preview area and gives that area to the face view.
     */
    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        AnalyticsHelper.setSizeParamsAnalytics(aspectRatio)
        if (!isOnCreate && mode.aspectRatio.get() == aspectRatio) {
            previewAspectRatioSelector?.hide()
            return
        }
        val facing = mode.cameraFacing.get()
        val previewArea = mode.getAspectRatioInfo(aspectRatio, facing).previewArea
        photoView?.resetPhotoSubModeSelectorPosition(aspectRatio, isOnCreate)
        if (isOnCreate) {
            isOnCreate = false
        } else {
            recoverDefaultUiState()
        }
        updateUiAsRatio(aspectRatio)
        updateHintPositionAsRatio(aspectRatio)
        prepareGaussianBlurTranslation()
        // inflateCameraHintContainer inflates the container if needed; the other views are laid
        // out only if already inflated.
        setViewInMiddleAsPreviewArea(
            arrayOf(
                MiddleViewLayoutBean(countDownView),
                MiddleViewLayoutBean(beautyBodyDisableTips),
                MiddleViewLayoutBean(cameraGridLines, false),
                MiddleViewLayoutBean(inflateCameraHintContainer())
            ), previewArea
        )
        filterSelector?.setSeekBarMarginBottom(aspectRatio)
        cameraActivity.faceView?.previewArea?.set(previewArea)
    }

    /**
     * The hint shows the passed mode's name before the check, then a negative position clears the
     * stored mode while the stored position keeps that value; e.g. -1 leaves currentFilterMode
     * null and currentFilterPosition -1.
     */
    override fun onFilterModeSelect(currentFilterPosition: Int, currentFilterMode: CameraFilterSelector.FilterMode?) {
        Logger.d(
            "PhotoChildView",
            "onFilterModeSelect filterMode:${currentFilterMode?.nameCn} itemPosition:$currentFilterPosition"
        )
        this.currentFilterMode = currentFilterMode
        this.currentFilterPosition = currentFilterPosition
        showHint(currentFilterMode?.getName(context))
        this.currentFilterMode = if (currentFilterPosition < 0) null else currentFilterMode
    }

    override fun onFilterCloseClick() {
        AnalyticsHelper.setCloseParamsAnalytics("\u5173\u95ed\u6309\u94ae")
        recoverDefaultUiState()
    }

    /**
     * Records the selected mode id for "MB" and "QS" types; other types only hide the shared tip.
     */
    override fun onBeautyModeSelect(beautyMode: CameraBeautySelector.BeautyMode?, position: Int) {
        beautyBodyDisableTips?.visibility = GONE
        if (beautyMode?.typeId == "MB") {
            BeautyDataUtil.faceSelectModeId = beautyMode.modelId
        } else if (beautyMode?.typeId == "QS") {
            BeautyDataUtil.bodySelectModeId = beautyMode.modelId
        }
    }

    /**
     * Inflates the tip only to compare its text; the !! throws if the selector passes a null type.
     */
    override fun onBeautyTypeSelect(type: CameraBeautySelector.BeautyType?) {
        Logger.d("PhotoChildView", "onBeautyTypeSelect:${type?.typeId}")
        // Keep the HD zoom tips visible, hide any other tips
        if (inflateBeautyBodyDisableTips()?.text != resources.getString(R.string.photo_hd_zoom_disable_tips, "32")
            && inflateBeautyBodyDisableTips()?.text != resources.getString(R.string.photo_hd_zoom_disable_tips, "48")
        ) {
            beautyBodyDisableTips?.visibility = GONE
        }
        BeautyDataUtil.currentBeautyTypeId = type!!.typeId
    }

    /**
     * Returns false to block a slider change, showing the makeup limit tip at full opacity. Since
     * && binds tighter than ||, the CATCH_LIGHT_TYPE check applies only to CATCH_LIGHT; highlight,
     * shadow, tear tank and colour are blocked whenever a filter is set whose algorithmId is not
     * 400.
     */
    override fun doCheckSeekBarChangedCondition(
        beautyMode: CameraBeautySelector.BeautyMode,
        event: MotionEvent
    ): Boolean {
        Logger.d(
            "PhotoChildView",
            "doCheckSeekBarChangedCondition:${beautyMode.modelId}  currentFilterMode:${currentFilterMode?.algorithmId}"
        )
        // These makeup items can't be adjusted while a style filter is applied
        if (currentFilterMode != null && currentFilterMode?.algorithmId != 400
            && (beautyMode.modelId == PhotoBeautyFaceModel.D3_HIGHLIGHT.modelId
                    || beautyMode.modelId == PhotoBeautyFaceModel.D3_SHADOW.modelId
                    || beautyMode.modelId == PhotoBeautyFaceModel.TEAR_TANK.modelId
                    || beautyMode.modelId == PhotoBeautyFaceModel.CATCH_LIGHT.modelId
                    && BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT_TYPE").toByte() != CatchLightEnum.CATCH_LIGHT_CHILD_NONE.tag
                    || beautyMode.modelId == PhotoBeautyFaceModel.COLOUR.modelId)
        ) {
            inflateBeautyBodyDisableTips()?.text =
                resources.getString(R.string.photo_makeup_limit_hint, beautyMode.modeName)
            inflateBeautyBodyDisableTips()?.animate()?.cancel()
            inflateBeautyBodyDisableTips()?.alpha = 1.0f
            inflateBeautyBodyDisableTips()?.visibility = VISIBLE
            return false
        }
        return true
    }

    /**
     * Writes each change into the in-memory face or body profile, then picks at most one tip for a
     * touch in classic mode: for face, AI beauty on skin or catch light; for body, AI beauty
     * first, then the eye switch, then HD quality.
     */
    override fun onBeautyModeSeekBarChanged(beautyMode: CameraBeautySelector.BeautyMode?, isSeekBarTouch: Boolean) {
        Logger.d(
            "PhotoChildView",
            "beautySelector onProgressChanged:${beautyMode?.currentValue} isSeekBarTouch:$isSeekBarTouch beautyMode:${beautyMode?.modelId}"
        )
        if (beautyMode?.typeId == PhotoBeautyType.FACE.typeId) {
            BeautyProfileManager.getGuestCurrentParamsFromLocal()
                ?.setValueById(beautyMode.modelId, beautyMode.currentValue)
            if (isSeekBarTouch && mode is ClassicMode && mode.isAiBeautyEnabled.get()
                && (beautyMode.modelId == PhotoBeautyFaceModel.SKIN.modelId
                        || beautyMode.modelId == PhotoBeautyFaceModel.CATCH_LIGHT.modelId)
            ) {
                inflateBeautyBodyDisableTips()?.text =
                    resources.getString(R.string.photo_ai_beauty_disable_tips, beautyMode.modeName)
                inflateBeautyBodyDisableTips()?.animate()?.cancel()
                inflateBeautyBodyDisableTips()?.alpha = 1.0f
                inflateBeautyBodyDisableTips()?.visibility = VISIBLE
            }
        } else if (beautyMode?.typeId == PhotoBeautyType.BODY.typeId) {
            BeautyBodyManager.getCurrentBodyParam()?.setValueById(beautyMode.modelId, beautyMode.currentValue)
            if (isSeekBarTouch && mode is ClassicMode && mode.isAiBeautyEnabled.get()) {
                inflateBeautyBodyDisableTips()?.text = resources.getString(R.string.photo_ai_beauty_disable_tips2)
                inflateBeautyBodyDisableTips()?.animate()?.cancel()
                inflateBeautyBodyDisableTips()?.alpha = 1.0f
                inflateBeautyBodyDisableTips()?.visibility = VISIBLE
            } else if (isSeekBarTouch && mode is ClassicMode && mode.eyeSwitchProvider.get()) {
                inflateBeautyBodyDisableTips()?.text = resources.getString(R.string.photo_ai_beauty_disable_tips3)
                inflateBeautyBodyDisableTips()?.animate()?.cancel()
                inflateBeautyBodyDisableTips()?.alpha = 1.0f
                inflateBeautyBodyDisableTips()?.visibility = VISIBLE
            } else if (isSeekBarTouch && mode is ClassicMode && mode.isHdQualityEnabled.get()) {
                inflateBeautyBodyDisableTips()?.text = if (mode.cameraFacing.get() == CameraFacing.FRONT) {
                    resources.getString(R.string.photo_hd_body_disable_tips, "32")
                } else {
                    resources.getString(R.string.photo_hd_body_disable_tips, "48")
                }
                inflateBeautyBodyDisableTips()?.animate()?.cancel()
                inflateBeautyBodyDisableTips()?.alpha = 1.0f
                inflateBeautyBodyDisableTips()?.visibility = VISIBLE
            } else if (!isBeautyBodyEnable && isSeekBarTouch) {
                if (beautyBodyDisableTips?.visibility != VISIBLE) {
                    if (topStateHint?.text == beautyBodyEnableHintText) {
                        topStateHint?.visibility = GONE
                    }
                    inflateBeautyBodyDisableTips()?.text =
                        resources.getString(R.string.photo_beauty_body_disable_tips)
                    inflateBeautyBodyDisableTips()?.animateAlphaIn()
                }
            }
        }
    }

    /**
     * Both tasks are posted to the mode thread in this order: the first writes the final value
     * into the profile, the second is handed this view and the mode.
     */
    override fun onBeautyModeSeekBarStopTouch(beautyMode: CameraBeautySelector.BeautyMode?) {
        Logger.d(
            "PhotoChildView",
            "onBeautyModeSeekBarStopTouch: ${beautyMode?.modeName} value: ${beautyMode?.currentValue}"
        )
        ThreadManager.runOnModeThread {
            if (beautyMode?.typeId == PhotoBeautyType.FACE.typeId) {
                BeautyProfileManager.getGuestCurrentParamsFromLocal()
                    ?.setValueById(beautyMode.modelId, beautyMode.currentValue)
            } else if (beautyMode?.typeId == PhotoBeautyType.BODY.typeId) {
                BeautyBodyManager.getCurrentBodyParam()?.setValueById(beautyMode.modelId, beautyMode.currentValue)
            }
        }
        // Then the values are saved and the tip shown while dragging fades out.
        ThreadManager.runOnModeThread(BeautyModeStopTouchAction(this, beautyMode))
    }

    /**
     * Clearing and restoring defaults both save the panel's current list for the type.
     */
    override fun onBeautyClearClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        BeautyProfileManager.saveCurrentBeautyData(beautyType.typeId, currentModeList)
    }

    override fun onBeautyRecoverDefaultClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        BeautyProfileManager.saveCurrentBeautyData(beautyType.typeId, currentModeList)
    }

    override fun onBeautyCloseSelector() {
        AnalyticsHelper.setCloseParamsAnalytics("\u5173\u95ed\u6309\u94ae")
        recoverDefaultUiState()
    }

    /**
     * Hides the zoom bar and all controls and switches the shutter to its delay state for the
     * count-down.
     */
    override fun startCountDown(time: Int) {
        Logger.d("PhotoChildView", "CountDownView onCountingDown $time")
        cameraActivity.zoomControlBar.animateAlphaOut()
        photoView?.shutterButton?.startDelayCapture()
        topRoot?.visibility = GONE
        bottomRoot?.visibility = GONE
        photoView?.hideAllView()
    }

    /**
     * Plays a tick on each count when capture sound is enabled.
     */
    override fun onCountingDown(time: Int) {
        Logger.d("PhotoChildView", "CountDownView onCountingDown $time")
        if (PhotoChildPreferences.isTakePictureSoundEnabled.get()) {
            cameraActivity.soundPlayer.play(0)
        }
    }

    override fun onCountDownCancel() {
        Logger.d("PhotoChildView", "CountDownView onCountDownCancel")
        photoView?.shutterButton?.stopDelayCapture()
        topRoot?.visibility = VISIBLE
        bottomRoot?.visibility = VISIBLE
        photoView?.showCurrentModeView()
    }

    /**
     * Restores the controls before capturing, so the capture starts with the same UI as a direct
     * capture.
     */
    override fun onCountDownFinished() {
        Logger.d("PhotoChildView", "CountDownView onCountDownFinished")
        photoView?.shutterButton?.stopDelayCapture()
        topRoot?.visibility = VISIBLE
        bottomRoot?.visibility = VISIBLE
        photoView?.showCurrentModeView()
        doCapturePicture()
    }

    /**
     * A two-finger press with both points in the preview starts zoom and consumes the event,
     * unless a count-down is running.
     */
    override fun onDown(downEvent: MotionEvent): Boolean {
        if (downEvent.pointerCount == 2
            && cameraActivity.previewArea.contains(downEvent.getX(0).toInt(), downEvent.getY(0).toInt())
            && cameraActivity.previewArea.contains(downEvent.getX(1).toInt(), downEvent.getY(1).toInt())
            && mode.isZoomControlEnable()
        ) {
            if (countDownView?.isCountingDown != true) {
                mode.onZoomStart()
                return true
            }
        }
        return super.onDown(downEvent)
    }

    /**
     * An open panel is closed by a vertical fling and the fling is consumed; otherwise it goes to
     * super.
     */
    override fun onFlingFromBottomToTop(
        downEvent: MotionEvent?,
        upEvent: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (isFloatExist) {
            Analytics.putString("list", "\u65e0")
            AnalyticsHelper.setCloseParamsAnalytics("\u5c4f\u5e55")
            recoverDefaultUiState()
            return true
        }
        return super.onFlingFromBottomToTop(downEvent, upEvent, velocityX, velocityY)
    }

    override fun onFlingFromTopToBottom(
        downEvent: MotionEvent?,
        upEvent: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (isFloatExist) {
            Analytics.putString("list", "\u65e0")
            AnalyticsHelper.setCloseParamsAnalytics("\u5c4f\u5e55")
            recoverDefaultUiState()
            return true
        }
        return super.onFlingFromTopToBottom(downEvent, upEvent, velocityX, velocityY)
    }

    /**
     * Taps outside the preview go to super. Inside, an open panel is closed first; otherwise touch
     * capture captures with type 1, a running count-down passes the tap to super, and any other
     * tap focuses at the tap point.
     */
    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        Logger.d("PhotoChildView", "MotionEvent onTap")
        if (!cameraActivity.previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
            return super.onTap(downEvent, upEvent)
        }
        if (isFloatExist) {
            Analytics.putString("list", "\u65e0")
            AnalyticsHelper.setCloseParamsAnalytics("\u5c4f\u5e55")
            recoverDefaultUiState()
            return true
        }
        if (PhotoChildPreferences.isTouchCaptureEnabled.get()) {
            capturePictureType = 1
            readyTakePictureClick()
            return true
        }
        if (countDownView?.isCountingDown == true) {
            return super.onTap(downEvent, upEvent)
        }
        mode.autoFocus(upEvent, cameraActivity.previewArea)
        return true
    }

    // Key capture stays disabled while a guide dialog of the classic mode is pending
    private fun isGuidePassed(): Boolean {
        // Parsed as: not a ClassicView, or (neither the AI beauty nor the HD dialog is pending).
        return this !is ClassicView || !ClassicPreferences.isShowAiBeautyDialog.get()
                && !ClassicPreferences.isShowHdDialog.get()
    }

    /**
     * A single-finger drag with start and current point inside the preview adjusts exposure by the
     * value the focus view computes from the drag; anything else, or a running count-down, goes to
     * super.
     */
    override fun onScroll(downEvent: MotionEvent, moveEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (countDownView?.isCountingDown == true
            || !cameraActivity.previewArea.contains(downEvent.x.toInt(), downEvent.y.toInt())
            || !cameraActivity.previewArea.contains(moveEvent.x.toInt(), moveEvent.y.toInt())
            || !mode.isAEControlEnable || moveEvent.pointerCount != 1
        ) {
            return super.onScroll(downEvent, moveEvent, distanceX, distanceY)
        }
        mode.onAEExposureChanged(
            cameraActivity.focusView.onMove(downEvent.x, downEvent.y, moveEvent.x, moveEvent.y)
        )
        return true
    }

    /**
     * Starts zoom only for two or more pointers with the first two inside the preview; returns
     * false otherwise so the pinch is not tracked.
     */
    override fun onPinchBegin(detector: GestureDetector, motionEvent: MotionEvent): Boolean {
        if (motionEvent.pointerCount >= 2) {
            if (countDownView?.isCountingDown != true
                && cameraActivity.previewArea.contains(motionEvent.getX(0).toInt(), motionEvent.getY(0).toInt())
                && cameraActivity.previewArea.contains(motionEvent.getX(1).toInt(), motionEvent.getY(1).toInt())
                && mode.isZoomControlEnable()
            ) {
                mode.onZoomStart()
                return true
            }
        }
        return false
    }

    /**
     * In classic mode with HD quality on, the pinch is consumed without changing zoom; during a
     * count-down it returns false.
     */
    override fun onPinch(detector: GestureDetector): Boolean {
        if (mode.isZoomControlEnable()) {
            if (countDownView?.isCountingDown != true) {
                if (mode is ClassicMode) {
                    if (mode.isHdQualityEnabled.get()) {
                        return true
                    }
                }
                mode.onZoomChanged(detector)
                return true
            }
        }
        return false
    }

    /**
     * Called by a panel's auto-hide callback; closes panels like a tap would.
     */
    override fun autoHide() {
        AnalyticsHelper.setCloseParamsAnalytics("\u81ea\u52a8\u6536\u8d77")
        recoverDefaultUiState()
    }

    /**
     * Called from onFirstFrameAvailable, before the settings panel is queued.
     */
    abstract fun asyncLayoutInflaterView()

    fun <T : CameraFilterSelector> getCurrentFilterSelector(selector: T): T {
        return selector
    }

    protected open fun isHdrOn(): Boolean {
        return false
    }

    override fun onBeautyCompareHoldDown(
        beautyMode: CameraBeautySelector.BeautyMode?,
        beautyType: CameraBeautySelector.BeautyType
    ) {
    }

    override fun onBeautyCompareHoldUp(
        beautyMode: CameraBeautySelector.BeautyMode?,
        beautyType: CameraBeautySelector.BeautyType
    ) {
    }

    override fun onBeautyModeSeekBarStartTouch(beautyMode: CameraBeautySelector.BeautyMode?) {
    }

    override fun onFilterModeSeekBarChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
        filterMode: CameraFilterSelector.FilterMode?
    ) {
    }

    override fun onFilterStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onFilterStopTrackingTouch(seekBar: SeekBar?) {
    }

    protected open fun onSettingClose() {
    }

    protected open fun openMoreSetting() {
    }

    protected open fun restoreMakeupHintState() {
    }

    protected open fun setEyeRepair(isEnabled: Boolean) {
    }

    protected open fun setHdrMode(isEnabled: Boolean) {
    }

    /**
     * isTakeOutBottomHeight, true by default, lets setViewInMiddleAsPreviewArea add the bottom
     * control height as the bottom margin for 16:9 and 18:9 areas.
     */
    data class MiddleViewLayoutBean(val view: android.view.View?, val isTakeOutBottomHeight: Boolean = true)

    /**
     * Maps the panel's integer codes back to flash and delay values and forwards switches to
     * overridable hooks on this view.
     */
    internal inner class SettingLayoutContainerListener : SettingLayoutContainer.DefaultSettingListener() {

        val photoChildView get() = this@PhotoChildView

        override fun onSettingHide() {
            this@PhotoChildView.onSettingClose()
        }

        override fun onCaptureSoundStateChanged(isEnabled: Boolean) {
            PhotoChildPreferences.isTakePictureSoundEnabled.set(isEnabled)
        }

        override fun onHdrModeChanged(isEnabled: Boolean) {
            this@PhotoChildView.setHdrMode(isEnabled)
        }

        override fun onEyeRepairChanged(isEnabled: Boolean) {
            Logger.d("PhotoChildView", "onEyeRepairChanged")
            this@PhotoChildView.setEyeRepair(isEnabled)
        }

        /**
         * Codes match initSettingSelectorFlashUi; an unknown code does nothing.
         */
        override fun onFlashModeChanged(flashMode: Int) {
            when (flashMode) {
                1 -> {
                    this@PhotoChildView.setFlashMode(FlashMode.OFF)
                    AnalyticsHelper.setFlashChangeParamsAnalytics(FlashMode.OFF)
                    AnalyticsHelper.setFlashParamsAnalytics(FlashMode.OFF)
                }
                2 -> {
                    this@PhotoChildView.setFlashMode(FlashMode.ON)
                    AnalyticsHelper.setFlashChangeParamsAnalytics(FlashMode.ON)
                    AnalyticsHelper.setFlashParamsAnalytics(FlashMode.ON)
                }
                3 -> {
                    this@PhotoChildView.setFlashMode(FlashMode.AUTO)
                    AnalyticsHelper.setFlashChangeParamsAnalytics(FlashMode.AUTO)
                    AnalyticsHelper.setFlashParamsAnalytics(FlashMode.AUTO)
                }
            }
        }

        override fun onDelayModeChanged(delayMode: Int) {
            when (delayMode) {
                1 -> this@PhotoChildView.setDelayCaptureMode(DelayCapture.DELAY_0)
                2 -> this@PhotoChildView.setDelayCaptureMode(DelayCapture.DELAY_3)
                3 -> this@PhotoChildView.setDelayCaptureMode(DelayCapture.DELAY_6)
            }
        }

        /**
         * Marks a panel open before showing the reset dialog, so a tap or back afterwards runs
         * recoverDefaultUiState; the confirm action is handled by ResetDefaultClickListener with
         * this listener.
         */
        override fun resetDefault() {
            isFloatExist = true
            setSettingPopWinShowing(true)
            cameraActivity.showDialog(
                R.string.camera_setting_title_reset,
                R.string.camera_setting_reset_capture_message,
                null,
                null,
                R.string.camera_setting_title_reset,
                ResetDefaultClickListener(this),
                R.string.camera_setting_cancel,
                null,
                null,
                null,
                null,
                true
            )
        }

        override fun moreSetting() {
            this@PhotoChildView.openMoreSetting()
        }
    }
}
