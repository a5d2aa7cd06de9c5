/*
 * Base view for the party and child photo modes. It binds the layout's controls and creates the
 * optional hint, grid, countdown and settings views on first use. It routes touch gestures, volume
 * keys and Bluetooth remote keys to capture, zoom, exposure, focus, camera switching and filter
 * stepping. It also keeps the flash, delay and aspect-ratio indicators in line with the mode's
 * state. onViewCreated must run before anything else, because it assigns rootView, resources and
 * partyView, and the inflate helpers read them. The settings panel is created asynchronously once
 * the first preview frame arrives, so its field stays null until then. The flag isFloatExist marks
 * an open floating panel; recoverDefaultUiState closes that panel and clears the flag.
 */
package com.elletia.camera.mode.photo.party

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Trace
import android.view.KeyEvent
import android.view.MotionEvent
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
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.photo.MakeupSharedDataCenter
import com.elletia.camera.preference.photo.PartyChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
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
import com.elletia.camera.widget.selector.MakeupFilterSelector
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.library.widget.DrawTextView
import com.elletia.library.widget.rotatable.RotatableConstraintLayout
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableLinearLayout
import com.elletia.library.widget.rotatable.RotatableRelativeLayout
import com.elletia.library.widget.rotatable.RotatableTextView

import java.util.ArrayList

/**
 * Log tag shared by every Logger call in this view.
 */
private const val TAG = "PartyChildView"

/**
 * The self-referencing type parameters give the CameraView base the concrete mode, view and camera
 * types of each subclass. The class also serves as the callback for the filter, makeup, beauty,
 * aspect-ratio, thumbnail and countdown widgets. Subclasses must implement
 * processMakeupFilterSelector and readyTakePictureClick.
 */
