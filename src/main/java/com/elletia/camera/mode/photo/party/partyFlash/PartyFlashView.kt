/*
 * Drives the screen of the party flash child mode and switches it between a normal preview state
 * and a flash-capture state kept in mode.isFlashCaptureEnabled. The mode holds the shared state in
 * its providers: flash mode, eye-repair switch, HDR switch, aspect ratio and capture state. This
 * view reads and writes those providers, then shows or hides its controls to match. onCreate
 * registers the provider listeners and onDetach removes them. onViewCreated binds the lateinit
 * buttons that the later click and state handlers use. Hint and step views come from ViewStubs the
 * first time they are needed. setCaptureState turns each PartyFlashCaptureState into shutter
 * animations, step indicators and analytics.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle

import com.airbnb.lottie.LottieAnimationView
import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.SettingActivity
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.analytics.AnalyticsUtils
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.photo.party.PartyChildView
import com.elletia.camera.mode.photo.party.PartyMode
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.PartyChildPreferences
import com.elletia.camera.preference.photo.PartyFlashPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.DensityUtil
import com.elletia.camera.util.DeviceUtil
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.camera.util.animateRecover
import com.elletia.camera.util.animateScaleChange
import com.elletia.camera.util.animateTranslationIn
import com.elletia.camera.util.animationAlphaInAndOut
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.AspectRatioSelector
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.StepHintView
import com.elletia.camera.widget.StepStateView
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.library.widget.rotatable.RotatableConstraintLayout
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableTextView

import java.util.ArrayList

class PartyFlashView(partyMode: PartyFlashMode, lifecycle: Lifecycle) :
    PartyChildView<PartyFlashMode, PartyFlashView, PartyFlashCamera>(partyMode, lifecycle) {

    /**
     * Registered in onCreate and removed in onDetach and onDestroy; removal only matches because
     * the same instance is kept in this field. It is also passed as the second argument to every
     * flashModeProvider.set call in this class.
     */
    private val mOnFlashModeChangeListener: OnFlashModeChangeListener = OnFlashModeChangeListener()
    /**
     * Keeps the eye-repair button and the beauty selector's eye-repair flag in step with
     * eyeSwitchProvider, whoever changes the provider.
     */
    private val onEyeRepairChangeListener: OnEyeRepairChangeListener = OnEyeRepairChangeListener()
    private var flashCaptureModeIcon: RotatableTextView? = null
    /**
     * Assigned in onViewCreated. Reading it earlier, for example from onEyeRepairChangeListener
     * after onCreate has registered it, throws UninitializedPropertyAccessException.
     */
    private lateinit var eyeRepairButton: RotatableImageView
    /**
     * This and the other nullable view fields stay null until their inflate helper runs, and
     * onDetach sets them back to null.
     */
    private var bottomHint: TextView? = null
    private var shakeIcon: LottieAnimationView? = null
    private var beautyBodyDisableTips: RotatableTextView? = null
    /**
     * Uptime taken at SHAKE_PREPARE; it is the start point for shockTimeInMillis.
     */
    private var startTimeInMillis: Long = 0
    /**
     * Elapsed time from SHAKE_PREPARE to SECOND_FRAME_START. Example: prepared at uptime 10000 ms
     * and second frame at 11250 ms gives 1250, which CAPTURE_FINISH reports through
     * AnalyticsUtils.getDecimalSecondTime.
     */
    private var shockTimeInMillis: Long = 0
    private var ratioSelector: AspectRatioSelector? = null
    private var frontAspectRatioContainer: RotatableConstraintLayout? = null
    private var stepStateView: StepStateView? = null
    private var stepHintView: StepHintView? = null
    private lateinit var closeButton: RotatableImageView

    /**
     * Lazy, so resources are only read the first time a hint needs the text and not while the
     * object is being built.
     */
    private val initHdrHintText: String by lazy {
        resources.getString(R.string.common_capture_mode_back_light_hint)
    }
    private val eyeOpenHintText: String by lazy {
        resources.getString(R.string.photo_eye_repair_opened_hint)
    }
    /**
     * Cleared after the first display, so the startup HDR hint shows once per instance even if
     * onViewCreated runs again.
     */
    private var isShowInitHint: Boolean = true

    override fun onCreate() {
        val profile = AppProfile("PartyView.onCreate()")
        try {
            profile.start()
            // The inner finally closes the systrace section even if super.onCreate throws, and the
            // outer finally still stops the profiler.
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PartyView.onCreate()")
                }
                super.onCreate()
                // Registered before any view exists, so provider changes are already delivered
                // while the layout is being built.
                mode.flashModeProvider.addOnValueChangeListener(mOnFlashModeChangeListener)
                mode.eyeSwitchProvider.addOnValueChangeListener(onEyeRepairChangeListener)
                // The catch-light type stored in the beauty profile is turned into a Byte tag. A
                // tag that CatchLightEnum does not know falls back to CATCH_LIGHT_CHILD_NONE.
                currentBeautyEyeType =
                    CatchLightEnum.getTypeByTag(
                        BeautyProfileManager
                            .getCurrentValueByModeId("CATCH_LIGHT_TYPE")
                            .toByte()
                    ) ?: CatchLightEnum.CATCH_LIGHT_CHILD_NONE
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?): View? {
        val profile = AppProfile("PartyView.onCreateView()")
        return try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PartyView.onCreateView()")
                }
                // attachToRoot is false, so parent only supplies layout params and the caller
                // attaches the returned view.
                inflater.inflate(R.layout.fragment_photo_party_flash, parent, false)
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    override fun onViewCreated(view: View) {
        Logger.d("PartyFlashView", "onViewCreated: isFlashCaptureEnabled = ${mode.isFlashCaptureEnabled.get()}")
        val profile = AppProfile("PartyFlashView.onViewCreated()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PartyFlashView.onViewCreated()")
                }
                super.onViewCreated(view)
                eyeRepairButton = view.findViewById(R.id.eye_repair_button)
                eyeRepairButton.setOnClickListener(this)
                // The initial selection comes from the provider because the change listener only
                // reports later changes.
                eyeRepairButton.isSelected = mode.eyeSwitchProvider.get()
                closeButton = view.findViewById(R.id.close_button)
                closeButton.setOnClickListener(this)
                flashCaptureModeIcon = view.findViewById(R.id.flash_capture_mode_icon)
                // Changes the existing layout params in place, so each run subtracts the
                // navigation bar height again from the current top margin.
                val params: RelativeLayout.LayoutParams = flashCaptureModeIcon!!.layoutParams as RelativeLayout.LayoutParams
                params.topMargin -= DeviceUtil.getNavigationBarHeight(CameraApplication.context)
                flashCaptureModeIcon?.setOnClickListener(this)
                onDelayCaptureUpdate(mode.delayCaptureTime.get())
                // Both the one-time flag and the debug switch must allow it; the flag is cleared
                // only when the hint was actually requested.
                if (isShowInitHint && DebugInfo.IS_AUTO_HDR_HINT_ENABLED) {
                    showTopStateHintIfNeeded(isShowInitHint)
                    isShowInitHint = false
                }
                val cameraBlurText = view.findViewById<RotatableTextView>(R.id.camera_blurry_toggle)
                // INVISIBLE rather than GONE, so the toggle still takes its space in the layout.
                cameraBlurText.visibility = View.INVISIBLE
                filterSelectorToggle?.text = context.getString(R.string.photo_classic_filter_style)
                filterSelectorToggle?.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    context.getDrawable(R.drawable.ic_photo_classic_filter),
                    null,
                    null
                )
                partyView?.beautySelector?.apply {
                    setEyeRepairEnable(mode.eyeSwitchProvider.get())
                }
                getBeautyEyeContainer()?.visibility = View.GONE
                // Sets the icon offsets for the stored ratio without animation; animated moves
                // only happen on user ratio changes.
                updateFlashAndStepIcon(mode.aspectRatio.get(), false)
                // While the guide is shown, the eye-repair hint waits until onGuideHided calls it.
                if (PartyChildPreferences.isGuideEnabled.get()) {
                    partyView?.showGuide()
                } else {
                    showEyeRepairOpenHintIfNeed()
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
     * Common inflate-once pattern: after ViewStub.inflate the stub is replaced in the hierarchy,
     * so later lookups of the stub id return null and the cached field is returned. Once onDetach
     * has cleared the field, the helper returns null unless the stub is present again.
     */
    private fun inflateBottomHint(): TextView? {
        if (bottomHint == null) {
            rootView.findViewById<ViewStub>(R.id.stub_bottom_hint)?.let {
                it.inflate()
                bottomHint = rootView.findViewById(R.id.bottom_hint)
            }
        }
        return bottomHint
    }

    private fun inflateShakeIcon(): LottieAnimationView? {
        if (shakeIcon == null) {
            rootView.findViewById<ViewStub>(R.id.stub_shake_icon)?.let {
                it.inflate()
                shakeIcon = rootView.findViewById(R.id.shake_icon)
            }
        }
        return shakeIcon
    }

    private fun inflateStepHintView(): StepHintView? {
        if (stepHintView == null) {
            rootView.findViewById<ViewStub>(R.id.stub_step_hint_view)?.let {
                it.inflate()
                stepHintView = rootView.findViewById(R.id.step_hint_view)
            }
        }
        return stepHintView
    }

    /**
     * Besides inflating, it pulls the step view up by the navigation bar height, the same offset
     * applied to flashCaptureModeIcon in onViewCreated.
     */
    private fun inflateStepStateView(): StepStateView? {
        if (stepStateView == null) {
            rootView.findViewById<ViewStub>(R.id.stub_step_state_view)?.let {
                it.inflate()
                stepStateView = rootView.findViewById(R.id.step_state_view)
                // The run block changes the layout params of the newly inflated view in place;
                // because of the null check above, this happens once per inflation.
                stepStateView!!.run {
                    val params: RelativeLayout.LayoutParams = stepStateView!!.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin -= DeviceUtil.getNavigationBarHeight(CameraApplication.context)
                }
            }
        }
        return stepStateView
    }

    /**
     * The selector starts GONE and reports clicks back to this view. Its container is cached so
     * onClick can swap its background for the current capture state.
     */
    private fun inflateFrontRatioSelector(): AspectRatioSelector? {
        if (ratioSelector == null) {
            rootView.findViewById<ViewStub>(R.id.stub_aspect_ratio_selector_front)?.let {
                it.inflate()
                ratioSelector = rootView.findViewById(R.id.preview_aspect_ratio_selector_front)
                ratioSelector?.aspectRatioSelectClick = this
                ratioSelector?.visibility = View.GONE
                frontAspectRatioContainer = ratioSelector?.findViewById(R.id.preview_aspect_ratio_container)
            }
        }
        return ratioSelector
    }

    /**
     * The tip is inflated hidden.
     */
    private fun inflateBeautyBodyDisableTips(): RotatableTextView? {
        if (beautyBodyDisableTips == null) {
            rootView.findViewById<ViewStub>(R.id.stub_beauty_body_disable_tips)
                ?.let {
                    it.inflate()
                    beautyBodyDisableTips = rootView.findViewById(R.id.beauty_body_disable_tips)
                    beautyBodyDisableTips?.visibility = View.GONE
                }
            // This runs on every call while the field is still null, and it centres the tip over
            // the preview area of the current ratio and camera facing.
            val previewArea = mode.getAspectRatioInfo(
                mode.aspectRatio.get(),
                mode.cameraFacing.get()
            ).previewArea
            setViewInMiddleAsPreviewArea(
                arrayOf(
                    PartyChildView.MiddleViewLayoutBean(
                        beautyBodyDisableTips
                    )
                ), previewArea
            )
        }
        return beautyBodyDisableTips
    }

    /**
     * Clearing the cached views makes the inflate helpers look them up again for a later view. The
     * provider listeners are removed so a detached view gets no more updates.
     */
    override fun onDetach() {
        super.onDetach()
        ratioSelector = null
        bottomHint = null
        shakeIcon = null
        beautyBodyDisableTips = null
        frontAspectRatioContainer = null
        stepStateView = null
        stepHintView = null
        mode.flashModeProvider.removeOnValueChangeListener(mOnFlashModeChangeListener)
        mode.eyeSwitchProvider.removeOnValueChangeListener(onEyeRepairChangeListener)
    }

    /**
     * The two CameraFilterSelector flags are set on the class and not on an instance, so they are
     * put back to male false and front true. The zoom bar offset set in onCameraOpened is also
     * reset.
     */
    override fun onDestroy() {
        super.onDestroy()
        partyView?.beautySelector?.apply {
            setEyeRepairEnable(false)
        }
        CameraFilterSelector.isMale = false
        CameraFilterSelector.isFront = true
        mode.flashModeProvider.removeOnValueChangeListener(mOnFlashModeChangeListener)
        beautyBodyDisableTips = null
        cameraActivity.zoomControlBar.translationY = 0f
    }

    override fun onClick(v: View?) {
        // Runs for every click, before the id is checked.
        AnalyticsHelper.setCloseParamsAnalytics("屏幕")
        // Any click except the four catch-light style buttons closes the floating panels; those
        // four are left out so the style panel stays open while the user picks.
        if (v?.id != R.id.food_beauty_eye1
            && v?.id != R.id.food_beauty_eye2
            && v?.id != R.id.food_beauty_eye3
            && v?.id != R.id.food_beauty_eye_none
        ) {
            recoverDefaultUiState(v)
        }
        // Every click except the ratio button itself closes both ratio selectors.
        if (v?.id != R.id.preview_aspect_ratio_button) {
            ratioSelector?.hide()
            previewAspectRatioSelector?.hide()
        }
        when (v?.id) {
            R.id.food_beauty_eye1,
            R.id.food_beauty_eye2,
            R.id.food_beauty_eye3,
            R.id.food_beauty_eye_none -> {
                // If real-time makeup is both opening and enabled, any catch-light style except
                // none shows the limit tip and returns without applying it. Choosing none is
                // always allowed.
                mode.realTimeMakeupFilterRender?.let {
                    if (it.isMakeupOpening && it.isEnabled && v.id != R.id.food_beauty_eye_none) {
                        inflateBeautyBodyDisableTips()?.let {
                            it.text = resources.getString(
                                R.string.photo_makeup_limit_hint,
                                resources.getString(PhotoBeautyFaceModel.CATCH_LIGHT.modelNameId)
                            )
                            // Cancels a fade that is still running, so the tip starts again from
                            // full opacity.
                            it.animate().cancel()
                            it.alpha = 1f
                            it.animationAlphaInAndOut(1f)
                        }
                        return
                    }
                }
                onBeautyEyeTypeClick(v.id)
            }
            R.id.filter_selector_toggle -> {
                // The flash-capture icon is hidden only when doShowFilter reports that the filter
                // panel was shown.
                if(doShowFilter()){
                    flashCaptureModeIcon?.visibility = View.GONE
                }
            }
            R.id.beauty_selector_toggle -> {
                partyView?.beautySelector ?: return
                isFloatExist = true
                // The offset passed is previewHeight minus screenHeight. Example: 2000 and 2400
                // give -400.
                partyView?.beautySelector?.show(cameraActivity.previewHeight - cameraActivity.screenHeight)
                partyView?.beautySelector?.onShow()
                // In flash-capture mode the step indicator is faded out under the beauty panel,
                // and recoverDefaultUiState fades it back in.
                if (mode.isFlashCaptureEnabled.get()) {
                    stepStateView?.animateAlphaOut()
                }
                partyView?.shutterButton?.apply {
                    shutterButtonScale(true)
                }
                Analytics.putString("list", "面部")
                partyView?.hideAllView()
                flashCaptureModeIcon?.visibility = View.GONE
                thumbnailView?.animateScaleChange()
                filterSelectorToggle?.animateScaleChange()
                beautySelectorToggle?.animateScaleChange()
                bottomRoot?.visibility = View.GONE
                AnalyticsHelper.onEventBeauty()
                // The catch-light style row reopens only when catch light is the selected face
                // model.
                if(BeautyDataUtil.faceSelectModeId == PhotoBeautyFaceModel.CATCH_LIGHT.modelId){
                    getBeautyEyeContainer()?.visibility = View.VISIBLE
                }
            }
            R.id.preview_aspect_ratio_button -> {
                if (ratioSelector?.isVisible == true) {
                    ratioSelector?.hide()
                    setSettingPopWinShowing(false)
                } else {
                    isFloatExist = true
                    setSettingPopWinShowing(true)
                    val selector = inflateFrontRatioSelector()
                    selector?.apply {
                        setCurrentAspectRatio(mode.aspectRatio.get())
                        show()
                    }
                    // The ratio popup background depends on whether flash-capture mode is active,
                    // because the ratio button sits at a different place in that mode.
                    frontAspectRatioContainer?.setBackgroundResource(
                        if (mode.isFlashCaptureEnabled.get()) R.drawable.bg_common_setting_align_center
                        else R.drawable.bg_party_ratio_selector_align_left
                    )
                }
            }
            R.id.camera_setting -> {
                if (inflateCameraSettingSelector()?.isVisible == true) {
                    getCameraSettingContainer()?.hide()
                    setSettingPopWinShowing(false)
                } else {
                    getCameraSettingContainer()?.show()
                    isFloatExist = true
                    setSettingPopWinShowing(true)
                }
            }
            R.id.eye_repair_button -> {
                // Turning eye repair on forces back-camera HDR and back HD quality off. The camera
                // is reopened for both on and off so the new setting takes effect.
                mode.eyeSwitchProvider.set(!mode.eyeSwitchProvider.get())
                if (mode.eyeSwitchProvider.get()) {
                    PartyFlashPreferences.captureHdrSwitchBack.set(false)
                    ClassicPreferences.isBackHdQualityEnabled.set(false)
                }
                mode.reopenCamera()
                showEyeRepairOpenHintIfNeed()
            }
            R.id.close_button -> {
                exitFlashCaptureMode()
                Analytics.putString("origin_mode", "派对后置")
            }
            R.id.camera_switch -> {
                Analytics.putString("switch_type", "点击按钮")
                switchCamera()
            }
            R.id.flash_capture_mode_icon -> {
                // Low battery is checked before high temperature, so only one hint shows.
                // Flash-capture mode is entered only when neither is set.
                if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
                    inflateScreenTopHint()?.apply {
                        text = context.getText(R.string.photo_party_flash_battery_low_hint)
                    }
                    inflateScreenTopHint()?.animateInAndOut()
                } else if (CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
                    inflateScreenTopHint()?.apply {
                        text = context.getText(R.string.photo_party_flash_capture_excess_temperature_hint)
                    }
                    inflateScreenTopHint()?.animateInAndOut()
                } else {
                    enterFlashCaptureMode()
                    Analytics.putString("origin_mode", "派对打闪模式")
                    AnalyticsHelper.onEventPartyFlashButton()
                }
            }
        }
    }

    fun onFaceDetection(faces: List<FaceData>?) {
        val faceView = cameraActivity.faceView
        // Returns only when the face view exists and is not visible; a null face view falls
        // through to a safe-call no-op.
        if (faceView?.isVisible == false) return
        cameraActivity.faceView?.setFaces(faces)
    }

    override fun onResume() {
        super.onResume()
        Logger.d("PartyFlashView", "onResume: isFlashCaptureEnabled = ${mode.isFlashCaptureEnabled.get()}")
        Logger.d("PartyFlashView", "onResume: closeButton isVisible = ${closeButton.isVisible}")
    }

    override fun onGuideHided() {
        super.onGuideHided()
        showEyeRepairOpenHintIfNeed()
    }

    override fun onStart() {
        super.onStart()
        // A fresh start does not carry over a pending settings hint from earlier.
        isSettingCaptureModeChanged = false
    }

    override fun onPause() {
        super.onPause()
        // Resets the shutter's alpha and long-press flag, stops a running burst, and cancels a
        // flash capture so no sequence stays in progress while paused.
        partyView?.shutterButton?.alpha = 1f
        partyView?.shutterButton?.longPressed = false
        if (mode.isContinuousCapturing) {
            partyView?.shutterButton?.setShutterLongPressStop()
        }

        if (mode.isFlashCaptureEnabled.get()) {
            mode.cancelFlashCapture()
        }
    }

    override fun onBackPressed(): Boolean {
        // super runs first, but a running countdown is cancelled and consumes the back press even
        // if super handled it.
        val handled = super.onBackPressed()
        when {
            getCountDownView()?.isCountingDown == true -> {
                getCountDownView()?.cancelCountDown()
                return true
            }
            !handled && mode.isFlashCaptureEnabled.get() -> {
                // While the shutter shows flash-capture loading, back is consumed and ignored.
                if (partyView?.shutterButton?.isFlashCapturingLoading == true) {
                    return true
                }
                // Back first cancels a running party capture. Only when none is running does it
                // leave flash-capture mode. Both paths consume the event.
                if (mode.isPartyCapturing) {
                    mode.cancelFlashCapture()
                } else {
                    exitFlashCaptureMode()
                }
                return true
            }
            else -> return handled
        }
    }

    private fun showTopStateHintIfNeeded(isInit: Boolean = false, delay: Long = 2000) {
        if (mode.hdrSwitchProvider.get() && DebugInfo.IS_AUTO_HDR_HINT_ENABLED) {
            inflateTopStateHint()?.let {
                // The startup text is used only for the first call from onViewCreated; later calls
                // use modeBackLightHintText.
                it.text = if (isInit) initHdrHintText else modeBackLightHintText
                it.animateInAndOut(delayTime = delay, animatorListenerAdapter = object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // When the animation ends the hint is enabled again and hidden, so the
                        // next show starts from a known state.
                        topStateHint?.isEnabled = true
                        topStateHint?.visibility = View.GONE
                    }
                })
            }
        }
    }

    fun showAECLuxValue(lux: Float) {
        // Debug-only readout; the lux value is shown raw through string templating.
        if (DebugInfo.IS_LUX_SHOW_ENABLED) {
            inflateAecSatLuxHint()?.visibility = View.VISIBLE
            aecSatLuxHint?.text = "$lux"
        }
    }

    override fun initSettingUi() {
        super.initSettingUi()
        // After the base setting UI is built, the flash icon is made to match the current flash
        // state.
        updateFlashUiIfNeeded()
    }

    override val isHdrOn: Boolean
        get() = mode.hdrSwitchProvider.get()

    override fun setHdrMode(isOn: Boolean) {
        // The backlight title hint is shown only on a change from off to on. In every other case
        // it is hidden, but only if it is the text on screen.
        if (isOn && mode.hdrSwitchProvider.get() != isOn) {
            inflateScreenTopHint()?.apply {
                text = context.getText(R.string.common_capture_mode_back_light_title)
            }
            inflateScreenTopHint()?.animateInAndOut()
        } else {
            if (getScreenTopHint()?.isVisible == true &&
                getScreenTopHint()?.text == context.getText(R.string.common_capture_mode_back_light_title)
            ) {
                getScreenTopHint()?.visibility = View.GONE
                getScreenTopHint()?.clearAnimation()
            }
        }
        // The flag marks a real change, so onSettingClose knows it should show the HDR state hint.
        if (mode.hdrSwitchProvider.get() != isOn) {
            isSettingCaptureModeChanged = true
            mode.hdrSwitchProvider.set(isOn)
        }
        // HDR and eye repair exclude each other. Example: isOn true with eye repair on shows the
        // hint, sets HDR on, turns eye repair off and reopens the camera.
        if (isOn && mode.eyeSwitchProvider.get()) {
            mode.eyeSwitchProvider.set(false)
            mode.reopenCamera()
        }
        updateFlashUiIfNeeded()
    }

    override fun onRecoverDefaultSetting() {
        // Each facing has its own flash default, OFF for back and AUTO for front, and its own HDR
        // preference reset. Other facings keep both.
        when (mode.cameraFacing.get()) {
            CameraFacing.BACK -> {
                mode.flashModeProvider.set(FlashMode.OFF, mOnFlashModeChangeListener)
                PartyFlashPreferences.captureHdrSwitchBack.reset()
            }
            CameraFacing.FRONT -> {
                mode.flashModeProvider.set(FlashMode.AUTO, mOnFlashModeChangeListener)
                PartyFlashPreferences.captureHdrSwitchFront.reset()
            }
            else -> {}
        }
        // The base reset and the full preference reset run after the per-facing values; then the
        // mode restores its algorithm parameters.
        super.onRecoverDefaultSetting()
        PartyFlashPreferences.resetSettingPreferences()
        mode.restoreAlgoParams()
    }

    override fun setFlashMode(flashMode: FlashMode) {
        // super runs first, then the HDR UI is updated for the new flash mode, and only then is
        // the provider changed.
        super.setFlashMode(flashMode)
        updateHdrUiIfNeeded(flashMode)
        mode.flashModeProvider.set(flashMode, mOnFlashModeChangeListener)
    }

    override fun setDelayCaptureMode(delayCaptureTime: DelayCapture) {
        super.setDelayCaptureMode(delayCaptureTime)
        mode.delayCaptureTime.set(delayCaptureTime)
    }

    override fun onAspectRatioSelected(aspectRatio: AspectRatio, isInit: Boolean) {
        super.onAspectRatioSelected(aspectRatio, isInit)
        // isInit forces the ratio to be applied even if unchanged. Choosing the current ratio
        // again just hides the selector and returns, so the icons do not move.
        if (isInit || mode.aspectRatio.get() != aspectRatio) {
            mode.setAspectRatio(aspectRatio)
        } else {
            previewAspectRatioSelector?.hide()
            return
        }
        // The icons animate only for a user change and snap into place on init.
        updateFlashAndStepIcon(aspectRatio, !isInit)
    }

    private fun updateFlashAndStepIcon(aspectRatio: AspectRatio, animate: Boolean) {
        // Only 1:1 moves the icons. The flash icon goes up by the sub-mode dimension and the step
        // view goes down 100px. Every other ratio puts both back to 0.
        val (flashTranY, stepTranY) = when (aspectRatio.value) {
            AspectRatio.RATIO_1_1.value -> {
                -context.resources.getDimension(R.dimen.photo_sub_mode_translation_y) to 100f
            }
            else -> {
                0f to 0f
            }
        }
        Logger.d("PartyFlashView", "onAspectRatioSelected: animate = $animate")
        if (animate) {
            flashCaptureModeIcon?.animateTranslationIn(
                translationY = flashTranY,
                duration = 350,
                interpolator = LinearInterpolator()
            )
            stepStateView?.animateTranslationIn(
                translationY = stepTranY,
                duration = 350,
                interpolator = LinearInterpolator()
            )
        } else {
            flashCaptureModeIcon?.translationY = flashTranY
            stepStateView?.translationY = stepTranY
        }
    }

    override fun switchCamera() {
        super.switchCamera()
        // The blur transition is prepared first. Switching camera then leaves this child mode: the
        // parent PartyMode is told to select PartyPanoramaMode.
        prepareGaussianBlurTranslation()
        (partyView?.mode as PartyMode?)?.setPartyChildMode("PartyPanoramaMode")
        AnalyticsHelper.onEventSwitchCam()
    }

    private fun showEyeRepairOpenHintIfNeed() {
        // The hint shows only outside flash-capture mode and only with eye repair on. It fades in,
        // is held at full alpha, and fades out after 2000 ms; when the fade ends,
        // restoreMakeupHintState runs.
        if (!mode.isFlashCaptureEnabled.get() && mode.eyeSwitchProvider.get()) {
            inflateTopStateHint()?.apply {
                text = eyeOpenHintText
            }
            inflateTopStateHint()?.animateAlphaIn()
            inflateTopStateHint()?.alpha = 1f
            topStateHint?.animateAlphaOut(startDelay = 2000, animatorListenerAdapter = object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    restoreMakeupHintState()
                }
            })
        }
    }

    private fun hideEyeRepairOpenHint() {
        // Hides the top hint only when it is showing the eye-repair text, so other messages
        // sharing that view are left alone.
        if (topStateHint?.text == eyeOpenHintText) {
            topStateHint?.animateAlphaOut()
        }
    }

    fun showEyeRepairingHint() {
        // The bottom hint is inflated on first use; the text is set before the fade-in so the old
        // text never shows.
        inflateBottomHint()?.apply {
            text = context.getText(R.string.photo_eye_repairing_hint)
        }
        inflateBottomHint()?.animateAlphaIn()
    }

    fun hideEyeRepairingHint() {
        // If the hint was never needed, this call inflates it just to fade it out.
        inflateBottomHint()?.animateAlphaOut()
    }

    private fun enterFlashCaptureMode() {
        Logger.d("PartyFlashView", "enterFlashCaptureMode: ")
        // The flag is set before reopenCamera, so the camera reopens with the flash-capture
        // configuration, and before the hint check so the eye-repair hint stays hidden.
        mode.isFlashCaptureEnabled.set(true)
        hideEyeRepairOpenHint()
        prepareGaussianBlurTranslation()
        mode.reopenCamera()
        // The step views are reset to the prepare step and faded in; the close button becomes the
        // way back.
        inflateStepStateView()?.setStep(StepStateView.Step.STEP_PREPARE)
        inflateStepStateView()?.animateAlphaIn()
        inflateStepHintView()?.resetHint()
        inflateStepHintView()?.animateAlphaIn()
        closeButton.animateAlphaIn()
        getCameraSettingButton()?.visibility = View.GONE
        cameraFlashIcon?.visibility = View.GONE
        cameraDelayText?.visibility = View.GONE
        previewAspectRatioButton?.visibility = View.VISIBLE
        // The ratio button is shifted right by 40dp on API levels above Q and by a fixed 156px
        // otherwise. Example: 40dp at density 3.0 is 120px.
        val translationX = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            DensityUtil.dp2px(CameraApplication.context, 40f).toFloat()
        } else {
            156f
        }
        previewAspectRatioButton?.animateTranslationIn(translationX)
        eyeRepairButton.visibility = View.GONE
        cameraSwitch?.visibility = View.GONE
        flashCaptureModeIcon?.animateAlphaOut()
        filterSelectorToggle?.animateAlphaOut(endVisibility = View.INVISIBLE)
        cameraActivity.mainModeSelector.animateAlphaOut()
        partyView?.photoView?.photoModeSelector?.animateAlphaOut()
    }

    private fun exitFlashCaptureMode() {
        // Ignored while the camera is reopening, so a second reopen cannot start before the first
        // one ends.
        if (mode.isCameraReopening) return
        Logger.d("PartyFlashView", "exitFlashCaptureMode: ")
        // A running capture is cancelled before the flag is cleared and the camera reopened in
        // normal configuration.
        mode.cancelFlashCapture(true)
        mode.isFlashCaptureEnabled.set(false)
        prepareGaussianBlurTranslation()
        mode.reopenCamera()
        showEyeRepairOpenHintIfNeed()
        inflateStepStateView()?.setStep(StepStateView.Step.STEP_PREPARE)
        inflateStepStateView()?.animateAlphaOut()
        inflateStepHintView()?.animateAlphaOut()
        inflateStepHintView()?.animateAlphaOut()
        closeButton.animateAlphaOut()
        getCameraSettingButton()?.animateAlphaIn()
        // Restores the delay indicator from the stored delay; enterFlashCaptureMode hid it.
        onDelayCaptureUpdate(mode.delayCaptureTime.get())
        previewAspectRatioButton?.visibility = View.VISIBLE
        previewAspectRatioButton?.animateTranslationIn(0f)
        eyeRepairButton.animateAlphaIn()
        cameraSwitch?.animateAlphaIn()
        flashCaptureModeIcon?.animateAlphaIn()
        filterSelectorToggle?.animateAlphaIn()
        cameraActivity.mainModeSelector.animateAlphaIn()
        partyView?.photoView?.photoModeSelector?.animateAlphaIn()
        // The battery and temperature hints only apply to flash-capture mode, so either one still
        // on screen is faded out.
        when (getScreenTopHint()?.text) {
            context.getText(R.string.photo_party_flash_capture_excess_temperature_hint) -> {
                getScreenTopHint()?.animateAlphaOut()
            }
            context.getText(R.string.photo_party_flash_battery_low_hint) -> {
                getScreenTopHint()?.animateAlphaOut()
            }
        }
    }

    override fun readyTakePictureClick() {
        recoverDefaultUiState()
        // A shutter button in mode 2 ignores the tap.
        if(partyView?.shutterButton?.mode == 2){
            return
        }
        if (!mode.isCameraOpened()) {
            return
        }
        val isFlashCaptureEnabled = mode.isFlashCaptureEnabled.get()
        // Flash-capture mode always treats the delay as DELAY_3, so it never reaches the DELAY_0
        // branch below.
        val delayCaptureTime = if (!isFlashCaptureEnabled) {
            mode.delayCaptureTime.get()
        } else {
            DelayCapture.DELAY_3
        }
        AnalyticsHelper.setDelayCaptureParamsAnalytics(delayCaptureTime)
        // Branch order matters. A running countdown is cancelled; a running party capture is
        // cancelled; no delay captures at once; flash-capture mode captures at once after the
        // battery and temperature checks; otherwise the countdown starts. Example: normal mode
        // with DELAY_3 starts a 3 s countdown, while flash mode with the same value captures
        // directly.
        when {
            getCountDownView()?.isCountingDown == true -> {
                getCountDownView()?.cancelCountDown()
            }
            isFlashCaptureEnabled && mode.isPartyCapturing -> {
                mode.cancelFlashCapture()
            }
            delayCaptureTime == DelayCapture.DELAY_0 -> {
                doCapturePicture()
            }
            isFlashCaptureEnabled -> {
                if (CameraPerformancePreferences.isFlashBatteryLow.get()) return
                if (CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
                    onTemperatureChange()
                    return
                }
                // The analytics delay is overwritten with DELAY_0 because flash mode skips the
                // countdown.
                AnalyticsHelper.setDelayCaptureParamsAnalytics(DelayCapture.DELAY_0)
                AnalyticsHelper.updateFlashFocusWay()
                doCapturePicture()
            }
            else -> {
                inflateCountDownView()?.startCountDown(delayCaptureTime.value)
            }
        }
    }

    private fun doCapturePicture() {
        Logger.d("PartyFlashView", "doCapturePicture")
        AnalyticsHelper.setShootParamsAnalytics(
            mode = mode,
            cameraId = mode.cameraId,
            isFlashCapture = mode.isFlashCaptureEnabled.get()
        )
        // Stops before any capture if the available space is reported as an error.
        if (onStorageSpaceError(MediaManager.getAvailableSpace())) return
        // Types 1 to 4 each capture, and three of them also record a shoot-way label first. Any
        // other value takes no picture.
        when (capturePictureType) {
            1 -> {
                Analytics.putString("shoot_way", "点屏")
                mode.capture()
            }
            2 -> {
                mode.capture()
            }
            3 -> {
                Analytics.putString("shoot_way", "屏幕快门")
                mode.capture()
            }
            4 -> {
                Analytics.putString("shoot_way", "遥控器")
                mode.capture()
            }
        }

        AnalyticsHelper.setPendingCaptures(mode.counting)
        // In flash-capture mode the shoot event is sent from CAPTURE_FINISH in setCaptureState, so
        // it is skipped here.
        if (!mode.isFlashCaptureEnabled.get()) {
            AnalyticsHelper.onEventShoot()
        }
    }

    /**
     * The photo mode selector fades in only when it is gone and flash-capture mode is off. The
     * main selector and the flash-capture icon are set visible or gone from the same flag, each
     * the opposite of the other.
     */
    override fun showCurrentModeView(delayMillis: Long) {
        partyView?.shutterButton?.visibility = View.VISIBLE
        partyView?.shutterButton?.shutterButtonScale(false)
        if (!mode.isFlashCaptureEnabled.get() &&
            partyView?.photoView?.photoModeSelector?.isGone == true
        ) {
            partyView?.photoView?.photoModeSelector?.animateAlphaIn(duration = delayMillis)
        }
        cameraActivity.mainModeSelector.visibility = if (!mode.isFlashCaptureEnabled.get()) View.VISIBLE else View.GONE
        flashCaptureModeIcon?.visibility = if (mode.isFlashCaptureEnabled.get()) View.GONE else View.VISIBLE
    }

    /**
     * The transient overlays are always hidden. The rest runs only when a floating panel was open,
     * and the return value tells whether one was closed.
     */
    override fun recoverDefaultUiState(v: View?): Boolean {
        Logger.d("PartyFlashView", "recoverDefaultState:${v?.id}")
        ratioSelector?.hide()
        getBeautyEyeContainer()?.visibility = View.GONE
        cameraHintContainer?.visibility = View.GONE
        normalStateHintView?.visibility = View.GONE
        aboveStateHintView?.visibility = View.GONE
        bottomStateHintView?.visibility = View.GONE
        if (isFloatExist) {
            isFloatExist = false
            setSettingPopWinShowing(false)
            showCurrentModeView()
            bottomRoot?.animateAlphaIn()
            thumbnailView?.animateRecover(350)
            filterSelectorToggle?.animateRecover(350)
            beautySelectorToggle?.animateRecover(350)
            // The close events are sent before the selectors are hidden, because hiding them
            // changes the visibility this check reads.
            if (partyView?.beautySelector?.isVisible == true) {
                AnalyticsHelper.onEventCloseBeauty()
            } else if (partyView?.filterSelector?.isVisible == true) {
                AnalyticsHelper.onEventCloseFilter()
            }
            partyView?.filterSelector?.hide()
            partyView?.filterSelector?.onHide()
            partyView?.beautySelector?.hide()
            partyView?.beautySelector?.onHide()
            if (mode.isFlashCaptureEnabled.get()) {
                stepStateView?.animateAlphaIn()
            }
            // The ratio selector and settings container stay open when the clicked view is their
            // own toggle, so that toggle can handle them itself.
            if (v == null || v.id != R.id.preview_aspect_ratio_button) {
                previewAspectRatioSelector?.hide()
            }
            if (v == null || v.id != R.id.camera_setting) {
                getCameraSettingContainer()?.hide()
            }
            return true
        }
        return false
    }

    override fun processMakeupFilterSelector() {
        partyView?.filterSelector?.apply {
            tvMakeupFilter?.visibility = View.VISIBLE
            tvMakeup?.visibility = View.VISIBLE
            // The filter selector is always set up for female and front camera, whatever the
            // actual facing.
            updateInfoAsFacingAndSex(isMale = false, isFront = true)
        }
    }

    override fun openMoreSetting() {
        // The grid lines are hidden before the settings screen opens; onFirstFrameAvailable
        // decides again whether to show them.
        inflateCameraGridLines()?.visibility = View.GONE
        SettingActivity.start(cameraActivity, PartyFlashPreferences.cameraFacing.get(), "PartyFlashMode")
    }

    override fun onSettingClose() {
        super.onSettingClose()
        // Shows the HDR state hint once after settings close, and only if setHdrMode recorded a
        // real change.
        if (isSettingCaptureModeChanged) {
            showTopStateHintIfNeeded()
            isSettingCaptureModeChanged = false
        }
    }

    override fun onContinuousImageCaptureStart() {
        // The top state hint is hidden so it does not overlap the burst counter.
        topStateHint?.visibility = View.GONE
    }

    override fun onContinuousImageCapturePrepared() {
        Logger.d("PartyFlashView","onContinuousImageCapturePrepared")
        // During a burst the face boxes are hidden, the counter starts at 00, the flash icon shows
        // OFF and the delay shows DELAY_0. The stored provider values stay unchanged.
        recoverDefaultUiState()
        cameraActivity.faceView?.visibility = View.GONE
        inflateBurstCaptureNumHint()?.visibility = View.VISIBLE
        inflateBurstCaptureNumHint()?.setText("00")
        updateFlashUi(FlashMode.OFF)
        onDelayCaptureUpdate(DelayCapture.DELAY_0)
    }

    override fun onContinuousImageCaptureProgressChanged(progress: Int) {
        inflateBurstCaptureNumHint()?.apply {
            // Zero-padded to two digits; for example 7 shows as 07 and 123 as 123.
            setText(String.format("%02d", progress))
        }
    }

    override fun onContinuousImageCaptureCompleted(captureCount: Int) {
        recoverStateContinuousImageCaptureCompleted()
    }

    private fun recoverStateContinuousImageCaptureCompleted() {
        // Puts back what onContinuousImageCapturePrepared changed, reading the stored flash and
        // delay values from the mode.
        burstCaptureNumHint?.visibility = View.GONE
        cameraActivity.faceView?.clear()
        cameraActivity.faceView?.visibility = View.VISIBLE
        updateFlashUi(mode.flashModeProvider.get())
        onDelayCaptureUpdate(mode.delayCaptureTime.get())
    }

    override fun onCameraOpened(cameraId: String) {
        super.onCameraOpened(cameraId)
        // The filter-mode hint is skipped in flash-capture mode.
        if(!mode.isFlashCaptureEnabled.get()){
            showCurrentFilterModeHint()
        }
        updateFlashUiIfNeeded()
        updateHdrUiIfNeeded(mode.flashModeProvider.get())
        showEyeRepairOpenHintIfNeed()
        // A camera open clears any pending settings-change hint.
        isSettingCaptureModeChanged = false
        // In 1:1 the zoom bar is raised 135px; otherwise it is reset. onDestroy also resets it to
        // 0.
        if(mode.aspectRatio.get() == AspectRatio.RATIO_1_1){
            cameraActivity.zoomControlBar.translationY = -135f
        }else{
            cameraActivity.zoomControlBar.translationY = 0f
        }
    }

    override fun updateFlashUi(flashMode: FlashMode) {
        val showFlashIcon: Boolean
        // OFF and ON set their drawable and show the icon. AUTO hides it. Any other mode shows it
        // with the drawable it already has.
        when (flashMode) {
            FlashMode.OFF -> {
                cameraFlashIcon?.setImageResource(R.drawable.ic_common_flash_off_small)
                showFlashIcon = true
            }
            FlashMode.ON -> {
                cameraFlashIcon?.setImageResource(R.drawable.ic_common_flash_on_small)
                showFlashIcon = true
            }
            FlashMode.AUTO -> {
                showFlashIcon = false
            }
            else ->{
                showFlashIcon = true
            }
        }
        // The icon is always hidden in flash-capture mode, whatever the flash mode.
        cameraFlashIcon?.visibility = if (!mode.isFlashCaptureEnabled.get() && showFlashIcon) View.VISIBLE else View.GONE
    }

    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        // Grid lines show only outside flash-capture mode and when their preference is on;
        // otherwise they are faded out.
        if (!mode.isFlashCaptureEnabled.get() && PartyFlashPreferences.isGridLineEnabled.get()) {
            inflateCameraGridLines()?.animateAlphaIn()
        } else {
            inflateCameraGridLines()?.animateAlphaOut()
        }
        val previewAreaRatio = mode.getAspectRatioInfo(
            mode.aspectRatio.get(),
            mode.cameraFacing.get()
        )
        // The face view's preview area is matched to the current ratio and facing, so face boxes
        // line up with the new preview.
        cameraActivity.faceView?.previewArea?.set(previewAreaRatio.previewArea)
        partyView?.shutterButton?.longPressed = false
        partyView?.shutterButton?.alpha = 1f
    }

    @Synchronized
    fun setCaptureState(state: PartyFlashCaptureState) {
        Logger.d("PartyFlashView", "setCaptureState: partyCaptureState: $state")
        when (state) {
            PartyFlashCaptureState.NONE -> {
                inflateStepHintView()?.resetHint()
                inflateStepStateView()?.setStep(StepStateView.Step.STEP_PREPARE)
                partyView?.shutterButton?.stopFlashCapture()
            }
            PartyFlashCaptureState.WAITING_FOR_FLASH_FIRED -> {
                // While waiting for the flash, the controls that could interrupt or leave the
                // capture are hidden. CAPTURE_FINISH and CAPTURE_CANCEL fade them back in.
                closeButton.visibility = View.GONE
                previewAspectRatioButton?.visibility = View.GONE
                thumbnailView?.visibility = View.INVISIBLE
                beautySelectorToggle?.visibility = View.INVISIBLE
                inflateStepStateView()?.setStep(StepStateView.Step.STEP_PREPARE)
            }
            PartyFlashCaptureState.FIRST_FRAME_START -> {
                partyView?.shutterButton?.startFlashCapture()
                partyView?.shutterButton?.startFlashCaptureLoading()
                inflateStepHintView()?.animateHint(StepHintView.Step.STEP_KEEP)
                inflateStepStateView()?.setStep(StepStateView.Step.STEP_KEEP)
                Logger.d("PartyFlashView", "[party capture first frame start]")
            }
            PartyFlashCaptureState.FIRST_FRAME_FINISH -> {
                partyView?.shutterButton?.stopFlashCaptureLoading()
                Logger.d("PartyFlashView", "[party capture first frame finish]")
            }
            PartyFlashCaptureState.WAITING_FOR_SHAKE -> {
                inflateStepHintView()?.animateHint(StepHintView.Step.STEP_SHAKE)
                inflateStepStateView()?.setStep(StepStateView.Step.STEP_SHAKE)
                inflateShakeIcon()?.animateAlphaIn()
                inflateShakeIcon()?.playAnimation()
            }
            PartyFlashCaptureState.SHAKE_PREPARE -> {
                // The timing start for the shake phase; SECOND_FRAME_START measures from here.
                startTimeInMillis = SystemClock.uptimeMillis()
            }
            PartyFlashCaptureState.SECOND_FRAME_START -> {
                // If SHAKE_PREPARE was skipped, startTimeInMillis still holds the previous value
                // or 0.
                shockTimeInMillis = SystemClock.uptimeMillis() - startTimeInMillis
                partyView?.shutterButton?.startFlashCapture()
                partyView?.shutterButton?.startFlashCaptureLoading()
                Logger.d("PartyFlashView", "[party capture second frame start]")
            }
            PartyFlashCaptureState.SECOND_FRAME_FINISH -> {
                inflateStepStateView()?.setStep(StepStateView.Step.STEP_FINISH)
                Logger.d("PartyFlashView", "[party capture second frame finish]")
            }
            PartyFlashCaptureState.CAPTURE_FINISH -> {
                // The analytics get the step reached and the shake duration in seconds;
                // CAPTURE_CANCEL reports 0.0 instead.
                AnalyticsHelper.setPartyFlashParamsAnalytics(
                    inflateStepStateView()?.getCurrentStep(),
                    AnalyticsUtils.getDecimalSecondTime(shockTimeInMillis)
                )
                AnalyticsHelper.onEventPartyFlash()
                AnalyticsHelper.onEventShoot()
                inflateShakeIcon()?.visibility = View.GONE
                inflateStepHintView()?.animateHint(StepHintView.Step.STEP_FINISH)
                inflateStepStateView()?.setStep(StepStateView.Step.STEP_PREPARE)
                partyView?.shutterButton?.stopFlashCapture()
                closeButton.animateAlphaIn()
                previewAspectRatioButton?.animateAlphaIn()
                thumbnailView?.animateAlphaIn()
                beautySelectorToggle?.animateAlphaIn()
            }
            PartyFlashCaptureState.CAPTURE_CANCEL -> {
                AnalyticsHelper.setPartyFlashParamsAnalytics(
                    inflateStepStateView()?.getCurrentStep(),
                    0.0
                )
                AnalyticsHelper.onEventPartyFlash()
                inflateShakeIcon()?.visibility = View.GONE
                inflateStepHintView()?.animateHint(StepHintView.Step.STEP_FINISH)
                inflateStepStateView()?.setStep(StepStateView.Step.STEP_PREPARE)
                partyView?.shutterButton?.stopFlashCapture()
                closeButton.animateAlphaIn()
                previewAspectRatioButton?.animateAlphaIn()
                thumbnailView?.animateAlphaIn()
                beautySelectorToggle?.animateAlphaIn()
            }
            // The shake is under way; the UI changes again when the second frame starts.
            PartyFlashCaptureState.SHAKE_START -> {}
        }
    }

    override fun checkGestureSwitchCamera(event: MotionEvent?, event2: MotionEvent?): Boolean {
        // In flash-capture mode the camera-switch gesture is turned off.
        if (mode.isFlashCaptureEnabled.get()) return false
        return super.checkGestureSwitchCamera(event, event2)
    }

    override fun startCountDown(seconds: Int) {
        Logger.d("PartyFlashView", "CountDownView onCountingDown ${seconds}")
        cameraActivity.zoomControlBar.animateAlphaOut()
        // The shutter shows flash-capture or delay-capture progress, depending on the mode flag.
        if (mode.isFlashCaptureEnabled.get()) {
            partyView?.shutterButton?.startFlashCapture()
        } else {
            partyView?.shutterButton?.startDelayCapture()
        }
        topRoot?.visibility = View.GONE
        bottomRoot?.visibility = View.GONE
        flashCaptureModeIcon?.visibility = View.GONE
        partyView?.hideAllView()
    }

    override fun onCountingDown(countdown: Int) {
        Logger.d("PartyFlashView", "CountDownView onCountingDown ${countdown}")
        if (PartyFlashPreferences.isTakePictureSoundEnabled.get()) {
            // When the capture sound preference is on, sound index 0 plays on each countdown tick.
            cameraActivity.soundPlayer.play(0)
        }
    }

    override fun onCountDownCancel() {
        Logger.d("PartyFlashView", "CountDownView onCountDownCancel")
        // Undoes startCountDown for the matching mode and brings the chrome back.
        if (mode.isFlashCaptureEnabled.get()) {
            partyView?.shutterButton?.stopFlashCapture()
        } else {
            partyView?.shutterButton?.stopDelayCapture()
        }
        topRoot?.visibility = View.VISIBLE
        bottomRoot?.visibility = View.VISIBLE
        showCurrentModeView()
    }

    override fun onCountDownFinished() {
        Logger.d("PartyFlashView", "CountDownView onCountDownFinished")
        // In flash mode the shutter keeps its flash-capture state, because the capture that
        // follows continues it.
        if (!mode.isFlashCaptureEnabled.get()) {
            partyView?.shutterButton?.stopDelayCapture()
        }
        topRoot?.visibility = View.VISIBLE
        bottomRoot?.visibility = View.VISIBLE
        showCurrentModeView()
        // The picture is taken only after the chrome is back.
        doCapturePicture()
    }

    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        // Taps are consumed while a party capture runs in flash-capture mode, so they cannot
        // refocus or trigger other tap actions.
        if (mode.isFlashCaptureEnabled.get() && mode.isPartyCapturing) {
            return true
        }
        return super.onTap(downEvent, upEvent)
    }

    override fun onFilterModeSelect(position: Int, filterMode: CameraFilterSelector.FilterMode?) {
        super.onFilterModeSelect(position, filterMode)
        // The filter is passed to the mode after the base selection handling.
        mode.setFilterMode(filterMode)
    }

    override fun onBeautyModeSelect(beautyMode: CameraBeautySelector.BeautyMode?, position: Int) {
        super.onBeautyModeSelect(beautyMode, position)
        mode.onBeautyModeSelect(beautyMode)
        beautyBodyDisableTips?.visibility = View.GONE
        Logger.d("PartyFlashView", "onBeautyModeSelect:${beautyMode?.modeName} ${beautyMode?.modelId}")
        // Selecting catch light opens its style row; any other model closes that row.
        if (PhotoBeautyFaceModel.CATCH_LIGHT.modelId.equals(beautyMode?.modelId)) {
            onEyeLightModeSelected(beautyMode)
        } else {
            getBeautyEyeContainer()?.visibility = View.GONE
        }
    }

    private fun onEyeLightModeSelected(beautyMode: CameraBeautySelector.BeautyMode?) {
        Logger.d("PartyFlashView", "onEyeLightModeSelected:${beautyMode?.modelId}")
        beautyEyeMode = beautyMode
        getBeautyEyeContainer()?.visibility = View.VISIBLE
        // The style row is restored to the catch-light type read in onCreate or set by the latest
        // style click.
        setCurrentEyeState(eyeType = currentBeautyEyeType)
    }

    override fun onBeautyTypeSelect(beautyType: CameraBeautySelector.BeautyType?) {
        super.onBeautyTypeSelect(beautyType)
        beautyBodyDisableTips?.visibility = View.GONE
        if (!mode.isFlashCaptureEnabled.get()) {
            // The type id is saved only outside flash-capture mode. beautyType!! throws if a null
            // type arrives here.
            BeautyDataUtil.currentBeautyTypeId = beautyType!!.typeId
        }
        mode.onBeautyTypeSelect(beautyType)
    }

    override fun doCheckSeekBarChangedCondition(
        beautyMode: CameraBeautySelector.BeautyMode,
        event: MotionEvent
    ): Boolean {
        // With makeup opening and enabled, the 3D highlight, 3D shadow, tear trough and colour
        // models are blocked, and catch light is blocked when its stored style is not NONE. The
        // tip is shown and false is returned so the seek bar change is refused.
        mode.realTimeMakeupFilterRender?.let { render ->
            if (render.isMakeupOpening && render.isEnabled &&
                (beautyMode.modelId == PhotoBeautyFaceModel.D3_HIGHLIGHT.modelId
                        || beautyMode.modelId == PhotoBeautyFaceModel.D3_SHADOW.modelId
                        || beautyMode.modelId == PhotoBeautyFaceModel.TEAR_TANK.modelId
                        || (beautyMode.modelId == PhotoBeautyFaceModel.CATCH_LIGHT.modelId &&
                        BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT_TYPE")
                            .toByte() != CatchLightEnum.CATCH_LIGHT_CHILD_NONE.tag
                        ) || beautyMode.modelId == PhotoBeautyFaceModel.COLOUR.modelId
                        )
            ) {
                inflateBeautyBodyDisableTips()?.apply {
                    text = resources.getString(R.string.photo_makeup_limit_hint, beautyMode.modeName)
                    // The running fade is cancelled and alpha reset, so the tip appears fully even
                    // if a delayed fade from a previous touch is pending.
                    animate()?.cancel()
                    alpha = 1f
                    visibility = View.VISIBLE
                }
                return false
            }
        }
        return super.doCheckSeekBarChangedCondition(beautyMode, event)
    }

    override fun onBeautyModeSeekBarStopTouch(beautyMode: CameraBeautySelector.BeautyMode?) {
        super.onBeautyModeSeekBarStopTouch(beautyMode)
        // Fades out the limit tip 1000 ms after the finger lifts.
        beautyBodyDisableTips?.animateAlphaOut(startDelay = 1000)
    }

    override fun onBeautyModeSeekBarChanged(beautyMode: CameraBeautySelector.BeautyMode?, progress: Boolean) {
        super.onBeautyModeSeekBarChanged(beautyMode, progress)
        mode.onBeautyModeSeekBarChanged(beautyMode)
    }

    override fun onBeautyRecoverDefaultClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        super.onBeautyRecoverDefaultClick(beautyType, currentModeList)
        mode.onBeautyRecoverDefault(beautyType)
        // Resetting the face type also resets the catch-light style to none.
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            onBeautyEyeTypeClick(R.id.food_beauty_eye_none)
        }
    }

    override fun onBeautyClearClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        super.onBeautyClearClick(beautyType, currentModeList)
        mode.onBeautyClear(beautyType)
        // Clearing the face type also sets the catch-light style to none, as in
        // onBeautyRecoverDefaultClick.
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            onBeautyEyeTypeClick(R.id.food_beauty_eye_none)
        }
    }

    override fun onBeautyCompareHoldDown(beautyMode: CameraBeautySelector.BeautyMode?, beautyType: CameraBeautySelector.BeautyType) {
        // While the compare button is held, the mode hides the beauty effect;
        // onBeautyCompareHoldUp shows it again.
        mode.onBeautyDisappear(beautyType)
    }

    override fun onBeautyCompareHoldUp(beautyMode: CameraBeautySelector.BeautyMode?, beautyType: CameraBeautySelector.BeautyType) {
        mode.onBeautyDisplay(beautyType)
    }

    override fun onBatteryChange() {
        // Outside flash-capture mode the base handling applies.
        if (!mode.isFlashCaptureEnabled.get()) {
            super.onBatteryChange()
            return
        }
        if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
            inflateScreenTopHint()?.apply {
                text = context.getText(R.string.photo_party_flash_battery_low_hint)
            }
            inflateScreenTopHint()?.animateAlphaIn()
            // On low battery in flash mode the flash is forced off, the settings container gets
            // flash mode 1, a countdown is cancelled, and a capture is cancelled too.
            setFlashMode(FlashMode.OFF)
            getCameraSettingContainer()?.setFlashMode(1)
            if (getCountDownView()?.isCountingDown == true) {
                getCountDownView()?.cancelCountDown()
            }
            // Only cancel while the first frame has not finished yet.
            if (mode.captureStateProvider.get() < PartyFlashCaptureState.FIRST_FRAME_FINISH) {
                mode.cancelFlashCapture()
            }
        } else {
            // Only the battery hint is faded, so a temperature hint on the same view stays. The ON
            // and AUTO flash options are enabled again.
            when (getScreenTopHint()?.text) {
                context.getText(R.string.photo_party_flash_battery_low_hint) -> {
                    getScreenTopHint()?.animateAlphaOut()
                }
            }
            getCameraSettingContainer()?.flashModeOn?.isEnabled = true
            getCameraSettingContainer()?.flashModeAuto?.isEnabled = true
        }
    }

    override fun onTemperatureChange(changed: Boolean) {
        Logger.d("PartyFlashView", "onTemperatureChange:$changed  isFlashBatteryLow:${CameraPerformancePreferences.isFlashBatteryLow.get()}  isFlashTemperatureHigh:${CameraPerformancePreferences.isFlashTemperatureHigh.get()}")
        if (!mode.isFlashCaptureEnabled.get()) {
            super.onTemperatureChange(changed)
            return
        }
        if (CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
            // The temperature hint is skipped when battery is low, so the battery hint on the same
            // view stays, and when changed is true. The flash is still forced off either way.
            if (!CameraPerformancePreferences.isFlashBatteryLow.get() && !changed) {
                inflateScreenTopHint()?.apply {
                    text = context.getText(R.string.photo_party_flash_capture_excess_temperature_hint)
                }
                inflateScreenTopHint()?.animateAlphaIn()
            }
            setFlashMode(FlashMode.OFF)
            getCameraSettingContainer()?.setFlashMode(1)
            if (getCountDownView()?.isCountingDown == true) {
                getCountDownView()?.cancelCountDown()
            }
            // As in onBatteryChange, only a capture whose state is still below FIRST_FRAME_FINISH
            // is cancelled.
            if (mode.captureStateProvider.get() < PartyFlashCaptureState.FIRST_FRAME_FINISH) {
                mode.cancelFlashCapture()
            }
        } else {
            // When the temperature is back to normal, only the temperature hint is faded and the
            // ON and AUTO flash options are enabled again.
            when (getScreenTopHint()?.text) {
                context.getText(R.string.photo_party_flash_capture_excess_temperature_hint) -> {
                    getScreenTopHint()?.animateAlphaOut()
                }
            }
            getCameraSettingContainer()?.flashModeOn?.isEnabled = true
            getCameraSettingContainer()?.flashModeAuto?.isEnabled = true
        }
    }

    /**
     * This view takes no action when a converged image capture starts.
     */
    override fun onConvergedImageCaptureStart() {}

    private inner class OnFlashModeChangeListener : ObservableProvider.OnValueChangeListener<FlashMode> {
        override fun onValueChanged(value: FlashMode) {
        }
    }

    private inner class OnEyeRepairChangeListener : ObservableProvider.OnValueChangeListener<Boolean> {
        override fun onValueChanged(value: Boolean) {
            // The button selection and the beauty selector's flag follow the new value. Turning it
            // off also hides the eye-repair hint if it is showing.
            eyeRepairButton.isSelected = value
            partyView?.beautySelector?.apply {
                setEyeRepairEnable(value)
            }
            if (!value) {
                hideEyeRepairOpenHint()
            }
        }
    }
}