abstract class PartyChildView<Mode : PartyChildMode<Mode, View, Camera>,
        View : PartyChildView<Mode, View, Camera>,
        Camera : PartyChildCamera>(mode: Mode, lifecycle: Lifecycle) : CameraView<Mode, View, Camera>(mode, lifecycle),
    FilterEventCallback,
    MakeupFilterSelector.MakeUpEventCallback,
    CameraBeautySelector.BeautyEventCallback,
    android.view.View.OnClickListener,
    AspectRatioSelector.OnAspectRatioSelectListener,
    ThumbnailManager.ThumbnailListener,
    CountDownView.OnCountDownListener {


    /**
     * Set in onViewCreated by casting parentView. Most uses go through safe calls, so an access
     * before that point does nothing instead of failing.
     */
    var partyView: PartyView? = null
    /**
     * Assigned in onViewCreated. Every inflate helper reads it, so calling one earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var rootView: android.view.View
    /**
     * Taken from the context in onViewCreated; the dimension and string lookups below depend on
     * it.
     */
    protected lateinit var resources: Resources

    // camera views
    private var cameraSettingContainer: SettingLayoutContainer? = null
    /**
     * The container and the three hint text views below are filled together by
     * inflateCameraHintContainer. Their private setters keep all writes inside this class.
     */
    protected var cameraHintContainer: GroupRotatableLinearLayout? = null
        private set
    protected var normalStateHintView: RotatableTextView? = null
        private set
    protected var aboveStateHintView: RotatableTextView? = null
        private set
    protected var bottomStateHintView: RotatableTextView? = null
        private set
    protected var previewAspectRatioButton: RotatableImageView? = null
    /**
     * Writable only from this class. It is hidden when the user reselects the current ratio and
     * when a panel other than the ratio button triggers recoverDefaultUiState.
     */
    protected var previewAspectRatioSelector: AspectRatioSelector? = null
        private set
    protected var beautySelectorToggle: RotatableTextView? = null
    protected var filterSelectorToggle: RotatableTextView? = null
    private var cameraSettingButton: RotatableImageView? = null
    protected var topRoot: ViewGroup? = null
    protected var cameraFlashIcon: RotatableImageView? = null
    protected var cameraDelayText: RotatableTextView? = null
    protected var cameraSwitch: RotatableImageView? = null
    protected var bottomRoot: RotatableConstraintLayout? = null
    protected var thumbnailView: ThumbnailView? = null
    private var countDownView: CountDownView? = null
    /**
     * True while a floating panel is open, such as the filter selector or the settings reset
     * dialog. onTap, onBackPressed and the close callbacks use it, through recoverDefaultUiState,
     * to decide whether there is UI to restore.
     */
    var isFloatExist = false
    private var screenTopHint: TextView? = null
    /**
     * Created on demand by inflateCameraGridLines and cleared again in onDetach.
     */
    internal var cameraGridLines: CameraGridLinesView? = null
    protected var aecSatLuxHint: TextView? = null
        private set
    protected var topStateHint: TextView? = null
        private set
    protected var burstCaptureNumHint: DrawTextView? = null
        private set
    /**
     * Loaded on first access, so it must not be read before onViewCreated has assigned resources.
     */
    val modeBackLightHintText: String by lazy {
        resources.getString(R.string.common_capture_mode_back_light)
    }
    /**
     * Records what started the last capture. This class sets 1 for a screen tap, 2 for a volume
     * key and 4 for a Bluetooth remote key; it never assigns the starting value 3.
     */
    var capturePictureType = 3
    /**
     * The catch-light eye picker: this container holds the four option images below.
     */
    private var beautyEyeContainer: RotatableLinearLayout? = null
    var foodBeautyEye1: RotatableImageView? = null
    var foodBeautyEye2: RotatableImageView? = null
    var foodBeautyEye3: RotatableImageView? = null
    var foodBeautyEyeNone: RotatableImageView? = null
    /**
     * Passed unchanged to mode.onBeautyEyeChange with every eye selection.
     */
    var beautyEyeMode: CameraBeautySelector.BeautyMode? = null
    /**
     * The last catch-light type chosen in setCurrentEyeState; onBeautyEyeTypeClick saves its tag
     * to the guest beauty profile.
     */
    var currentBeautyEyeType = CatchLightEnum.CATCH_LIGHT_CHILD_NONE


    /**
     * The nested try/finally blocks pair every Trace.beginSection with an endSection and always
     * stop the profile, even when super.onStart throws. This keeps the trace sections balanced.
     */
    override fun onStart() {
        Logger.d(TAG, "PartyChildView onStart")
        val profile = AppProfile("PartyChildView.onStart()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PartyChildView.onStart()")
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
     * Binds the views, registers listeners, then applies the stored aspect ratio and flash mode.
     * The ratio step must come after the views are found, because it lays out buttons and hint
     * views.
     */
    override fun onViewCreated(view: android.view.View) {
        Logger.d(TAG, "onViewCreated")
        val profile = AppProfile("PartyChildView.onViewCreated()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PartyChildView.onViewCreated()")
                }
                super.onViewCreated(view)
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Init views")
                    }
                    rootView = view
                    // Throws ClassCastException if the parent view is not a PartyView.
                    partyView = parentView as PartyView
                    resources = context.resources

                    // onClick in this class is empty, so subclasses must override it to react to
                    // the shutter and the other buttons registered here.
                    partyView?.shutterButton?.setOnClickListener(this)

                    previewAspectRatioButton = view.findViewById(R.id.preview_aspect_ratio_button)
                    previewAspectRatioButton?.setOnClickListener(this)

                    topRoot = view.findViewById(R.id.camera_top_root)
                    cameraSettingButton = view.findViewById(R.id.camera_setting)
                    // The !! assumes the layout always contains camera_setting; the same holds for
                    // camera_switch and bottom_root below.
                    cameraSettingButton!!.setOnClickListener(this)
                    cameraFlashIcon = view.findViewById(R.id.camera_flash_icon)
                    cameraDelayText = view.findViewById(R.id.camera_delay_text)
                    cameraSwitch = view.findViewById(R.id.camera_switch)
                    cameraSwitch!!.setOnClickListener(this)
                    bottomRoot = view.findViewById(R.id.bottom_root)
                    // Changes the existing LayoutParams object in place, pulling the bottom bar up
                    // by the navigation bar height. For example, a 48 px bar turns a top margin of
                    // 200 into 152.
                    val rl = bottomRoot!!.layoutParams as RelativeLayout.LayoutParams
                    rl.topMargin -= DeviceUtil.getNavigationBarHeight(CameraApplication.context)
                    this.thumbnailView = view.findViewById(R.id.camera_thumbnail)
                    this.thumbnailView?.setOnClickListener(this)
                    val thumbnailManager: ThumbnailManager = mode.thumbnailManager
                    thumbnailView?.setThumbnailManager(thumbnailManager)
                    filterSelectorToggle = view.findViewById(R.id.filter_selector_toggle)
                    filterSelectorToggle?.setOnClickListener(this)
                    beautySelectorToggle = view.findViewById(R.id.beauty_selector_toggle)
                    beautySelectorToggle?.setOnClickListener(this)
                    // Registered here and removed in onDestroyView; the two calls must stay
                    // paired.
                    cameraActivity.thumbnailManager.addThumbnailListener(this)
                    // While the guide is showing, the mode controls stay hidden; onGuideHided
                    // shows them later.
                    if (isGuideShow.not()) {
                        showCurrentModeView()
                    }
                    beautyEyeContainer = view.findViewById(R.id.beauty_eye_container)
                    // The eye picker starts hidden; onBeautyTypeSelect shows it only for the
                    // catch-light face model.
                    beautyEyeContainer?.visibility = android.view.View.GONE
                    foodBeautyEye1 = view.findViewById(R.id.food_beauty_eye1)
                    foodBeautyEye2 = view.findViewById(R.id.food_beauty_eye2)
                    foodBeautyEye3 = view.findViewById(R.id.food_beauty_eye3)
                    foodBeautyEyeNone = view.findViewById(R.id.food_beauty_eye_none)
                    foodBeautyEye1?.setOnClickListener(this)
                    foodBeautyEye2?.setOnClickListener(this)
                    foodBeautyEye3?.setOnClickListener(this)
                    foodBeautyEyeNone?.setOnClickListener(this)

                    // Restores the saved eye type when the catch-light face model is active. The
                    // stored value is narrowed to Byte and mapped to the enum. It is passed with a
                    // clicked id of 0, so only the enum branches in setCurrentEyeState can match.
                    if (BeautyDataUtil.faceSelectModeId ==
                        com.elletia.camera.type.PhotoBeautyFaceModel.CATCH_LIGHT.modelId
                    ) {
                        val eyeType = BeautyProfileManager.getCurrentValueByModeId(
                            "CATCH_LIGHT_TYPE"
                        ).toByte()
                        setCurrentEyeState(0, CatchLightEnum.getTypeByTag(eyeType))
                    }
                    // Applies the current device rotation without animation, so views created in
                    // landscape start in the right orientation. The cast assumes the root layout
                    // is a RotatableRelativeLayout.
                    if (cameraActivity.currentOrientation != 0) {
                        (rootView as RotatableRelativeLayout).onDeviceOrientationChanged(
                            cameraActivity.currentOrientation, false
                        )
                    }
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Update aspect ratio ui")
                    }
                    // Passing fromOnCreate as true skips the early return for an unchanged ratio
                    // and skips recoverDefaultUiState. The stored ratio's layout is therefore
                    // applied even though it equals the current value.
                    onAspectRatioSelected(mode.aspectRatio.get(), true)
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                // Resets the analytics degree values for filter, makeup, movie and light to 0 each
                // time the view is created.
                AnalyticsHelper.setStyleFilterDegreeAnalytics(0)
                AnalyticsHelper.setStyleMakeupDegreeAnalytics(0)
                AnalyticsHelper.setMovieDegreeParamsAnalytics(0)
                AnalyticsHelper.setLightDegreeParamsAnalytics(0)
                // With the flash battery low, both the front and back stored flash modes are set
                // to OFF before the flash indicator is refreshed below.
                if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
                    PartyChildPreferences.flashModeOfFront.set(FlashMode.OFF)
                    PartyChildPreferences.flashModeOfBack.set(FlashMode.OFF)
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
     * This override delegates to the default in MakeupFilterSelector.MakeUpEventCallback. The
     * super qualifier chooses which interface's implementation runs.
     */
    override fun doCheckSeekBarChangedCondition(
        filterMode: CameraFilterSelector.FilterMode?,
        event: MotionEvent
    ): Boolean {
        return super<MakeupFilterSelector.MakeUpEventCallback>.doCheckSeekBarChangedCondition(filterMode, event)
    }

    protected var isSettingCaptureModeChanged = false


    /**
     * Opening the settings pop-up hides the top state hint. Closing it hands hint restoration to
     * the restoreMakeupHintState hook, which does nothing here.
     */
    protected fun setSettingPopWinShowing(showing: Boolean) {
        if (showing) {
            topStateHint?.visibility = android.view.View.GONE
        } else {
            restoreMakeupHintState()
        }
    }

    fun getCountDownView(): CountDownView? {
        return countDownView
    }

    fun getScreenTopHint(): TextView? {
        return screenTopHint
    }

    /**
     * A ViewStub can be inflated only once and then leaves the hierarchy, so the result is cached
     * in screenTopHint. If the stub is missing, this returns null and every hint call becomes a
     * no-op. The hint starts GONE, and callers animate it in.
     */
    fun inflateScreenTopHint(): TextView? {
        if (screenTopHint == null) {
            val viewStub = rootView.findViewById<ViewStub?>(R.id.stub_screen_top_hint)
            if (viewStub != null) {
                Logger.d(TAG, "inflate ScreenTopHint")
                viewStub.inflate()
                screenTopHint = rootView.findViewById(R.id.screen_top_hint)
                screenTopHint?.visibility = android.view.View.GONE
            }
        }
        return screenTopHint
    }

    /**
     * The hint is repositioned for the current ratio on every call, not only the first one.
     */
    fun inflateBurstCaptureNumHint(): DrawTextView? {
        if (burstCaptureNumHint == null) {
            val viewStub = rootView.findViewById<ViewStub?>(R.id.stub_burst_capture_num_hint)
            if (viewStub != null) {
                viewStub.inflate()
                burstCaptureNumHint = rootView.findViewById(R.id.burst_capture_num_hint)
            }
        }
        updateHintPositionAsRatio(mode.aspectRatio.get())
        return burstCaptureNumHint
    }

    /**
     * Inflates the stub on the first call and caches the view; later calls return the cached view.
     */
    fun inflateAecSatLuxHint(): TextView? {
        if (aecSatLuxHint == null) {
            rootView.findViewById<ViewStub>(R.id.stub_aec_satlux_hint).inflate()
            aecSatLuxHint = rootView.findViewById(R.id.aec_satlux_hint)
        }
        return aecSatLuxHint
    }

    /**
     * The countdown is created hidden, with this class as its listener, and rotated to the current
     * orientation. It is sized to the preview area only when it is created; after that,
     * onAspectRatioSelected keeps it aligned.
     */
    fun inflateCountDownView(): CountDownView? {
        if (countDownView == null) {
            val viewStub = rootView.findViewById<ViewStub?>(R.id.stub_delay_capture_count_down)
            if (viewStub != null) {
                viewStub.inflate()
                countDownView = rootView.findViewById(R.id.delay_capture_count_down)
                countDownView?.visibility = android.view.View.GONE
                countDownView?.setCountDownListener(this)
                countDownView?.onDeviceOrientationChanged(
                    cameraActivity.currentOrientation, false
                )
            }
            val aspectRatioInfo: AspectRatioInfo = mode.getAspectRatioInfo(
                mode.aspectRatio.get(),
                mode.cameraFacing.get()
            )
            setViewInMiddleAsPreviewArea(
                arrayOf(MiddleViewLayoutBean(countDownView)), aspectRatioInfo.previewArea
            )
        }
        return countDownView
    }

    /**
     * Like the other hint helpers, this inflates once and starts hidden. The ratio-based top
     * margin is applied only on the call that performs the inflation.
     */
    protected fun inflateTopStateHint(): TextView? {
        if (topStateHint == null) {
            val viewStub = rootView.findViewById<ViewStub?>(R.id.stub_top_state_hint)
            if (viewStub != null) {
                viewStub.inflate()
                topStateHint = rootView.findViewById(R.id.top_state_hint)
                topStateHint?.visibility = android.view.View.GONE
            }
            updateHintPositionAsRatio(mode.aspectRatio.get())
        }
        return topStateHint
    }

    /**
     * Blocks swipe actions during a delayed-capture countdown or while recording. Both the start
     * and end points of the fling must lie inside the preview area, and the focus view must be
     * hidden. A fling starting above the preview's top edge returns false. Null events throw at
     * the !!.
     */
    open fun checkGestureSwitchCamera(e1: MotionEvent?, e2: MotionEvent?): Boolean {
        if (partyView?.shutterButton?.startDelayCounting == true) {
            return false
        }
        if (partyView?.shutterButton?.isRecording == true) {
            return false
        }
        val previewArea = cameraActivity.previewArea
        if (!previewArea.contains(
                e1!!.x.toInt(),
                e1.y.toInt()
            ) || !cameraActivity.previewArea.contains(
                e2!!.x.toInt(),
                e2.y.toInt()
            )
            || cameraActivity.focusView.visibility == android.view.View.VISIBLE
        ) {
            return false
        }
        return true
    }

    /**
     * Returns false if the filter selector is missing or already visible. Otherwise it sets
     * isFloatExist, so the next tap, back press or close restores the UI. It then shows the
     * selector, shrinks the shutter and buttons, and hides the other views and the bottom bar;
     * recoverDefaultUiState reverses each step.
     */
    fun doShowFilter(): Boolean {
        if (partyView?.filterSelector?.visibility == android.view.View.VISIBLE) {
            return false
        }
        if (partyView?.filterSelector != null) {
            isFloatExist = true
            // The offset passed is previewHeight minus screenHeight. It is negative when the
            // preview is shorter than the screen: for example, 2000 - 2400 = -400.
            partyView!!.filterSelector!!.show(cameraActivity.previewHeight - cameraActivity.screenHeight)
            partyView!!.filterSelector!!.onShow()
            partyView?.shutterButton?.shutterButtonScale(true)
            Analytics.putString("list", "风格")
            partyView?.hideAllView()
            thumbnailView?.animateScaleChange()
            filterSelectorToggle?.animateScaleChange()
            beautySelectorToggle?.animateScaleChange()
            bottomRoot?.visibility = android.view.View.GONE
            return true
        }
        return false
    }

    /**
     * Passing false to MiddleViewLayoutBean reserves no bottom control height. The grid therefore
     * covers the whole preview area, even on the tall ratios.
     */
    fun inflateCameraGridLines(): CameraGridLinesView? {
        if (cameraGridLines == null) {
            val viewStub = rootView.findViewById<ViewStub?>(R.id.stub_camera_grid_lines_view)
            if (viewStub != null) {
                viewStub.inflate()
                cameraGridLines = rootView.findViewById(R.id.camera_grid_lines_view)
                cameraGridLines?.visibility = android.view.View.GONE
            }
            val aspectRatioInfo: AspectRatioInfo = mode.getAspectRatioInfo(
                mode.aspectRatio.get(),
                mode.cameraFacing.get()
            )
            setViewInMiddleAsPreviewArea(
                arrayOf(MiddleViewLayoutBean(cameraGridLines, false)),
                aspectRatioInfo.previewArea
            )
        }
        return cameraGridLines
    }


    /**
     * Shows the eye picker only when three conditions all hold: the beauty selector is visible,
     * the face type is selected and the catch-light model is active. Every other case falls
     * through and hides the picker.
     */
    override fun onBeautyTypeSelect(type: CameraBeautySelector.BeautyType?) {
        Logger.d(TAG, "onBeautyTypeSelect:" + type?.typeId)
        if (partyView?.beautySelector?.visibility == android.view.View.VISIBLE) {
            if (BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.FACE.typeId
                && BeautyDataUtil.faceSelectModeId == PhotoBeautyFaceModel.CATCH_LIGHT.modelId
            ) {
                beautyEyeContainer?.visibility = android.view.View.VISIBLE
                return
            }

        }

        beautyEyeContainer?.visibility = android.view.View.GONE
    }

    /**
     * With the filter panel open, this steps one filter back. Otherwise it may move to the
     * previous photo mode. It returns true in every case, so the gesture is consumed even when
     * nothing changes.
     */
    override fun onFlingFromLeftToRight(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        Logger.d(TAG, "onFlingFromLeftToRight")
        if (partyView?.filterSelector?.visibility == android.view.View.VISIBLE) {
            partyView?.filterSelector?.changeFilter(-1)
            return true
        }
        if (checkGestureSwitchCamera(e1, e2)) {
            partyView?.photoView?.photoModeSelector?.selectPrevious()
        }
        return true
    }

    /**
     * Unlike the left-to-right fling, this returns true only when the filter changed or the mode
     * selector actually moved to the next mode.
     */
    override fun onFlingFromRightToLeft(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (partyView?.filterSelector?.visibility == android.view.View.VISIBLE) {
            partyView?.filterSelector?.changeFilter(1)
            return true
        }
        if (checkGestureSwitchCamera(e1, e2)
            && partyView?.photoView?.photoModeSelector?.selectNext() == true
        ) {
            Analytics.putString("start_way_status", "HOME") //手势左滑
            return true
        }
        return false
    }

    /**
     * When at most two pointers remain and the zoom bar is visible, a finger lift ends the zoom
     * and records it. The event is always passed on to super.
     */
    override fun onMinorFingerUp(upEvent: MotionEvent): Boolean {
        if (upEvent.pointerCount <= 2) {
            if (mode.isZoomControlEnable()) {
                if (cameraActivity.zoomControlBar.visibility == android.view.View.VISIBLE) {
                    Analytics.putString("zoom_focus", "滑动变焦")
                    AnalyticsHelper.onEventZoom()
                    mode.onZoomEnd()
                }
            }
        }
        return super.onMinorFingerUp(upEvent)
    }

    fun getBeautyEyeContainer(): RotatableLinearLayout? {
        return beautyEyeContainer
    }

    fun setBeautyEyeContainer(beautyEyeContainer: RotatableLinearLayout?) {
        this.beautyEyeContainer = beautyEyeContainer
    }

    protected fun getCameraSettingContainer(): SettingLayoutContainer? {
        return cameraSettingContainer
    }

    protected fun setCameraSettingContainer(container: SettingLayoutContainer?) {
        this.cameraSettingContainer = container
    }

    protected fun getCameraSettingButton(): RotatableImageView? {
        return cameraSettingButton
    }

    protected fun setCameraSettingButton(cameraSettingButton: RotatableImageView?) {
        this.cameraSettingButton = cameraSettingButton
    }

    /**
     * initSettingUi sets up the panel's rows and values. The ON and AUTO flash options are then
     * enabled or disabled according to the battery flag. This returns null until the panel has
     * been inflated in onFirstFrameAvailable.
     */
    protected fun inflateCameraSettingSelector(): SettingLayoutContainer? {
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
     * One listener instance, attached to the settings panel once it is inflated.
     */
    private val cameraSettingListener: SettingLayoutContainerListener = SettingLayoutContainerListener()

    /**
     * Forwards settings panel events to this view's open hooks. The view property exposes the
     * enclosing PartyChildView.
     */
    internal inner class SettingLayoutContainerListener :
        SettingLayoutContainer.DefaultSettingListener() {

        val view get() = this@PartyChildView

        override fun onSettingHide() {
            onSettingClose()
        }

        override fun onCaptureSoundStateChanged(isChecked: Boolean) {
            PartyChildPreferences.isTakePictureSoundEnabled.set(isChecked)
        }

        override fun onHdrModeChanged(isChecked: Boolean) {
            setHdrMode(isChecked)
        }

        // Flash option indices are 1 for OFF, 2 for ON and 3 for AUTO, the same mapping
        // initSettingSelectorFlashUi uses. Any non-OFF choice made while the flash temperature is
        // high goes to onTemperatureChange, which forces OFF. For example, option 2 while hot
        // leaves the flash off. Indices outside 1 to 3 are ignored.
        override fun onFlashModeChanged(mode: Int) {
            if (mode != 1
                && CameraPerformancePreferences.isFlashTemperatureHigh.get()
            ) {
                onTemperatureChange()
            } else {
                when (mode) {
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
                    3 -> {
                        setFlashMode(FlashMode.AUTO)
                        AnalyticsHelper.setFlashChangeParamsAnalytics(FlashMode.AUTO)
                        AnalyticsHelper.setFlashParamsAnalytics(FlashMode.AUTO)
                    }
                }
            }

        }

        // Delay option indices are 1 for 0 s, 2 for 3 s and 3 for 6 s. Other values are ignored.
        override fun onDelayModeChanged(mode: Int) {
            when (mode) {
                1 -> {
                    setDelayCaptureMode(DelayCapture.DELAY_0)
                }
                2 -> {
                    setDelayCaptureMode(DelayCapture.DELAY_3)
                }
                3 -> {
                    setDelayCaptureMode(DelayCapture.DELAY_6)
                }
            }
        }

        // Sets isFloatExist and hides the top hint before the dialog appears, so a back press or
        // tap restores the UI. Confirming is handled by ResetDefaultClickListener; the cancel
        // button has no listener.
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
            openMoreSetting()
        }
    }

    /**
     * Hook for the settings pop-up closing; it does nothing here.
     */
    protected open fun onSettingClose() {}

    /**
     * Hook for the settings panel's more-settings entry; it does nothing here.
     */
    protected open fun openMoreSetting() {}

    abstract fun processMakeupFilterSelector()

    /**
     * Called for screen-tap, volume-key and Bluetooth-key capture, always after capturePictureType
     * has been set for that source.
     */
    abstract fun readyTakePictureClick()

    /**
     * The container is inflated once and starts GONE. It is re-rotated to the current orientation
     * on every call, including when it already exists.
     */
    protected fun inflateCameraHintContainer(): GroupRotatableLinearLayout? {
        if (cameraHintContainer == null) {
            val viewStub = rootView.findViewById<ViewStub?>(R.id.stub_state_hint)
            if (viewStub != null) {
                Logger.d(TAG, "inflate cameraHintContainer")
                viewStub.inflate()
                cameraHintContainer = rootView.findViewById(R.id.state_hint_container)
                cameraHintContainer!!.visibility = android.view.View.GONE
                normalStateHintView = rootView.findViewById(R.id.state_hint_normal)
                aboveStateHintView = rootView.findViewById(R.id.state_hint_above)
                bottomStateHintView = rootView.findViewById(R.id.state_hint_bottom)
            }
        }
        cameraHintContainer?.onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
        return cameraHintContainer
    }

    /**
     * When the activity asks to skip its first pause, the cleanup is skipped as well. Otherwise
     * the open dialog is dismissed, floating panels are closed and any running countdown is
     * cancelled, so no delayed capture fires after the pause.
     */
    override fun onPause() {
        super.onPause()
        Logger.d(TAG, "PartyChildView onPause")
        if (cameraActivity.skipFirstPause) {
            return
        }
        cameraActivity.dismissDialog()
        recoverDefaultUiState()
        if (countDownView?.isCountingDown == true) {
            countDownView?.cancelCountDown()
        }
    }

    override fun onStop() {
        super.onStop()
        Logger.d(TAG, "PartyChildView onStop")
    }

    /**
     * Drops the references to the views created on demand. The inflate helpers will then look up
     * the stubs again in the next layout.
     */
    override fun onDetach() {
        super.onDetach()
        Logger.d(TAG, "onDetach")
        cameraSettingContainer = null
        normalStateHintView = null
        bottomStateHintView = null
        cameraHintContainer = null
        previewAspectRatioSelector = null
        screenTopHint = null
        cameraGridLines = null
        countDownView = null
        topStateHint = null
        burstCaptureNumHint = null
        aecSatLuxHint = null
    }

    /**
     * Refreshes the mode name for the facing camera and the flash indicator. It also sets the
     * switch button's content description to FRONT or BACK from the camera characteristics.
     */
    override fun onCameraOpened(cameraId: String) {
        super.onCameraOpened(cameraId)
        if (mode.cameraFacing.get() == CameraFacing.FRONT) {
            partyView?.photoView?.photoModeSelector?.updateModeName(true)
        } else {
            partyView?.photoView?.photoModeSelector?.updateModeName(false)
        }
        // If the flash is ON or AUTO while the temperature is high, onTemperatureChange turns it
        // off. Otherwise the stored mode is shown.
        if (mode.flashModeProvider.get() != FlashMode.OFF
            && CameraPerformancePreferences.isFlashTemperatureHigh.get()
        ) {
            onTemperatureChange()
        } else {
            updateFlashUi(mode.flashModeProvider.get())
        }
        val cameraInfo: MCameraInfo? = mode.camera?.cameraInfo
        cameraSwitch?.setContentDescription(
            if (cameraInfo?.cameraCharacteristics?.isFacingFront() == true) "FRONT" else "BACK"
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cameraActivity.thumbnailManager.removeThumbnailListener(this)
    }

    /**
     * Inflates the settings panel only after the first preview frame arrives, using
     * AsyncLayoutInflater so the layout is built off the main thread. The null check stops
     * inflation once a panel exists. Until the callback runs, every settings call sees null.
     */
    override fun onFirstFrameAvailable() {
        if (cameraSettingContainer == null) {
            val asyncLayoutInflater = AsyncLayoutInflater(context)
            asyncLayoutInflater.inflate(
                R.layout.stub_setting_selector, rootView as ViewGroup,
                object : AsyncLayoutInflater.OnInflateFinishedListener {
                    override fun onInflateFinished(
                        view: android.view.View,
                        resId: Int,
                        parent: ViewGroup?
                    ) {
                        val profile = AppProfile("InitSetting")
                        try {
                            profile.start()
                            try {
                                if (isSystraceEnabled()) {
                                    Trace.beginSection("InitSetting")
                                }
                                // Added hidden: the panel appears only when the user opens
                                // settings.
                                parent?.addView(view)
                                view.visibility = android.view.View.GONE
                                cameraSettingContainer = view as SettingLayoutContainer
                                cameraSettingContainer?.setSettingListener(cameraSettingListener)
                                if (cameraSettingContainer != null) {
                                    // Copies the current params, then sets the left and right
                                    // margins from the same dimen and the top margin from another,
                                    // keeping the bottom margin.
                                    val params = RelativeLayout.LayoutParams(
                                        cameraSettingContainer?.layoutParams
                                    )
                                    params.setMargins(
                                        resources.getDimensionPixelOffset(R.dimen.setting_pop_win_right_margin),
                                        resources.getDimensionPixelOffset(R.dimen.setting_pop_win_top_margin),
                                        resources.getDimensionPixelOffset(R.dimen.setting_pop_win_right_margin),
                                        params.bottomMargin
                                    )
                                    cameraSettingContainer?.layoutParams = params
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
                }
            )
        }
    }


    /**
     * Reads false while partyView is null, for example before onViewCreated.
     */
    protected val isGuideShow: Boolean
        get() = partyView != null && partyView!!.isGuideShow

    /**
     * Acts only when the battery-state-changed flag is set. On low battery it shows a hint, forces
     * the flash OFF, disables the ON and AUTO options and selects option 1. On recovery it fades
     * the hint and re-enables those options, but does not bring back the earlier flash mode.
     */
    override fun onBatteryChange() {
        if (CameraPerformancePreferences.isLowerBatteryStateChange.get()) {
            if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
                inflateScreenTopHint()?.text =
                    context.getText(R.string.common_battery_low_flash)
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
     * When hot, the hint is shown only if the battery is not low and restoreFlash is false; this
     * leaves the low-battery message in place. The flash is always forced OFF and the settings
     * panel hidden.
     */
    override fun onTemperatureChange(restoreFlash: Boolean) {
        if (CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
            if (!CameraPerformancePreferences.isFlashBatteryLow.get()) {
                if (!restoreFlash) {
                    inflateScreenTopHint()?.text =
                        context.getText(R.string.common_template_hight)
                    inflateScreenTopHint()?.animateInAndOut()
                }
            }
            setFlashMode(FlashMode.OFF)
            cameraSettingContainer?.setFlashMode(1)
            cameraSettingContainer?.visibility = android.view.View.GONE
        } else {
            // The hint is faded only if it shows the temperature text, so a low-battery message on
            // the same view is left alone.
            if (screenTopHint?.text == context.getText(R.string.common_template_hight)) {
                screenTopHint?.animateAlphaOut()
            }
            cameraSettingContainer?.flashModeOn?.isEnabled = true
            cameraSettingContainer?.flashModeAuto?.isEnabled = true
        }
    }

    /**
     * A long press on the Bluetooth remote starts the shutter's long-press action.
     */
    override fun onBleKeyLongPress() {
        super.onBleKeyLongPress()
        Logger.d(TAG, "on onBleKeyLongPress")
        Analytics.putString("shoot_way", "遥控器")
        partyView?.shutterButton?.setShutterLongPress()
    }

    /**
     * Ignored during the guide. Otherwise this marks the capture as coming from the remote (type
     * 4) and ends the long press.
     */
    override fun onBleKeyLongPressUp() {
        super.onBleKeyLongPressUp()
        Logger.d(TAG, "on onBleKeyLongPressUp")
        if (isGuideShow) {
            return
        }
        capturePictureType = 4
        partyView?.shutterButton?.setShutterLongPressStop()
    }

    /**
     * Mirrors a touch press: the shutter is dimmed to half alpha and shown as pressed.
     */
    override fun onBleKeyDown() {
        if (isGuideShow) {
            return
        }
        partyView?.shutterButton?.alpha = 0.5f
        partyView?.shutterButton?.isPressed = true
    }

    /**
     * Restores the shutter's look, clears the long-press flag, marks the capture source as 4 and
     * starts a capture.
     */
    override fun onBleKeyUp() {
        if (isGuideShow) {
            return
        }
        partyView?.shutterButton?.alpha = 1f
        partyView?.shutterButton?.longPressed = false
        partyView?.shutterButton?.isPressed = false
        capturePictureType = 4
        readyTakePictureClick()
    }

    /**
     * Returns true only when a floating panel was open and has now been closed, so the caller
     * handles the back press otherwise.
     */
    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed")
        AnalyticsHelper.setCloseParamsAnalytics("back")
        return recoverDefaultUiState()
    }

    /**
     * All keys are ignored during the guide, and all are consumed while the shutter is in a long
     * press. Volume keys are always consumed. With volume capture enabled, releasing the key takes
     * a photo as source 2. Otherwise it ends any zoom in progress while the zoom bar is shown.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.d(TAG, "onKeyUp:" + keyCode + "  longPress:" + (partyView?.shutterButton?.longPressed == true))
        if (isGuideShow) {
            return false
        }
        if (partyView?.shutterButton?.longPressed == true) {
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (PartyChildPreferences.isVolKeyCaptureEnabled.get()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    Analytics.putString("shoot_way", "音量")
                    Analytics.putString("smallpano_way", "音量")
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    Analytics.putString("shoot_way", "音量")
                    Analytics.putString("smallpano_way", "音量")
                }
                Logger.d(TAG, "readyTakePictureClick " + keyCode)
                capturePictureType = 2
                readyTakePictureClick()
                partyView?.shutterButton?.longPressed = false
                partyView?.shutterButton?.isPressed = false
            } else {
                if (mode.isZoomControlEnable() && cameraActivity.zoomControlBar.isShown) {
                    mode.onZoomEnd()
                    Analytics.putString("zoom_focus", "按钮变焦")
                    AnalyticsHelper.onEventZoom()
                }
            }
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * With volume capture enabled, pressing the key only shows the shutter as pressed; the photo
     * is taken on key up. Otherwise volume up and down step the zoom index, but not during a
     * countdown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (partyView == null) {
            return false
        }
        if (isGuideShow) {
            return false
        }
        Logger.d(TAG, "onKeyDown:" + keyCode + "  longPress:" + (partyView?.shutterButton?.longPressed == true))
        if (partyView?.shutterButton?.longPressed == true) {
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (PartyChildPreferences.isVolKeyCaptureEnabled.get()) {
                partyView?.shutterButton?.isPressed = true
            } else {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (mode.isZoomControlEnable()) {
                        if (countDownView == null || !countDownView!!.isCountingDown) {
                            cameraActivity.zoomControlBar.upZoomIndex()
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (mode.isZoomControlEnable()) {
                        if (countDownView == null || !countDownView!!.isCountingDown) {
                            cameraActivity.zoomControlBar.downZoomIndex()
                        }
                    }
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * With volume capture enabled, a long press starts the shutter's long-press action. The event
     * is still passed to super.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.d(TAG, "onKeyLongPress $keyCode")
        if (isGuideShow) {
            return false
        }
        if (PartyChildPreferences.isVolKeyCaptureEnabled.get()) {
            Analytics.putString("shoot_way", "音量")
            partyView?.shutterButton?.setShutterLongPress()
        }
        return super.onKeyLongPress(keyCode, event)
    }

    /**
     * Zoom analytics read the CameraPreferences volume setting. The decision to stop uses
     * PartyChildPreferences or the shutter's long-press flag, and returns true once the long press
     * has stopped.
     */
    override fun onKeyLongPressStop(keyCode: Int, event: KeyEvent?): Boolean {
        if (isGuideShow) {
            return false
        }
        if (!CameraPreferences.isVolKeyCaptureEnabled.get()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            ) {
                Analytics.putString("zoom_focus", "按钮变焦")
                AnalyticsHelper.onEventZoom()
            }
        }
        Logger.d(TAG, "onKeyLongPressStop $keyCode")
        if (PartyChildPreferences.isVolKeyCaptureEnabled.get() || partyView?.shutterButton?.longPressed == true) {
            partyView?.shutterButton?.setShutterLongPressStop()
            return true
        }
        return super.onKeyLongPressStop(keyCode, event)
    }

    /**
     * Called by the thumbnail manager registered in onViewCreated.
     */
    override fun onThumbnailChanged(thumbnail: Bitmap) {
        thumbnailView?.refreshThumbnail(thumbnail)
    }

    override fun onPreviewAreaChanged(previewArea: Rect) {
        super.onPreviewAreaChanged(previewArea)
        Logger.d(
            TAG,
            "onPreviewAreaChanged() called with: previewArea = $previewArea"
        )
    }


    /**
     * Each code shows its own storage hint and returns true: -1 no storage, -2 preparing SD, -3 SD
     * access failure, -4 low space. Any other code returns false so the caller carries on.
     */
    fun onStorageSpaceError(errorCode: Long): Boolean {
        if (errorCode == -1L) {
            inflateScreenTopHint()?.text =
                context.getText(R.string.common_media_no_storage)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (errorCode == -2L) {
            inflateScreenTopHint()?.text =
                context.getText(R.string.common_media_preparing_sd)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (errorCode == -3L) {
            inflateScreenTopHint()?.text =
                context.getText(R.string.common_media_access_sd_fail)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (errorCode == -4L) {
            inflateScreenTopHint()?.text =
                context.getText(R.string.common_media_space_is_low)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        }

        return false
    }

    /**
     * Shows the mode controls that onViewCreated held back while the guide was visible.
     */
    open fun onGuideHided() {
        showCurrentModeView()
    }

    /**
     * Shows the shutter at normal scale. The mode selector fades in only when it is GONE, so an
     * already visible selector does not restart its animation. The default fade lasts 350 ms.
     */
    open fun showCurrentModeView(duration: Long = 350L) {
        Logger.d(TAG, "showCurrentModeView")
        partyView?.shutterButton?.visibility = android.view.View.VISIBLE
        partyView?.shutterButton?.shutterButtonScale(false)
        if (partyView?.photoView?.photoModeSelector?.visibility == android.view.View.GONE) {
            partyView?.photoView?.photoModeSelector?.let {
                it.animateAlphaIn(duration = duration) }
        }
        cameraActivity.mainModeSelector.visibility = android.view.View.VISIBLE
    }

    /**
     * Always hides the eye picker and the hint views. The rest runs only if a floating panel is
     * open; it clears isFloatExist and returns true. When view is the aspect-ratio or settings
     * button, that button's panel is left for its own click to toggle.
     */
    open fun recoverDefaultUiState(view: android.view.View? = null): Boolean {
        Logger.d(TAG, "recoverDefaultState:" + view?.id)
        beautyEyeContainer?.visibility = android.view.View.GONE
        cameraHintContainer?.visibility = android.view.View.GONE
        normalStateHintView?.visibility = android.view.View.GONE
        aboveStateHintView?.visibility = android.view.View.GONE
        bottomStateHintView?.visibility = android.view.View.GONE
        if (isFloatExist) {
            isFloatExist = false
            setSettingPopWinShowing(false)
            showCurrentModeView()
            bottomRoot?.animateAlphaIn()
            thumbnailView?.animateRecover(350L)
            filterSelectorToggle?.animateRecover(350L)
            beautySelectorToggle?.animateRecover(350L)
            // Checked before the selectors are hidden below, so the close event names the panel
            // that was actually open.
            if (partyView?.beautySelector?.visibility == android.view.View.VISIBLE) {
                AnalyticsHelper.onEventCloseBeauty()
            } else if (partyView?.filterSelector?.visibility == android.view.View.VISIBLE) {
                AnalyticsHelper.onEventCloseFilter()
            }
            partyView?.filterSelector?.hide()
            partyView?.filterSelector?.onHide()
            partyView?.beautySelector?.hide()
            partyView?.beautySelector?.onHide()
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
     * Applies the clicked option, then writes its tag into the guest beauty profile and saves the
     * profile. For an id matching no option, the previous type is saved again.
     */
    fun onBeautyEyeTypeClick(beautyEyeClicked: Int) {
        setCurrentEyeState(beautyEyeClicked)
        val beautyProfileParams = BeautyProfileManager.getGuestCurrentParamsFromLocal()
        beautyProfileParams?.setValueById(
            "CATCH_LIGHT_TYPE", currentBeautyEyeType.tag.toInt()
        )
        BeautyProfileManager.saveGuestCurrentParams()
    }

    /**
     * Accepts either a clicked view id or an enum value. It clears all four selections, then the
     * first matching branch selects one option and notifies the mode. With both defaults no branch
     * matches, so every option ends up deselected.
     */
    fun setCurrentEyeState(beautyEyeClicked: Int = 0, eyeType: CatchLightEnum? = null) {
        AnalyticsHelper.setEyesAnalytics(beautyEyeClicked, eyeType)

        foodBeautyEye1?.setSelected(false)
        foodBeautyEye2?.setSelected(false)
        foodBeautyEye3?.setSelected(false)
        foodBeautyEyeNone?.setSelected(false)
        if (beautyEyeClicked == R.id.food_beauty_eye1 || eyeType == CatchLightEnum.CATCH_LIGHT_CHILD1) {
            foodBeautyEye1?.setSelected(true)
            currentBeautyEyeType = CatchLightEnum.CATCH_LIGHT_CHILD1
            mode.onBeautyEyeChange(CatchLightEnum.CATCH_LIGHT_CHILD1, beautyEyeMode)
        } else if (beautyEyeClicked == R.id.food_beauty_eye2 || eyeType == CatchLightEnum.CATCH_LIGHT_CHILD2) {
            foodBeautyEye2?.setSelected(true)
            currentBeautyEyeType = CatchLightEnum.CATCH_LIGHT_CHILD2
            mode.onBeautyEyeChange(CatchLightEnum.CATCH_LIGHT_CHILD2, beautyEyeMode)
        } else if (beautyEyeClicked == R.id.food_beauty_eye3 || eyeType == CatchLightEnum.CATCH_LIGHT_CHILD3) {
            foodBeautyEye3?.setSelected(true)
            currentBeautyEyeType = CatchLightEnum.CATCH_LIGHT_CHILD3
            mode.onBeautyEyeChange(CatchLightEnum.CATCH_LIGHT_CHILD3, beautyEyeMode)
        } else if (beautyEyeClicked == R.id.food_beauty_eye_none || eyeType == CatchLightEnum.CATCH_LIGHT_CHILD_NONE) {
            foodBeautyEyeNone?.setSelected(true)
            currentBeautyEyeType = CatchLightEnum.CATCH_LIGHT_CHILD_NONE
            mode.onBeautyEyeChange(CatchLightEnum.CATCH_LIGHT_CHILD_NONE, beautyEyeMode)
        }
    }


    /**
     * Shows the hint only when a makeup filter mode is set and its position is not -1. The
     * container is inflated first, so the default text view arguments of showHint are already
     * filled.
     */
    protected fun showCurrentFilterModeHint() {
        if (null != MakeupSharedDataCenter.makeupFilterMode && -1 != MakeupSharedDataCenter.makeupFilterPosition) {
            val container: GroupRotatableLinearLayout? = inflateCameraHintContainer()
            container?.visibility = android.view.View.VISIBLE
            showHint(MakeupSharedDataCenter.makeupFilterMode!!.getName(context))
        }
    }

    /**
     * Default arguments are evaluated left to right at the call site. The text view defaults are
     * therefore read before the container default runs inflateCameraHintContainer, and callers
     * should inflate the container first.
     */
    protected fun showHint(
        normalText: String?,
        aboveText: String? = null,
        bottomText: String? = null,
        normalStateHintView: RotatableTextView? = this.normalStateHintView,
        aboveStateHintView: RotatableTextView? = this.aboveStateHintView,
        bottomStateHintView: RotatableTextView? = this.bottomStateHintView,
        cameraHintContainer: GroupRotatableLinearLayout? = inflateCameraHintContainer()
    ) {
        cameraHintContainer?.animationAlphaInAndOut()
        normalStateHintView?.text = normalText
        normalStateHintView?.visibility = android.view.View.VISIBLE
        // The above and bottom lines appear only when text is given; null hides them.
        if (aboveText == null) {
            aboveStateHintView?.visibility = android.view.View.GONE
        } else {
            aboveStateHintView?.visibility = android.view.View.VISIBLE
            aboveStateHintView?.setText(aboveText)
        }
        if (bottomText == null) {
            bottomStateHintView?.visibility = android.view.View.GONE
        } else {
            bottomStateHintView?.visibility = android.view.View.VISIBLE
            bottomStateHintView?.setText(bottomText)
        }
    }

    protected open fun restoreMakeupHintState() {}

    /**
     * Plays the capture flash effect after the base handling of the shutter moment.
     */
    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        cameraActivity.captureImageMoment.flashShow()
    }

    /**
     * In this class this only refreshes the indicator; overrides apply the mode to the camera.
     */
    open fun setFlashMode(flashMode: FlashMode) {
        updateFlashUi(flashMode)
    }

    open fun switchCamera() {}

    protected open fun setHdrMode(isChecked: Boolean) {}

    /**
     * In this class this only updates the delay indicator on the top bar.
     */
    protected open fun setDelayCaptureMode(time: DelayCapture) {
        onDelayCaptureUpdate(time)
    }

    fun setShutterButtonMode(mode: Int) {
        partyView?.shutterButton?.setMode(mode)
    }


    /**
     * The countdown callbacks do nothing here; subclasses override them to drive delayed capture.
     */
    override fun startCountDown(countDownDuration: Int) {}

    override fun onCountingDown(leftTime: Int) {}

    override fun onCountDownFinished() {}

    override fun onCountDownCancel() {}


    /**
     * Resets the stored settings of this mode to their defaults.
     */
    internal open fun onRecoverDefaultSetting() {
        Logger.d(TAG, "onRecoverDefaultSetting")
        PartyChildPreferences.resetSettingPreferences()
    }

    /**
     * Shows the sound, flash (including AUTO) and delay rows, and hides the beauty, HDR and eye
     * rows. It then loads the switches from the stored sound setting and the mode's flash and
     * delay values.
     */
    internal open fun initSettingUi() {
        if (cameraSettingContainer != null) {
            cameraSettingContainer!!.setCaptureSoundLayoutVisibility(android.view.View.VISIBLE)
            cameraSettingContainer!!.setBeautyLayoutVisibility(android.view.View.GONE)
            cameraSettingContainer!!.setHdrLayoutVisibility(android.view.View.GONE)
            cameraSettingContainer!!.setFlashModeLayoutVisibility(android.view.View.VISIBLE)
            cameraSettingContainer!!.setFlashModeAutoVisibility(android.view.View.VISIBLE)
            cameraSettingContainer!!.setDelayModeLayoutVisibility(android.view.View.VISIBLE)
            cameraSettingContainer!!.setEyeLayoutVisibility(android.view.View.GONE)
        }
        cameraSettingContainer?.setCaptureSoundSwitch(
            PartyChildPreferences.isTakePictureSoundEnabled.get(),
            true
        )
        initSettingSelectorFlashUi(mode.flashModeProvider.get(), true)
        initSettingSelectorDelayCaptureUi(mode.delayCaptureTime.get(), true)
    }

    /**
     * The shade insets are the gaps between the preview area and the full preview bounds. For
     * example, a previewHeight of 2400 with an area bottom of 2000 gives a 400 bottom inset. The
     * 18:9 ratio adds 25 more, giving 425.
     */
    private fun updateUiAsRatio(ratio: AspectRatio) {
        Logger.d(TAG, "updateUiAsRatio:" + ratio.value)
        val info: AspectRatioInfo = mode.getAspectRatioInfo(ratio, mode.cameraFacing.get())
        partyView?.updateUiAsRatio(info)
        if (info.aspectRatio.equals(AspectRatio.RATIO_18_9)) {
            cameraActivity.previewShade.setTargetValue(
                info.previewArea.left.toFloat(), cameraActivity.previewWidth - info.previewArea.right
                    .toFloat(), info.previewArea.top.toFloat(), cameraActivity.previewHeight.toFloat() - info
                    .previewArea.bottom + 25
            )
            cameraActivity.previewShade.runToTargetPosition()
        } else {
            cameraActivity.previewShade.setTargetValue(
                info.previewArea.left.toFloat(), cameraActivity.previewWidth - info.previewArea.right
                    .toFloat(), info.previewArea.top.toFloat(), cameraActivity.previewHeight.toFloat() - info
                    .previewArea.bottom
            )
            cameraActivity.previewShade.runToTargetPosition()
        }
        // 16:9 reuses the 18:9 icon. Both tall ratios give the bottom bar a translucent black
        // background; 1:1 and 4:3 keep it transparent.
        when (ratio) {
            AspectRatio.RATIO_1_1 -> {
                previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_1_1)
                bottomRoot?.setBackgroundResource(R.color.transparent)
            }
            AspectRatio.RATIO_4_3 -> {
                previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_4_3)
                bottomRoot?.setBackgroundResource(R.color.transparent)
            }
            AspectRatio.RATIO_16_9 -> {
                previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_18_9)
                bottomRoot?.setBackgroundResource(R.color.black_40)
            }
            AspectRatio.RATIO_18_9 -> {
                previewAspectRatioButton?.setImageResource(R.drawable.selector_common_ratio_18_9)
                bottomRoot?.setBackgroundResource(R.color.black_40)
            }
            else -> {}
        }
    }

    /**
     * AUTO hides the indicator. OFF and ON show their icons. Any other mode leaves the image
     * unchanged but visible.
     */
    open fun updateFlashUi(flashMode: FlashMode) {
        var hideFlashIcon = false
        when (flashMode) {
            FlashMode.OFF -> {
                cameraFlashIcon?.setImageResource(R.drawable.ic_common_flash_off_small)
            }
            FlashMode.AUTO -> {
                hideFlashIcon = true
            }
            FlashMode.ON -> {
                cameraFlashIcon?.setImageResource(R.drawable.ic_common_flash_on_small)
            }
            else -> {}
        }
        cameraFlashIcon?.visibility = if (hideFlashIcon) android.view.View.GONE else android.view.View.VISIBLE
    }

    /**
     * A null mode matches no branch, so the panel is left unchanged.
     */
    private fun initSettingSelectorFlashUi(mode: FlashMode?, init: Boolean) {
        when (mode) {
            FlashMode.OFF -> cameraSettingContainer?.setFlashMode(
                1, init
            )
            FlashMode.ON -> cameraSettingContainer?.setFlashMode(
                2, init
            )
            FlashMode.AUTO -> cameraSettingContainer?.setFlashMode(
                3, init
            )
            else -> {}
        }
    }

    /**
     * On the back camera, HDR and flash cannot both be on: when HDR is on, the flash is forced
     * off. updateHdrUiIfNeeded covers the reverse case.
     */
    protected fun updateFlashUiIfNeeded() {
        if (mode.cameraFacing.get() == CameraFacing.BACK) {
            if (isHdrOn) {
                setFlashMode(FlashMode.OFF)
                cameraSettingContainer?.setFlashMode(1)
            }
        }
    }

    /**
     * False here, so updateFlashUiIfNeeded does nothing unless a subclass overrides this.
     */
    protected open val isHdrOn: Boolean
        get() = false

    /**
     * On the back camera, any flash mode other than OFF turns HDR off, both in the mode and on the
     * panel switch.
     */
    protected fun updateHdrUiIfNeeded(flashMode: FlashMode) {
        if (mode.cameraFacing.get() == CameraFacing.BACK) {
            if (flashMode != FlashMode.OFF) {
                setHdrMode(false)
                cameraSettingContainer?.setHdrSwitch(false)
            }
        }
    }

    /**
     * Delay option indices are 1 for 0 s, 2 for 3 s and 3 for 6 s, matching onDelayModeChanged.
     */
    private fun initSettingSelectorDelayCaptureUi(
        delayCaptureTime: DelayCapture,
        init: Boolean
    ) {
        when (delayCaptureTime) {
            DelayCapture.DELAY_0 ->
                cameraSettingContainer?.setDelayMode(
                    1, init
                )
            DelayCapture.DELAY_3 ->
                cameraSettingContainer?.setDelayMode(
                    2, init
                )
            DelayCapture.DELAY_6 ->
                cameraSettingContainer?.setDelayMode(
                    3, init
                )
            else -> {}
        }
    }

    /**
     * No delay hides the indicator; 3 s and 6 s show their labels.
     */
    internal fun onDelayCaptureUpdate(delayCaptureTime: DelayCapture) {
        when (delayCaptureTime) {
            DelayCapture.DELAY_0 -> cameraDelayText?.visibility = android.view.View.GONE
            DelayCapture.DELAY_3 -> {
                cameraDelayText?.visibility = android.view.View.VISIBLE
                cameraDelayText?.setText(resources.getString(R.string.common_setting_delay_3s))
            }
            DelayCapture.DELAY_6 -> {
                cameraDelayText?.visibility = android.view.View.VISIBLE
                cameraDelayText?.setText(resources.getString(R.string.common_setting_delay_6s))
            }
            else -> {}
        }
    }

    /**
     * Chooses top margins for the mode hint and the burst-count hint by ratio; an unlisted ratio
     * leaves both at 0. Only hints that already exist are moved. Each gets a copied LayoutParams,
     * centred horizontally.
     */
    open fun updateHintPositionAsRatio(aspectRatio: AspectRatio) {
        var marginTop = 0
        var burstHintMarginTop = 0
        if (aspectRatio.value == AspectRatio.RATIO_18_9.value) {
            marginTop = resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_18_9)
            burstHintMarginTop = resources.getDimensionPixelOffset(R.dimen.photo_burst_capture_num_hint_top_18_9)
        } else if (aspectRatio.value == AspectRatio.RATIO_16_9.value) {
            marginTop = resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_16_9)
            burstHintMarginTop = resources.getDimensionPixelOffset(R.dimen.photo_burst_capture_num_hint_top_16_9)
        } else if (aspectRatio.value == AspectRatio.RATIO_4_3.value) {
            marginTop = resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_4_3)
            burstHintMarginTop = resources.getDimensionPixelOffset(R.dimen.photo_burst_capture_num_hint_top_4_3)
        } else if (aspectRatio.value == AspectRatio.RATIO_1_1.value) {
            marginTop = resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_1_1)
            burstHintMarginTop = resources.getDimensionPixelOffset(R.dimen.photo_burst_capture_num_hint_top_1_1)
        }
        if (topStateHint != null) {
            val params = RelativeLayout.LayoutParams(topStateHint!!.layoutParams)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            params.setMargins(params.leftMargin, marginTop, params.rightMargin, params.bottomMargin)
            topStateHint!!.layoutParams = params
        }
        if (burstCaptureNumHint != null) {
            val params = RelativeLayout.LayoutParams(burstCaptureNumHint!!.layoutParams)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            params.setMargins(params.leftMargin, burstHintMarginTop, params.rightMargin, params.bottomMargin)
            burstCaptureNumHint!!.layoutParams = params
        }
    }


    /**
     * isTakeOutBottomHeight reserves the bottom control bar's height as a bottom margin, but only
     * on the tall ratios.
     */
    data class MiddleViewLayoutBean(
        val view: android.view.View?,
        val isTakeOutBottomHeight: Boolean = true
    )

    /**
     * Sizes each view to exactly fill the preview area. The right margin is previewWidth minus the
     * area's right edge, so for example an area ending at 1080 in a 1080 wide preview gives 0.
     * Beans with a null view are skipped.
     */
    protected fun setViewInMiddleAsPreviewArea(
        middleViewLayoutBeanArray: Array<MiddleViewLayoutBean>,
        previewArea: Rect
    ) {
        Logger.d(
            TAG, "setViewInMiddleAsPreviewArea previewArea:" + previewArea +
                    " previewArea.height:" + previewArea.height() + " previewArea.height:" + previewArea.width()
        )


        /**
         * Height over width is compared with exact Float equality. An area whose ratio differs
         * from the enum value by rounding gets no bottom reserve.
         */
        val ratio: Float = (previewArea.height() * 1.0 / previewArea.width()).toFloat()
        for (middleView in middleViewLayoutBeanArray) {
            var currentBottom = 0
            if (ratio == AspectRatio.RATIO_16_9.value
                || ratio == AspectRatio.RATIO_18_9.value
            ) {
                if (middleView.isTakeOutBottomHeight) {
                    currentBottom =
                        resources.getDimension(R.dimen.common_bottom_control_container_height)
                            .toInt()
                }
            }
            Logger.d(TAG, "setViewInMiddleAsPreviewAreaCurrentBottom:$currentBottom")
            middleView.view?.let {
                val params = RelativeLayout.LayoutParams(it.layoutParams)
                params.height = previewArea.height()
                params.width = previewArea.width()
                params.setMargins(
                    previewArea.left,
                    previewArea.top,
                    cameraActivity.previewWidth - previewArea.right,
                    currentBottom
                )
                it.layoutParams = params
            }
        }
    }

    /**
     * Hides the grid lines before the ratio change.
     */
    fun prepareGaussianBlurTranslation() {
        cameraGridLines?.visibility = android.view.View.GONE
    }

    /**
     * A ratio chosen in the selector goes through the user path, with fromOnCreate false.
     */
    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        onAspectRatioSelected(aspectRatio, false)
    }

    /**
     * A user reselecting the current ratio just closes the selector. A new ratio closes floating
     * panels, then updates the shade, icons, hint positions and overlay views. It also copies the
     * new preview area into the face view's rectangle, so face boxes follow it.
     */
    open fun onAspectRatioSelected(aspectRatio: AspectRatio, fromOnCreate: Boolean) {
        AnalyticsHelper.setSizeParamsAnalytics(aspectRatio)
        if (!fromOnCreate) {
            if (mode.aspectRatio.get() == aspectRatio) {
                previewAspectRatioSelector?.hide()
                return
            }
        }
        val info: AspectRatioInfo =
            mode.getAspectRatioInfo(aspectRatio, mode.cameraFacing.get())
        val previewArea = info.previewArea
        if (!fromOnCreate) {
            recoverDefaultUiState()
        }
        updateUiAsRatio(aspectRatio)
        updateHintPositionAsRatio(aspectRatio)
        prepareGaussianBlurTranslation()

        // The countdown and grid may still be null here and are then skipped. The hint container
        // is created here if it is missing.
        setViewInMiddleAsPreviewArea(
            arrayOf(
                MiddleViewLayoutBean(countDownView),
                MiddleViewLayoutBean(cameraGridLines, false),
                MiddleViewLayoutBean(inflateCameraHintContainer())
            ), previewArea
        )
        partyView?.filterSelector?.setSeekBarMarginBottom(aspectRatio)
        if (cameraActivity.faceView != null) {
            if (cameraActivity.faceView!!.previewArea != null) {
                cameraActivity.faceView!!.previewArea!!.set(previewArea)
            }
        }

    }

    /**
     * Shows the selected filter's name as a short hint.
     */
    override fun onFilterModeSelect(position: Int, mode: CameraFilterSelector.FilterMode?) {
        showHint(mode?.getName(context))
    }

    override fun onFilterModeSeekBarChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
        mode: CameraFilterSelector.FilterMode?
    ) {}

    override fun onFilterStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onFilterStopTrackingTouch(seekBar: SeekBar?) {}

    override fun onFilterCloseClick() {
        recoverDefaultUiState()
    }

    override fun onMakeUpFilterSelector(mode: CameraFilterSelector.FilterMode?) {}

    override fun onMakeUpSelector(mode: CameraFilterSelector.FilterMode?) {}

    /**
     * Type 1 applies the filter strength and type 2 the makeup strength. Other types or a null
     * mode are ignored.
     */
    override fun onMakeUpSeekBarChanged(
        makeUpType: Int,
        mode: CameraFilterSelector.FilterMode?,
        fromUser: Boolean
    ) {
        if ((makeUpType == 1) && mode != null) {
            this.mode.setMakeupFilterLevel(
                mode.getCurrentFilterProgress(),
                1
            )
        } else if ((makeUpType == 2) && mode != null) {
            this.mode.setMakeupFilterLevel(
                mode.getCurrentMakeupProgress(),
                2
            )
        }
    }

    override fun onMakeUpStartTrackingTouch(
        seekBar: SeekBar?,
        mode: CameraFilterSelector.FilterMode?
    ) {}

    override fun onMakeUpStopTrackingTouch(
        seekBar: SeekBar?,
        mode: CameraFilterSelector.FilterMode?
    ) {}

    override fun onMakeUpTypeChanged(type: Int) {}
    /**
     * An equals call on a null receiver returns false, so the !! runs only with a non-null mode.
     * Both the MB and QS types store their model id as the selected face model.
     */
    override fun onBeautyModeSelect(mode: CameraBeautySelector.BeautyMode?, progress: Int) {
        if (mode?.typeId.equals("MB")) {
            BeautyDataUtil.faceSelectModeId = mode!!.modelId
        } else if (mode?.typeId.equals("QS")) {
            BeautyDataUtil.faceSelectModeId = mode!!.modelId
        }
    }

    /**
     * Only face-type values are written into the guest profile here; they are saved to storage
     * when the touch stops.
     */
    override fun onBeautyModeSeekBarChanged(mode: CameraBeautySelector.BeautyMode?, isSeekBarTouch: Boolean) {
        Logger.d(
            TAG, "beautySelector onProgressChanged:" + mode?.currentValue
                    + " isSeekBarTouch:" + isSeekBarTouch
        )
        if (mode?.typeId?.equals(PhotoBeautyType.FACE.typeId) == true) {
            val activeBeautyMode = BeautyProfileManager.getGuestCurrentParamsFromLocal()
            activeBeautyMode?.setValueById(mode.modelId, mode.currentValue)
        }
    }

    override fun onBeautyModeSeekBarStartTouch(mode: CameraBeautySelector.BeautyMode?) {}

    override fun onBeautyModeSeekBarStopTouch(mode: CameraBeautySelector.BeautyMode?) {
        Logger.d(
            TAG, "onBeautyModeSeekBarStopTouch: " + mode?.modeName
                    + " value: " + mode?.currentValue
        )
        // persist the adjusted guest beauty values off the UI thread
        ThreadManager.runOnModeThread {
            if (mode != null) {
                BeautyProfileManager.saveGuestCurrentParams()
            }
        }
    }

    /**
     * Saves the current values of the type's modes after a clear.
     */
    override fun onBeautyClearClick(
        type: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        BeautyProfileManager.saveCurrentBeautyData(type.typeId, currentModeList)
    }

    /**
     * Saves the current values of the type's modes after a reset to defaults.
     */
    override fun onBeautyRecoverDefaultClick(
        type: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        BeautyProfileManager.saveCurrentBeautyData(type.typeId, currentModeList)
    }

    override fun onBeautyCompareHoldDown(mode: CameraBeautySelector.BeautyMode?, type: CameraBeautySelector.BeautyType) {}

    override fun onBeautyCompareHoldUp(mode: CameraBeautySelector.BeautyMode?, type: CameraBeautySelector.BeautyType) {}

    /**
     * Records the close button as the way the panel was closed, then restores the default UI.
     */
    override fun onBeautyCloseSelector() {
        AnalyticsHelper.setCloseParamsAnalytics("关闭按钮")
        recoverDefaultUiState()
    }

    /**
     * Empty here, so every click registered in onViewCreated does nothing unless a subclass
     * overrides this.
     */
    override fun onClick(v: android.view.View?) {}

    /**
     * A two-finger down with both pointers inside the preview starts zooming, unless a countdown
     * is running. Other cases go to super.
     */
    override fun onDown(e: MotionEvent): Boolean {
        if ((e.pointerCount == 2)
            && cameraActivity.previewArea.contains(e.getX(0).toInt(), e.getY(0).toInt())
            && cameraActivity.previewArea.contains(e.getX(1).toInt(), e.getY(1).toInt())
            && mode.isZoomControlEnable()
        ) {
            if (countDownView == null || !countDownView!!.isCountingDown) {
                mode.onZoomStart()
                return true
            }
        }
        return super.onDown(e)
    }

    /**
     * The checks run in order: guide, then recording without touch capture, then a tap outside the
     * preview, then an open panel (which is closed), then touch capture (source 1), then a
     * countdown. Only after all of these does the tap focus at the release point.
     */
    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        Logger.d(TAG, "MotionEvent onTap")
        if (isGuideShow) {
            return true
        }
        val isRecording = partyView!!.shutterButton!!.isRecording
        if (isRecording && !mode.isTouchCaptureEnabled.get()) {
            return false
        }
        if (!cameraActivity.previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
            return super.onTap(downEvent, upEvent)
        }
        if (isFloatExist) {
            Analytics.putString("list", "无")
            AnalyticsHelper.setCloseParamsAnalytics("屏幕")
            recoverDefaultUiState()
            return true
        }
        if (mode.isTouchCaptureEnabled.get()) {
            capturePictureType = 1
            Analytics.putString("smallpano_way", "点屏")
            readyTakePictureClick()
            return true
        }
        if (null != countDownView && countDownView!!.isCountingDown) {
            return super.onTap(downEvent, upEvent)
        }

        mode.autoFocus(upEvent, cameraActivity.previewArea)
        return true
    }

    /**
     * A single-finger drag that stays inside the preview adjusts exposure. The focus view turns
     * the drag into the value passed to the mode. During a countdown, outside the preview or with
     * several fingers, the event goes to super.
     */
    override fun onScroll(
        downEvent: MotionEvent,
        moveEvent: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        var freeze = false
        if (null != countDownView && countDownView!!.isCountingDown) {
            freeze = true
        }
        if (freeze || !cameraActivity.previewArea.contains(downEvent.x.toInt(), downEvent.y.toInt())) {
            return super.onScroll(downEvent, moveEvent, distanceX, distanceY)
        }

        if (!cameraActivity.previewArea.contains(moveEvent.x.toInt(), moveEvent.y.toInt())) {
            return super.onScroll(downEvent, moveEvent, distanceX, distanceY)
        }

        if (!mode.isAEControlEnable || moveEvent.pointerCount != 1) {
            return super.onScroll(downEvent, moveEvent, distanceX, distanceY)
        }
        mode.onAEExposureChanged(
            cameraActivity.focusView.onMove(
                downEvent.x, downEvent.y, moveEvent.x, moveEvent.y
            )
        )
        return true
    }

    /**
     * Starts zooming only with at least two pointers, the first two inside the preview, no
     * countdown and zoom enabled. Otherwise it returns false.
     */
    override fun onPinchBegin(detector: GestureDetector, e: MotionEvent): Boolean {
        if ((e.pointerCount >= 2)) {
            var freeze = false
            if (null != countDownView && countDownView!!.isCountingDown) {
                freeze = true
            }
            if ((!freeze && cameraActivity.previewArea.contains(
                    e.getX(0).toInt(),
                    e.getY(0).toInt()
                )
                        ) && cameraActivity.previewArea.contains(e.getX(1).toInt(), e.getY(1).toInt())
            ) {
                if (mode.isZoomControlEnable()) {
                    mode.onZoomStart()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Applies the pinch to the zoom level unless a countdown is running.
     */
    override fun onPinch(detector: GestureDetector): Boolean {
        if (mode.isZoomControlEnable()) {
            if (countDownView == null || !countDownView!!.isCountingDown) {
                mode.onZoomChanged(detector)
                return true
            }
        }
        return false
    }


    /**
     * Vertical flings switch cameras after the same checks as horizontal mode switching. In this
     * class switchCamera does nothing.
     */
    override fun onFlingFromTopToBottom(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        Logger.d(TAG, "onFlingFromTopToBottom")
        if (checkGestureSwitchCamera(e1, e2)) {
            Analytics.putString("switch_type", "滑动")
            switchCamera()
            return true
        }
        return false
    }

    /**
     * Same as the downward fling: it switches cameras when checkGestureSwitchCamera allows it.
     */
    override fun onFlingFromBottomToTop(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        Logger.d(TAG, "onFlingFromBottomToTop")
        if (checkGestureSwitchCamera(e1, e2)) {
            Analytics.putString("switch_type", "滑动")
            switchCamera()
            return true
        }
        return false
    }


    /**
     * Beauty seek bar changes are always accepted, whatever the touch event.
     */
    override fun doCheckSeekBarChangedCondition(
        beautyMode: CameraBeautySelector.BeautyMode,
        event: MotionEvent
    ): Boolean {
        return true
    }
}
