/*
 * Drives the classic photo mode's on-screen controls and keeps them in step with the ClassicMode
 * state providers and the shared preference stores. Button taps, selector callbacks, face
 * detection and capture events all come through this view, which updates hint views, persists the
 * user's choices and forwards each change to the mode. AI beauty, HD quality, HDR and eye repair
 * conflict with each other, so turning one on first switches the others off, either through their
 * setters or by writing their preferences directly. Hints and pop-up selectors are built lazily
 * from ViewStubs, and the filter and beauty panels are inflated asynchronously, so most view
 * fields stay null until first use. Listeners registered in onCreate are removed in onDetach and
 * onDestroy, and onCameraOpened resyncs every toggle after a camera (re)open.
 */
package com.elletia.camera.mode.photo.classic

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Trace
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.SettingActivity
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.photo.PhotoChildView
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.MakeupSharedDataCenter
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.FilterDataUtil
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.camera.util.animateScaleChange
import com.elletia.camera.util.animationAlphaInAndOut
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.AspectRatioSelector
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.PartyConfirmHintView
import com.elletia.camera.widget.PhotoGuideHintView
import com.elletia.camera.widget.WideConfirmHintView
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.camera.widget.selector.IBeautyFaceTypeAction
import com.elletia.camera.widget.selector.MakeupFilterSelector
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.library.widget.rotatable.RotatableConstraintLayout
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableLinearLayout
import com.elletia.library.widget.rotatable.RotatableTextView

/**
 * Child view of the photo screen bound to ClassicMode and ClassicCamera through the base class
 * type parameters; it also receives the face-type action from the beauty selector, the party and
 * wide confirm buttons, and the guide hint's circle and confirm clicks.
 */
class ClassicView : PhotoChildView<ClassicMode, ClassicView, ClassicCamera>,
    IBeautyFaceTypeAction,
    PartyConfirmHintView.OnPartyConfirmButtonClickListener,
    PhotoGuideHintView.OnCircleClickListener,
    WideConfirmHintView.OnWideConfirmButtonClickListener  {
    /**
     * Beauty modes grouped by beauty type id, taken from beautyDataUtil on the first
     * setBeautySelectorData call; it is null until the beauty selector finishes its asynchronous
     * inflation, so onResume can pass null to loadBeautyData.
     */
    private var beautyDataMap: HashMap<String, ArrayList<CameraBeautySelector.BeautyMode>>? = null
    /**
     * Beauty type list from the same source; the refresh branch of setBeautySelectorData
     * dereferences it with !!, which relies on the first call having filled it.
     */
    private var beautyTypeList: ArrayList<CameraBeautySelector.BeautyType>? = null
    /**
     * Its presence decides whether setBeautySelectorData builds the beauty data from resources or
     * only refreshes the current selections.
     */
    private var beautyDataUtil: BeautyDataUtil? = null
    /**
     * Front aspect-ratio pop-up, inflated from its stub on the first tap of the ratio button and
     * released in onDetach.
     */
    private var ratioSelector: AspectRatioSelector? = null
    /**
     * Filled lazily by inflateBottomHint; carries the eye-repairing and continuous-capture
     * messages.
     */
    private var bottomHint: TextView? = null// 底部提示
    /**
     * Filled lazily by inflatePartyConfirmHint; the multi-face suggestion shown from
     * onFaceDetection.
     */
    private var partyConfirmHint: PartyConfirmHintView? = null
    /**
     * Filled lazily by inflateWideConfirmHint; hidden by any click other than camera switch and by
     * taps inside the preview.
     */
    internal var wideConfirmHint: WideConfirmHintView? = null
    /**
     * Cleared after its first use in onViewCreated, so the initial HDR hint appears once per view
     * instance.
     */
    private var isShowInitHint = true// 是否显示初始提示，用于显示HDR
    /**
     * True while the party hint has been shown for the current multi-face episode; reset when
     * fewer than three faces are reported.
     */
    private var isPartyConfirmShow = false
    /**
     * Toggles AI beauty; disabled right after a tap and re-enabled in onCameraOpened.
     */
    internal var aiBeautyButton: RotatableImageView? = null
    private var hdQualityButton: RotatableImageView? = null
    /**
     * Registered in onCreate, removed in onDetach and onDestroy, and passed as the second argument
     * whenever this view sets the flash mode itself.
     */
    private val onFlashModeChangeListener: OnFlashModeChangeListener = OnFlashModeChangeListener()
    /**
     * Registered in onCreate and removed only in onDestroy; keeps the filter selector's facing
     * information current.
     */
    private val onCameraFacingChangeListener: CameraFacingChangeListener =
        CameraFacingChangeListener()
    /**
     * Armed 800 ms after showHDCaptureTips; the next face detection callback that sees it true
     * fades the hold tip and may restore the shutter button.
     */
    private var needHDCaptureTipsHide = false
    /**
     * The makeup filter selector, set when its asynchronous inflation completes; null before that,
     * so every use goes through safe calls.
     */
    internal var currentFilterSelector: MakeupFilterSelector? = null
    /**
     * Resolved from resources on first read; compared with topStateHint.text to tell whether the
     * initial HDR hint is the one on screen.
     */
    private val initHdrHintText: String by lazy {
        resources.getString(R.string.common_capture_mode_back_light_hint)
    }

    /**
     * Shown when eye repair turns on; hideEyeRepairOpenHint compares against it so only this hint
     * is faded.
     */
    private val eyeOpenHintText: String by lazy {
        resources.getString(R.string.photo_eye_repair_opened_hint)
    }

    /**
     * Built by inserting the eye-open label into the AI-beauty disable template; shown when eye
     * repair is requested while AI beauty is on.
     */
    private val aiEyeHintText: String by lazy {
        resources.getString(R.string.photo_ai_beauty_disable_tips, resources.getString(R.string.common_capture_mode_eye_open))
    }


    /**
     * Row of catch-light buttons; visible only while the beauty panel shows the face type with the
     * catch-light model selected, and hidden by recoverDefaultUiState.
     */
    private var beautyEyeContainer: RotatableLinearLayout? = null

    // 眼神光功能
    private var foodBeautyEye1: RotatableImageView? = null
    private var foodBeautyEye2: RotatableImageView? = null
    private var foodBeautyEye3: RotatableImageView? = null
    /**
     * The "none" catch-light button; clear and recover-default actions on the face type select it
     * programmatically.
     */
    private var foodBeautyEyeNone: RotatableImageView? = null
    /**
     * Catch-light beauty mode remembered from onEyeLightModeSelected and handed to
     * mode.onBeautyEyeChange; null until that model has been selected once.
     */
    private var beautyEyeMode: CameraBeautySelector.BeautyMode? = null

    /**
     * Restored from the beauty profile in onCreate and changed only by setCurrentEyeState;
     * onEyeLightModeSelected uses it to reselect the matching button.
     */
    var currentBeautyEyeType: CatchLightEnum = CatchLightEnum.CATCH_LIGHT_CHILD_NONE

    /**
     * Compared with topStateHint.text so that enabling AI beauty twice does not restart a hint
     * that is already showing, and disabling hides only this hint.
     */
    private val aiBeautyEnableText: String by lazy {
        (resources.getString(R.string.photo_capture_ai_beauty))
    }

    /**
     * Front-camera text of the HD-on hint; setHdQualityEnable treats it and backHdEnableText as
     * "the HD hint is showing".
     */
    private val frontHdEnableText: String by lazy {
        (resources.getString(R.string.photo_hd_opened_hint, "32"))
    }

    /**
     * Back-camera counterpart of frontHdEnableText, built with a different format argument.
     */
    private val backHdEnableText: String by lazy {
        (resources.getString(R.string.photo_hd_opened_hint, "48"))
    }

    /**
     * Limits the party hint to once per camera open: cleared when the hint is shown and set again
     * in onCameraOpened.
     */
    private var isFirstPartyDetected = true

    constructor(classicMode: ClassicMode, lifecycle: Lifecycle) : super(classicMode, lifecycle)

    /**
     * 在 AppProfile 计时和 systrace 区段中执行 [block]
     */
    private inline fun <T> profileTrace(sectionName: String, block: () -> T): T {
        // The outer try ensures profile.stop runs even if the block or the trace calls throw, and
        // the inner finally pairs each Trace.endSection with its beginSection; because the
        // function is inline, the block's last expression becomes the return value, which
        // onCreateView relies on to return the view.
        val profile = AppProfile(sectionName)
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(sectionName)
                }
                return block()
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    override fun onCreate() {
        profileTrace("ClassicView.onCreate()") {
            // super.onCreate runs before the listeners are added, so the base setup is complete
            // before any facing or flash change can be delivered.
            super.onCreate()
            mode.cameraFacing.addOnValueChangeListener(onCameraFacingChangeListener)
            mode.flashModeProvider.addOnValueChangeListener(onFlashModeChangeListener)
            // Filter choice is read from the shared makeup store so a selection made earlier
            // reappears when this mode is created again.
            currentFilterMode = MakeupSharedDataCenter.makeupFilterMode
            currentFilterPosition = MakeupSharedDataCenter.makeupFilterPosition
            // The stored catch-light value is narrowed to a Byte and looked up by enum tag; a
            // value with no matching tag yields null and falls back to CATCH_LIGHT_CHILD_NONE.
            currentBeautyEyeType = CatchLightEnum.getTypeByTag(
                BeautyProfileManager.getCurrentValueByModeId(
                    "CATCH_LIGHT_TYPE"
                ).toByte()
            ) ?: CatchLightEnum.CATCH_LIGHT_CHILD_NONE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return profileTrace("ClassicView.onCreateView()") {
            // Reuses the activity's preinflated classic layout when present; otherwise inflates
            // with attachToRoot false, using container only for layout parameters.
            cameraActivity.classicView ?: inflater.inflate(
                R.layout.fragment_photo_classic,
                container,
                false
            )
        }
    }

    override fun onResume() {
        profileTrace("ClassicView.onResume()") {
            /**
             *  基础美颜变化，在人脸保存数据变化的时候，数据的变化
             */
            super.onResume()
            // Reloading with the stored face feature id applies any beauty profile change made
            // while the view was paused; before the beauty selector exists beautyDataMap is still
            // null.
            val modelId: String = PhotoChildPreferences.beautyFaceFeatureTypeId.get()
            loadBeautyData(beautyDataMap, modelId)
        }
        // Page tracking starts after the traced section and is ended in onPause with the same page
        // name.
        AnalyticsHelper.onMiStatTrackPageStart("classic_page")
        tryShowGuide()
    }

    override fun onViewCreated(view: View) {
        profileTrace("ClassicView.onViewCreated()") {
            super.onViewCreated(view)
            // INVISIBLE rather than GONE keeps the toggle's space in the layout.
            view.findViewById<RotatableTextView>(R.id.camera_blurry_toggle).visibility = View.INVISIBLE
            // Brings the delay indicator in line with the delay value stored in the mode.
            onDelayCaptureUpdate(mode.delayCaptureTime.get() as DelayCapture)
            if (cameraActivity.mainModeSelector.visibility == View.GONE) {
                cameraActivity.mainModeSelector.visibility = View.VISIBLE
            }
            // Shows the backlight hint with the initial text only on the first view creation and
            // only when the debug flag allows it.
            if (isShowInitHint && DebugInfo.IS_AUTO_HDR_HINT_ENABLED) {
                showTopStateHintIfNeeded(isShowInitHint)
                isShowInitHint = false
            }

            filterSelectorToggle?.text = context?.getString(R.string.photo_classic_filter_style)
            // The AI and HD buttons route their clicks into onClick through this view.
            aiBeautyButton = view.findViewById(R.id.ai_beauty)
            aiBeautyButton?.setOnClickListener(this)
            hdQualityButton = view.findViewById(R.id.hd_quality)
            hdQualityButton?.setOnClickListener(this)
            filterSelectorToggle?.setCompoundDrawablesWithIntrinsicBounds(null, context.getDrawable(R.drawable.ic_photo_classic_filter), null, null)
            beautyEyeContainer = view.findViewById(R.id.beauty_eye_container)
            foodBeautyEye1 = view.findViewById(R.id.food_beauty_eye1)
            foodBeautyEye2 = view.findViewById(R.id.food_beauty_eye2)
            foodBeautyEye3 = view.findViewById(R.id.food_beauty_eye3)
            foodBeautyEyeNone = view.findViewById(R.id.food_beauty_eye_none)
            foodBeautyEye1?.setOnClickListener(this)
            foodBeautyEye2?.setOnClickListener(this)
            foodBeautyEye3?.setOnClickListener(this)
            foodBeautyEyeNone?.setOnClickListener(this)
            // When catch light is the current face model, the saved catch-light tag reselects its
            // button; if the tag has no enum match, no branch in setCurrentEyeState matches and
            // every button stays deselected. The row is kept hidden until the beauty panel opens.
            if (BeautyDataUtil.faceSelectModeId
                == PhotoBeautyFaceModel.CATCH_LIGHT.modelId
            ) {
                setCurrentEyeState(
                    0, CatchLightEnum.getTypeByTag(
                        BeautyProfileManager.getCurrentValueByModeId(
                            "CATCH_LIGHT_TYPE"
                        ).toByte()
                    )
                )
                beautyEyeContainer?.visibility = View.GONE
            }
            showEyeRepairOpenHintIfNeed()
            // The HD button's icon depends on facing; onCameraOpened repeats this choice so the
            // icon follows camera switches.
            if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
                hdQualityButton?.setImageDrawable(
                    context.resources.getDrawable(R.drawable.selector_32m_icon, null)
                )
            } else {
                hdQualityButton?.setImageDrawable(
                    context.resources.getDrawable(R.drawable.selector_48m_icon, null)
                )
            }
            // The wide-lens hint is inflated only when both the AI and HD guides are no longer
            // pending, its own preference is still set and the activity agrees, so it never
            // appears while a guide is due.
            if (!ClassicPreferences.isShowAiBeautyDialog.get() && !ClassicPreferences.isShowHdDialog.get() &&
                ClassicPreferences.isShowWideDialog.get() && cameraActivity.isShowWideTip()
            ) {
                inflateWideConfirmHint()
            }
        }
    }

    /**
     * A ViewStub can inflate only once and is removed from the hierarchy afterwards, so the cached
     * field is what later calls return; if the stub is absent and nothing was cached, the result
     * is null.
     */
    fun inflateBottomHint(): TextView? {
        if (bottomHint == null) {
            val vsBottomHint = rootView.findViewById<ViewStub>(R.id.stub_bottom_hint)
            if (vsBottomHint != null) {
                vsBottomHint.inflate()
                bottomHint = rootView.findViewById(R.id.bottom_hint)
            }
        }
        return bottomHint
    }

    /**
     * Selecting any type other than body clears the body-beauty flag, and the catch-light row is
     * shown only when the panel is open on the face type with catch light selected.
     */
    override fun onBeautyTypeSelect(beautyType: CameraBeautySelector.BeautyType?) {
        super.onBeautyTypeSelect(beautyType)
        if (beautyType?.typeId != PhotoBeautyType.BODY.typeId) {
            isBeautyBodyEnable = false
        }
        if (beautySelector?.isVisible == true &&
            BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.FACE.typeId &&
            BeautyDataUtil.faceSelectModeId == PhotoBeautyFaceModel.CATCH_LIGHT.modelId
        ) {
            beautyEyeContainer?.visibility = View.VISIBLE
        } else {
            beautyEyeContainer?.visibility = View.GONE
        }
        // For the body type one conflict tip is shown, in priority HD, then AI beauty, then eye
        // repair; for example with HD and AI both on only the HD tip appears. The selection is
        // forwarded to the mode last.
        if (beautyType?.typeId == PhotoBeautyType.BODY.typeId) {
            if (mode.isHdQualityEnabled.get() == true) {
                val hint = if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
                    resources.getString(
                        R.string.photo_hd_body_disable_tips,
                        "32"
                    )
                } else {
                    resources.getString(
                        R.string.photo_hd_body_disable_tips,
                        "48"
                    )
                }
                showDisableTips(hint)
            } else if (mode.isAiBeautyEnabled.get() == true) {
                showDisableTips(resources.getString(R.string.photo_ai_beauty_disable_tips2))
            } else if (mode.eyeSwitchProvider.get()) {
                showDisableTips(resources.getString(R.string.photo_ai_beauty_disable_tips3))
            }
        }
        mode.onBeautyTypeSelect(beautyType)
    }

    override fun onClick(view: View?) {
        // Every click first records the close-source analytics parameter before any dispatch.
        AnalyticsHelper.setCloseParamsAnalytics("屏幕")
        // Any click except camera switch dismisses the wide-lens hint.
        if (view == null || R.id.camera_switch != view.id) {
            wideConfirmHint?.let {
                if (it.isVisible) {
                    it.hide()
                }
            }
        }
        // The catch-light buttons sit inside the beauty panel, and recoverDefaultUiState hides
        // their row, so those four clicks skip the reset.
        if ((view == null || view.id != R.id.food_beauty_eye1) &&
            (view == null || view.id != R.id.food_beauty_eye2) &&
            (view == null || view.id != R.id.food_beauty_eye3) &&
            (view == null || view.id != R.id.food_beauty_eye_none)
        ) {
            recoverDefaultUiState(view)
        }
        // The ratio button toggles its own selector in the dispatch below, so only other clicks
        // close the ratio pop-ups here.
        if (view == null || view.id != R.id.preview_aspect_ratio_button) {
            ratioSelector?.hide()
            previewAspectRatioSelector?.hide()
        }
        when (view?.id) {
            R.id.food_beauty_eye1,
            R.id.food_beauty_eye2,
            R.id.food_beauty_eye3,
            R.id.food_beauty_eye_none -> {
                // Both tip texts are written before the decision; when a non-400 filter and AI
                // beauty apply together, the AI text overwrites the makeup text.
                if (currentFilterMode != null && currentFilterMode?.algorithmId != 400) {
                    inflateBeautyBodyDisableTips()?.text = resources.getString(
                        R.string.photo_makeup_limit_hint,
                        resources.getString(PhotoBeautyFaceModel.CATCH_LIGHT.modelNameId)
                    )
                }
                if (mode.isAiBeautyEnabled.get()) {
                    inflateBeautyBodyDisableTips()?.text = resources.getString(
                        R.string.photo_ai_beauty_disable_tips,
                        resources.getString(PhotoBeautyFaceModel.CATCH_LIGHT.modelNameId)
                    )
                }
                // AI 美颜或妆容限制眼神光时只弹提示，不切换（妆容限制下仍可选择“无”）
                if ((mode.isAiBeautyEnabled.get() ||
                        (currentFilterMode != null && currentFilterMode?.algorithmId != 400)) &&
                    (view.id != R.id.food_beauty_eye_none || mode.isAiBeautyEnabled.get())
                ) {
                    inflateBeautyBodyDisableTips()?.animate()?.cancel()
                    inflateBeautyBodyDisableTips()?.alpha = 1f
                    inflateBeautyBodyDisableTips()?.animationAlphaInAndOut(1f)
                    return
                }
                // The panel's onShow runs before the new catch-light choice is applied and saved.
                beautySelector?.onShow()
                onBeautyEyeTypeClick(view.id)
            }

            R.id.shutter_button -> {
                // Restores the shutter button's normal scale, undoing the shrink applied when a
                // panel opens.
                photoView?.shutterButton?.shutterButtonScale(false)
            }

            R.id.filter_selector_toggle -> {
                doShowFilter()
                // With makeup type 2 and a filter chosen, an on-screen body-beauty hint means
                // makeup is blocked, so the disable tip is shown.
                if (currentFilterSelector?.currentMakeupType == 2
                    && currentFilterPosition >= 0
                ) {
                    if (topStateHint?.text == beautyBodyEnableHintText && topStateHint?.isVisible == true
                    ) {
                        val text = resources.getString(R.string.photo_makeup_disable_tips)
                        showDisableTips(text)
                    }
                }
                // Opening the filter panel dismisses the party hint.
                if (inflatePartyConfirmHint()?.isVisible == true) {
                    inflatePartyConfirmHint()?.hide()
                }
                AnalyticsHelper.onMiStatTrackPageStart("style_panel_of_classic")
            }
            R.id.beauty_selector_toggle -> {
                beautySelector?.let {
                    AnalyticsHelper.onMiStatTrackPageStart("beauty_profile_panel_of_classic")
                    // Marks a floating panel as open; the panel calls this view back through
                    // setAutoHideCallBack when it hides itself.
                    isFloatExist = true
                    if (inflatePartyConfirmHint()?.isVisible == true) {
                        inflatePartyConfirmHint()?.hide()
                    }
                    // The panel is offset by previewHeight minus screenHeight, a value that is
                    // zero or negative when the preview is no taller than the screen.
                    it.show(cameraActivity.previewHeight - cameraActivity.screenHeight)
                    it.onShow()
                    it.setAutoHideCallBack(this@ClassicView)
                    photoView?.shutterButton?.shutterButtonScale(true)
                    if (beautySelector?.currentType?.typeId == PhotoBeautyType.FACE.typeId) {
                        Analytics.putString("list", "面部")
                    } else if (beautySelector?.currentType?.typeId == PhotoBeautyType.BODY.typeId) {
                        Analytics.putString("list", "全身")
                        // Same conflict-tip priority as onBeautyTypeSelect: HD, then AI beauty,
                        // then eye repair.
                        if (mode.isHdQualityEnabled.get() == true) {
                            val hint =
                                if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
                                    resources.getString(
                                        R.string.photo_hd_body_disable_tips,
                                        "32"
                                    )
                                } else {
                                    resources.getString(
                                        R.string.photo_hd_body_disable_tips,
                                        "48"
                                    )
                                }
                            showDisableTips(hint)
                        } else if (mode.isAiBeautyEnabled.get() == true) {
                            showDisableTips(resources.getString(R.string.photo_ai_beauty_disable_tips2))
                        } else if (mode.eyeSwitchProvider.get()) {
                            showDisableTips(resources.getString(R.string.photo_ai_beauty_disable_tips3))
                        }
                    }
                    // Other photo controls are hidden and bottomRoot removed while the panel is
                    // open; the catch-light row returns only for the face type with catch light
                    // selected.
                    photoView?.hideAllView()
                    if (BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.FACE.typeId &&
                        BeautyDataUtil.faceSelectModeId == PhotoBeautyFaceModel.CATCH_LIGHT.modelId
                    ) {
                        beautyEyeContainer?.visibility = View.VISIBLE
                    }
                    thumbnailView?.animateScaleChange()
                    blurryToggle?.animateScaleChange()
                    filterSelectorToggle?.animateScaleChange()
                    beautySelectorToggle?.animateScaleChange()
                    bottomRoot?.visibility = View.GONE
                    AnalyticsHelper.onEventBeauty()
                }
            }

            R.id.preview_aspect_ratio_button -> {
                // For either facing the same front ratio selector is used: a visible selector is
                // hidden and the settings pop-up flag cleared, otherwise it is inflated on demand,
                // given the current ratio and shown.
                if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
                    if (ratioSelector?.visibility == View.VISIBLE) {
                        ratioSelector?.hide()
                        setSettingPopWinShowing(false)
                    } else {
                        isFloatExist = true
                        setSettingPopWinShowing(true)
                        inflateFrontRationSelect()?.let {
                            it.setCurrentAspectRatio(mode.aspectRatio.get() as AspectRatio)
                            it.show()
                        }
                    }
                } else {
                    if (ratioSelector?.visibility == View.VISIBLE) {
                        ratioSelector?.hide()
                        setSettingPopWinShowing(false)
                    } else {
                        isFloatExist = true
                        setSettingPopWinShowing(true)
                        inflateFrontRationSelect()?.let {
                            it.setCurrentAspectRatio(mode.aspectRatio.get() as AspectRatio)
                            it.show()
                        }
                    }
                }
            }

            R.id.camera_setting -> {
                // Visibility is read from cameraSettingSelector while show and hide act on
                // cameraSettingContainer, and the pop-up flag follows the new state.
                if (cameraSettingSelector?.visibility == View.VISIBLE) {
                    cameraSettingContainer?.hide()
                    setSettingPopWinShowing(false)
                } else {
                    cameraSettingContainer?.show()
                    isFloatExist = true
                    setSettingPopWinShowing(true)
                }
            }

            R.id.camera_switch -> {
                Analytics.putString("switch_type", "点击按钮")
                // switchCamera runs the base switch and then the mode switch.
                switchCamera()
            }

            R.id.ai_beauty -> {
                // Turning AI beauty on first switches off HDR, HD quality and eye repair, so AI
                // beauty is the only one of these left active; turning it off changes nothing
                // else.
                if (mode.isAiBeautyEnabled.get() == false) {
                    if (mode.hdrSwitchProvider.get() == true) {
                        cameraSettingContainer?.setHdrSwitch(false)
                    }
                    if (mode.isHdQualityEnabled.get() == true) {
                        mode.isHdQualityEnabled.set(false)
                    }
                    if (mode.eyeSwitchProvider.get() == true) {
                        cameraSettingContainer?.setEyeSwitch(false)
                    }
                }
                // The !! throws if the provider holds null.
                setAiBeautyEnable(!mode.isAiBeautyEnabled.get()!!)
                AnalyticsHelper.onEventAiBeautyShotButton()
                // The button stays disabled until onCameraOpened re-enables it, so further taps
                // are ignored in between.
                aiBeautyButton?.isEnabled = false
            }

            R.id.hd_quality -> {
                // Turning HD on clears the AI beauty, HDR and eye-repair preferences for the
                // current facing directly, without going through their UI setters; turning HD off
                // leaves them alone.
                if (mode.isHdQualityEnabled.get() == false) {
                    if (mode.isAiBeautyEnabled.get() == true) {
                        if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
                            ClassicPreferences.isFrontAiBeautyEnabled.set(false)
                        } else {
                            ClassicPreferences.isBackAiBeautyEnabled.set(false)
                        }
                    }
                    if (mode.hdrSwitchProvider.get() == true) {
                        if (mode.cameraFacing.get() as CameraFacing == CameraFacing.BACK) {
                            ClassicPreferences.captureHdrSwitchBack.set(false)
                        } else {
                            ClassicPreferences.captureHdrSwitchFront.set(false)
                        }
                    }
                    if (mode.eyeSwitchProvider.get() == true) {
                        if (mode.cameraFacing.get() as CameraFacing == CameraFacing.BACK) {
                            ClassicPreferences.captureOpenEyeBack.set(false)
                        } else {
                            ClassicPreferences.captureOpenEyeFront.set(false)
                        }
                    }
                }
                setHdQualityEnable(!mode.isHdQualityEnabled.get()!!)
            }
        }
    }

    fun onFaceDetection(facesData: List<FaceData>?) {
        // A pending hold-tip hide is handled on every frame, before the face-view check, so it
        // happens even when faces are not drawn.
        if (needHDCaptureTipsHide) {
            needHDCaptureTipsHide = false
            inflateBeautyBodyDisableTips()?.animateAlphaOut()
            if (mode.counting!! < 4) {
                setShutterButtonMode(1)
            }
        }

        val faceView = cameraActivity.faceView
        // When the face view exists but is hidden, the faces are not drawn and the party-hint
        // logic is skipped for this frame.
        if (faceView != null && !faceView.isVisible) {
            return
        }
        faceView?.setFaces(facesData)

        // Three or more faces can show the party hint once per camera open, only when neither the
        // bottom hint nor the wide hint is visible; for example three faces with both panels
        // closed show it and clear isFirstPartyDetected, so a later group does not show it again
        // until onCameraOpened.
        if (facesData != null && facesData.size >= 3) {
            if (partyConfirmHint?.isVisible == true || isPartyConfirmShow || !isFirstPartyDetected) {
                return
            }
            // 美颜面板未显示，且滤镜面板已隐藏或其妆容进度条已隐藏时才提示多人模式
            if (beautySelector?.isVisible == false &&
                (currentFilterSelector?.isVisible == false || currentFilterSelector?.makeupSeekBarContainer?.isVisible == false)
            ) {
                if (bottomHint?.isVisible == true || wideConfirmHint?.isVisible == true) {
                    return
                }
                isPartyConfirmShow = true
                inflatePartyConfirmHint()?.show()
                isFirstPartyDetected = false
            }
        } else {
            // Fewer than three faces, or a null list, ends the episode and hides the hint if it is
            // showing.
            isPartyConfirmShow = false
            if (partyConfirmHint?.isVisible == true) {
                inflatePartyConfirmHint()?.hide()
            }
        }
    }

    override fun onFilterModeSelect(position: Int, filterMode: CameraFilterSelector.FilterMode?) {
        Logger.d(TAG, "onFilterModeSelect filterMode:" + filterMode?.nameCn + " itemPosition:" + position)
        currentFilterMode = filterMode
        currentFilterPosition = position
        // A negative position means no filter, so currentFilterMode becomes null, while the mode
        // and the shared store still receive the filterMode argument as given.
        currentFilterMode = if (position >= 0) filterMode else null
        // With makeup type 2 and a real selection, a visible body-beauty hint replaces the
        // filter-name hint with the makeup-disabled tip; in every other case the filter name is
        // shown.
        if (currentFilterSelector?.currentMakeupType == 2
            && position >= 0
        ) {
            if (topStateHint?.text == beautyBodyEnableHintText && topStateHint?.isVisible == true) {
                val text = resources.getString(R.string.photo_makeup_disable_tips)
                showDisableTips(text)
            } else {
                showHint(filterMode?.getName(context))
            }
        } else {
            showHint(filterMode?.getName(context))
        }
        mode.setFilterMode(filterMode)
        // Stored in the shared store so the async filter selector init and later onCreate calls
        // restore this choice.
        MakeupSharedDataCenter.makeupFilterPosition = position
        MakeupSharedDataCenter.makeupFilterMode = filterMode
        // Choosing an actual filter dismisses the party hint.
        if (position >= 0 && inflatePartyConfirmHint()?.isVisible == true) {
            partyConfirmHint?.hide()
        }
    }

    override fun onFlingFromLeftToRight(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        Logger.d(TAG, "onFlingFromLeftToRight")
        // A left-to-right fling moves the filter by -1 while the filter panel is visible and
        // consumes the gesture; otherwise the base class handles it.
        if (currentFilterSelector?.isVisible == true) {
            currentFilterSelector?.changeFilter(-1)
            return true
        }
        return super.onFlingFromLeftToRight(e1, e2, velocityX, velocityY)
    }

    override fun onFlingFromRightToLeft(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        Logger.d(TAG, "onFlingFromRightToLeft")
        // Mirror of the left-to-right fling, stepping the filter by +1.
        if (currentFilterSelector?.isVisible == true) {
            currentFilterSelector?.changeFilter(1)
            return true
        }
        return super.onFlingFromRightToLeft(e1, e2, velocityX, velocityY)
    }

    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        // Only taps inside the preview area dismiss the wide and party hints; the tap is always
        // passed on to the base class as well.
        if (cameraActivity.previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
            if (wideConfirmHint?.isVisible == true) {
                wideConfirmHint?.hide()
            }
            partyConfirmHint?.hide()
        }
        return super.onTap(downEvent, upEvent)
    }

    fun showEyeRepairingHint() {
        Logger.d(TAG, "showEyeRepairingHint")
        // The text is set before the fade-in, and the party hint is hidden so the two messages do
        // not overlap.
        inflateBottomHint()?.text = context.getText(R.string.photo_eye_repairing_hint)
        inflateBottomHint()?.animateAlphaIn()
        if (inflatePartyConfirmHint()?.isVisible == true) {
            partyConfirmHint?.hide()
        }
    }

    override fun onDetach() {
        // Drops references to stub-inflated views so inflate calls after reattachment look them up
        // again; the facing listener remains registered until onDestroy.
        super.onDetach()
        ratioSelector = null
        bottomHint = null
        setCctHint(null)
        partyConfirmHint = null
        wideConfirmHint = null
        mode.flashModeProvider.removeOnValueChangeListener(onFlashModeChangeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides the guide overlay owned by the activity, since it outlives this view.
        cameraActivity.photoGuideHintView?.visibility = View.GONE

        // Resets the beauty selector's AI, eye-repair and HD flags and the filter selector's
        // shared facing and sex state, and saves the guest beauty parameters.
        beautySelector?.setAiBeautyEnable(false)
        BeautyProfileManager.saveGuestCurrentParams()
        beautySelector?.setEyeRepairEnable(false)
        beautySelector?.setHdEnable(false)
        CameraFilterSelector.isMale = false
        CameraFilterSelector.isFront = true
        mode.cameraFacing.removeOnValueChangeListener(onCameraFacingChangeListener)
        mode.flashModeProvider.removeOnValueChangeListener(onFlashModeChangeListener)
    }

    private fun tryShowGuide() {
        // The AI guide has priority; the HD guide is shown only when the AI guide preference is
        // off. Every inflatePhotoGuideHintView call targets the activity's guide view, and this
        // view receives its circle and confirm clicks.
        if (ClassicPreferences.isShowAiBeautyDialog.get()) {
            cameraActivity.inflatePhotoGuideHintView()?.setMessage(
                resources.getString(R.string.homepage_guide_ai)
            )
            cameraActivity.inflatePhotoGuideHintView()?.setCircle(R.drawable.ic_photo_ai_circle)
            cameraActivity.inflatePhotoGuideHintView()?.Show(PhotoGuideHintView.Type.TYPE_AI)
            cameraActivity.inflatePhotoGuideHintView()?.setOnCircleClickListener(this)
        } else if (ClassicPreferences.isShowHdDialog.get()) {
            cameraActivity.inflatePhotoGuideHintView()?.setMessage(
                resources.getString(R.string.homepage_guide_hd)
            )
            cameraActivity.inflatePhotoGuideHintView()?.setCircle(R.drawable.ic_photo_hd_circle)
            cameraActivity.inflatePhotoGuideHintView()?.Show(PhotoGuideHintView.Type.TYPE_HD)
            cameraActivity.inflatePhotoGuideHintView()?.setHintContainerTranslationX(-434f)
            cameraActivity.inflatePhotoGuideHintView()?.setOnCircleClickListener(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Cleared on every start so a settings change made earlier does not trigger the HDR hint
        // later.
        isSettingCaptureModeChanged = false
    }

    override fun onPause() {
        super.onPause()
        // Resets the shutter's alpha and long-press state so it looks normal on return; a burst in
        // progress is ended through the long-press stop.
        photoView?.shutterButton?.alpha = 1f
        photoView?.shutterButton?.longPressed = false
        if (mode.isContinuousCapturing) {
            photoView?.shutterButton?.setShutterLongPressStop()
        }
        // Ends the page tracking started in onResume.
        AnalyticsHelper.onMiStatTrackPageEnd("classic_page")
    }

    /**
     * Shows a hint only when HDR is on and the debug flag allows it; beforeCapture picks the
     * initial text over the backlight text, and delay defaults to 2000 ms.
     */
    private fun showTopStateHintIfNeeded(beforeCapture: Boolean = false, delay: Long = 2000) {
        var show = false
        if (mode.hdrSwitchProvider.get() && DebugInfo.IS_AUTO_HDR_HINT_ENABLED) {
            inflateTopStateHint()?.text =
                if (beforeCapture) initHdrHintText else modeBackLightHintText
            show = true
        }
        if (show) {
            inflateTopStateHint()?.animateInAndOut(delayTime = delay, animatorListenerAdapter = object : AnimatorListenerAdapter() {
                // When the hint finishes, it is hidden, and if body beauty is on the body hint is
                // faded in with no fade-out, so it stays until something else replaces it.
                override fun onAnimationEnd(animation: Animator) {
                    topStateHint?.isEnabled = true
                    topStateHint?.visibility = View.GONE
                    if (isBeautyBodyEnable) {
                        inflateTopStateHint()?.text = beautyBodyEnableHintText
                        inflateTopStateHint()?.animateAlphaIn()
                    }
                }
            })
        }
    }

    /**
     * Leaves a visible body-beauty or initial HDR hint untouched, and does nothing during a burst
     * or before a camera exists.
     */
    fun showTopHdrTip(show: Boolean) {
        if (DebugInfo.IS_AUTO_HDR_HINT_ENABLED) {
            if ((topStateHint?.text == beautyBodyEnableHintText ||
                topStateHint?.text == initHdrHintText) && topStateHint?.isVisible == true) {
                return
            }
            if (mode.isContinuousCapturing || mode.classicCamera == null) {
                return
            }
            // Shows the backlight hint with full opacity and no fade when asked and HDR is on; any
            // other call hides the top hint.
            if (show && mode.hdrSwitchProvider.get()) {
                inflateTopStateHint()?.text = modeBackLightHintText
                inflateTopStateHint()?.alpha = 1f
                inflateTopStateHint()?.visibility = View.VISIBLE
            } else {
                topStateHint?.visibility = View.GONE
            }
        }
    }

    /**
     * Debug overlay showing the raw lux value when the lux flag is set.
     */
    fun showAECLuxValue(luxValue: Float) {
        if (DebugInfo.IS_LUX_SHOW_ENABLED) {
            inflateAecSatLuxHint()?.visibility = View.VISIBLE
            aecSatLuxHint?.text = "$luxValue"
        }
    }

    /**
     * Debug overlay showing the screen-flash color temperature when its flag is set.
     */
    fun showCCTValue(cctValue: Int) {
        if (DebugInfo.IS_SCREEN_FLASH_CCT_HINT_ENABLED) {
            inflateCCTHint()?.text = cctValue.toString()
            inflateCCTHint()?.visibility = View.VISIBLE
        }
    }

    override fun initSettingUi() {
        super.initSettingUi()
        // Makes the HDR and eye rows visible and sets both switches from the providers with the
        // second argument true, then refreshes the flash and HDR rows.
        cameraSettingContainer?.setHdrLayoutVisibility(View.VISIBLE)
        cameraSettingContainer?.setEyeLayoutVisibility(View.VISIBLE)
        cameraSettingContainer?.setHdrSwitch(mode.hdrSwitchProvider.get(), true)
        cameraSettingContainer?.setEyeSwitch(mode.eyeSwitchProvider.get(), true)
        updateFlashUiIfNeeded()
        updateHdrUiIfNeeded(mode.flashModeProvider.get() as FlashMode)
    }

    override fun isHdrOn(): Boolean {
        return mode.hdrSwitchProvider.get()
    }

    override fun setHdrMode(enable: Boolean) {
        // The title animates only on an off-to-on change; any other call hides the top hint only
        // if it is showing the HDR title.
        if (enable && mode.hdrSwitchProvider.get() != enable) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_capture_mode_back_light_title)
            inflateScreenTopHint()?.animateInAndOut()
        } else {
            if (inflateScreenTopHint()?.text == context.getText(R.string.common_capture_mode_back_light_title)) {
                screenTopHint?.visibility = View.GONE
                screenTopHint?.clearAnimation()
            }
        }
        // A real change sets isSettingCaptureModeChanged, which makes onSettingClose show the HDR
        // hint.
        if (mode.hdrSwitchProvider.get() != enable) {
            isSettingCaptureModeChanged = true
            mode.hdrSwitchProvider.set(enable)
        }
        // Enabling HDR turns off AI beauty, eye repair and HD quality; for example with AI on,
        // setHdrMode(true) animates the title, sets the provider, disables AI and then refreshes
        // the flash UI.
        if (enable) {
            if (mode.isAiBeautyEnabled.get() == true) {
                setAiBeautyEnable(false)
            }
            if (mode.eyeSwitchProvider.get()) {
                cameraSettingContainer?.setEyeSwitch(false)
            }
            if (mode.isHdQualityEnabled.get() == true) {
                mode.isHdQualityEnabled.set(false)
            }
        }
        updateFlashUiIfNeeded()
    }

    override fun setEyeRepair(enable: Boolean) {
        if (enable) {
            // With AI beauty on, eye repair is refused: the switch is reset, the settings
            // container hidden and an explanatory hint shown, and the provider is not changed.
            if (mode.isAiBeautyEnabled.get() == true) {
                cameraSettingContainer?.setEyeSwitch(false)
                cameraSettingContainer?.visibility = View.GONE
                showAiEyeHintIfNeed()
                return
            }
            if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
                cameraSettingContainer?.setFlashMode(1)
            }
            // Enabling eye repair clears the HDR and HD quality preferences for the current
            // facing.
            if (mode.hdrSwitchProvider.get()) {
                if (mode.cameraFacing.get() as CameraFacing == CameraFacing.BACK) {
                    ClassicPreferences.captureHdrSwitchBack.set(false)
                } else {
                    ClassicPreferences.captureHdrSwitchFront.set(false)
                }
            }
            if (mode.isHdQualityEnabled.get() == true) {
                if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
                    ClassicPreferences.isFrontHdQualityEnabled.set(false)
                } else {
                    ClassicPreferences.isBackHdQualityEnabled.set(false)
                }
            }
        }
        // The provider is written only on a change; the open hint and the beauty selector follow
        // the requested state.
        if (mode.eyeSwitchProvider.get() != enable) {
            mode.eyeSwitchProvider.set(enable)
        }
        if (enable) {
            showEyeRepairOpenHintIfNeed()
        } else {
            hideEyeRepairOpenHint()
        }
        beautySelector?.setEyeRepairEnable(enable)
    }

    private fun showEyeRepairOpenHintIfNeed() {
        // Requires eye repair on and AI beauty explicitly false, so a null AI value shows nothing;
        // the hint fades out after 2000 ms.
        if (mode.eyeSwitchProvider.get() && mode.isAiBeautyEnabled.get() == false) {
            inflateTopStateHint()?.animateAlphaIn()
            inflateTopStateHint()?.text = eyeOpenHintText
            inflateTopStateHint()?.alpha = 1f
            topStateHint?.animateAlphaOut(startDelay = 2000L)
        }
    }

    /**
     * Shown unconditionally by setEyeRepair when AI beauty blocks eye repair, fading after 2000
     * ms.
     */
    private fun showAiEyeHintIfNeed() {
        inflateTopStateHint()?.animateAlphaIn()
        inflateTopStateHint()?.text = aiEyeHintText
        inflateTopStateHint()?.alpha = 1f
        topStateHint?.animateAlphaOut(startDelay = 2000L)
    }

    private fun hideEyeRepairOpenHint() {
        // Fades only when the top hint is the eye-open hint, so another feature's hint is left in
        // place.
        if (topStateHint?.text == eyeOpenHintText) {
            topStateHint?.animateAlphaOut()
        }
    }

    fun hideEyeRepairingHint() {
        Logger.d(TAG, "hideEyeRepairingHint")
        inflateBottomHint()?.animateAlphaOut()
    }

    fun showContinuousHint() {
        // Fades in, then fades out after a 2000 ms start delay.
        inflateBottomHint()?.text = context.getText(R.string.removable_continuous_tips)
        inflateBottomHint()?.animateAlphaIn()
        inflateBottomHint()?.alpha = 1f
        inflateBottomHint()?.animateAlphaOut(startDelay = 2000L)
    }

    private fun showDisableTips(hint: String) {
        // Cancelling the running animation first stops an earlier fade from hiding the new text,
        // and the normal state hint is hidden so the two do not overlap.
        inflateBeautyBodyDisableTips()?.text = hint
        inflateBeautyBodyDisableTips()?.animate()?.cancel()
        inflateBeautyBodyDisableTips()?.alpha = 1f
        inflateBeautyBodyDisableTips()?.visibility = View.VISIBLE
        inflateBeautyBodyDisableTips()?.animateAlphaOut(startDelay = 2000L)
        normalStateHintView?.visibility = View.GONE
    }

    private fun showDisableTips(hint: String, rotationDegrees: Float) {
        inflateBeautyBodyDisableTips()?.text = hint
        inflateBeautyBodyDisableTips()?.animate()?.cancel()
        inflateBeautyBodyDisableTips()?.alpha = 1f
        // 90 and 270 are mirrored to 270 and 90; any other angle, such as 0 or 180, is applied
        // unchanged.
        if (rotationDegrees == 90f || rotationDegrees == 270f) {
            inflateBeautyBodyDisableTips()?.rotation = 360 - rotationDegrees
        } else {
            inflateBeautyBodyDisableTips()?.rotation = rotationDegrees
        }
        inflateBeautyBodyDisableTips()?.visibility = View.VISIBLE

        inflateBeautyBodyDisableTips()?.animateAlphaOut(startDelay = 2000L)
        normalStateHintView?.visibility = View.GONE
    }

    fun showHDZoomTips() {
        // The zoom tip is formatted with a different argument for front and back cameras.
        val hint = if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
            resources.getString(R.string.photo_hd_zoom_disable_tips, "32")
        } else {
            resources.getString(R.string.photo_hd_zoom_disable_tips, "48")
        }
        showDisableTips(hint)
    }

    fun showHDCaptureTips(rotationDegrees: Float) {
        val hint = resources.getString(R.string.photo_hold_tips)
        showDisableTips(hint, rotationDegrees)
        // Shutter mode is switched while the hold tip shows; the flag is cleared now and armed 800
        // ms later on the main thread, and the next face detection after that fades the tip.
        setShutterButtonMode(2)
        needHDCaptureTipsHide = false
        ThreadManager.runOnMainThreadDelayed({
            needHDCaptureTipsHide = true
        }, 800)
    }

    override fun onRecoverDefaultSetting() {
        // Front resets flash to AUTO and back to OFF; a null facing leaves flash untouched.
        when (mode.cameraFacing.get() as CameraFacing?) {
            CameraFacing.FRONT -> {
                mode.flashModeProvider.set(FlashMode.AUTO, onFlashModeChangeListener)
            }

            CameraFacing.BACK -> {
                mode.flashModeProvider.set(FlashMode.OFF, onFlashModeChangeListener)
            }

            else -> {}
        }
        // Eye repair is turned off before the base reset, then the classic preferences and the
        // mode's algorithm parameters are restored.
        if (mode.eyeSwitchProvider.get() == true) {
            mode.eyeSwitchProvider.set(false)
        }
        super.onRecoverDefaultSetting()
        ClassicPreferences.resetSettingPreferences()
        mode.restoreAlgoParams()
    }

    override fun setFlashMode(flashMode: FlashMode): Boolean {
        // A true result from the base class ends the call immediately and is returned as is.
        if (super.setFlashMode(flashMode)) {
            return true
        }
        updateHdrUiIfNeeded(flashMode)
        mode.flashModeProvider.set(flashMode, onFlashModeChangeListener)
        // A non-OFF flash on the front camera turns eye repair off; the method then reports false.
        if (flashMode != FlashMode.OFF && mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
            cameraSettingContainer?.setEyeSwitch(false)
        }
        return false
    }

    override fun setDelayCaptureMode(delayCaptureTime: DelayCapture) {
        super.setDelayCaptureMode(delayCaptureTime)
        // The base class runs first, then the mode stores the new delay.
        mode.delayCaptureTime.set(delayCaptureTime)
    }

    override fun setFaceType(
        faceType: CameraBeautySelector.BeautyMode,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>,
    ) {
        Logger.d(TAG, "setFaceType " + faceType.modelId)
        // Selecting the face type that is already stored does nothing; a missing beauty selector
        // throws IllegalArgumentException.
        if (PhotoChildPreferences.beautyFaceFeatureTypeId.get() == faceType.modelId) {
            return
        }
        if (beautySelector == null) {
            throw IllegalArgumentException("BeautySelector don't init.")
        }
        setCurrentFaceType(faceType)
        // Reloads the beauty data for the new face type, redraws the mode list, and persists the
        // type id and face data before telling the mode.
        loadBeautyData(beautyDataMap, faceType.modelId, faceType.modelId)
        beautySelector?.modeListModeAdapter?.notifyDataSetChanged()
        PhotoChildPreferences.beautyFaceFeatureTypeId.set(faceType.modelId)
        BeautyProfileManager.saveCurrentBeautyData(PhotoBeautyType.FACE.typeId, currentModeList)
        mode.onFaceTypeChange(faceType, currentModeList)
    }

    fun setCurrentFaceType(faceType: CameraBeautySelector.BeautyMode?) {
    }

    override fun onBeautyModeSelect(beautyMode: CameraBeautySelector.BeautyMode?, modeValue: Int) {
        // Any model other than catch light hides the catch-light row.
        super.onBeautyModeSelect(beautyMode, modeValue)
        mode.onBeautyModeSelect(beautyMode)
        if (beautyMode != null && PhotoBeautyFaceModel.CATCH_LIGHT.modelId == beautyMode.modelId) {
            onEyeLightModeSelected(beautyMode)
        } else {
            beautyEyeContainer?.visibility = View.GONE
        }
    }

    private fun onEyeLightModeSelected(beautyMode: CameraBeautySelector.BeautyMode) {
        Logger.d(TAG, "onEyeLightModeSelected:" + beautyMode.modelId)
        beautyEyeMode = beautyMode
        beautyEyeContainer?.visibility = View.VISIBLE
        // Passing 0 as the view id makes setCurrentEyeState pick the button from
        // currentBeautyEyeType.
        setCurrentEyeState(0, currentBeautyEyeType)
    }

    override fun doCheckSeekBarChangedCondition(
        beautyMode: CameraBeautySelector.BeautyMode,
        event: MotionEvent,
    ): Boolean {
        val currentTypeId: String? = beautySelector?.currentMode?.typeId
        val currentModelId: String? = beautySelector?.currentMode?.modelId
        // With AI beauty on, dragging is refused for the body type and for the face skin and
        // catch-light models; && binds tighter than ||, so each face check pairs type and model.
        if (mode.isAiBeautyEnabled.get() == true &&
            (
                currentTypeId == PhotoBeautyType.BODY.typeId ||
                    currentTypeId == PhotoBeautyType.FACE.typeId && currentModelId == PhotoBeautyFaceModel.SKIN.modelId ||
                    currentTypeId == PhotoBeautyType.FACE.typeId && currentModelId == PhotoBeautyFaceModel.CATCH_LIGHT.modelId
                )
        ) {
            return false
        }
        return super.doCheckSeekBarChangedCondition(beautyMode, event)
    }

    override fun onBeautyModeSeekBarChanged(
        currentMode: CameraBeautySelector.BeautyMode?,
        fromUser: Boolean,
    ) {
        super.onBeautyModeSeekBarChanged(currentMode, fromUser)
        mode.onBeautyModeSeekBarChanged(currentMode)
    }

    override fun onBeautyRecoverDefaultClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>,
    ) {
        super.onBeautyRecoverDefaultClick(beautyType, currentModeList)
        // Recovering the face defaults also resets catch light to none, but only while AI beauty
        // is off.
        mode.onBeautyRecoverDefault(beautyType)
        if (mode.isAiBeautyEnabled.get() == false && beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            onBeautyEyeTypeClick(R.id.food_beauty_eye_none)
        }
    }

    override fun onBeautyClearClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>,
    ) {
        super.onBeautyClearClick(beautyType, currentModeList)
        mode.onBeautyClear(beautyType)
        // Clearing the face type always resets catch light to none, whatever the AI state.
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            onBeautyEyeTypeClick(R.id.food_beauty_eye_none)
        }
    }

    override fun onBeautyCompareHoldDown(
        currentMode: CameraBeautySelector.BeautyMode?,
        beautyType: CameraBeautySelector.BeautyType,
    ) {
        // While the compare button is held the mode hides the beauty effect; releasing restores it
        // through onBeautyCompareHoldUp.
        mode.onBeautyDisappear(beautyType)
    }

    override fun onBeautyCompareHoldUp(
        currentMode: CameraBeautySelector.BeautyMode?,
        beautyType: CameraBeautySelector.BeautyType,
    ) {
        mode.onBeautyDisplay(beautyType)
    }

    fun getCurrentFilterSelector(): MakeupFilterSelector? {
        return currentFilterSelector
    }

    fun setCurrentFilterSelector(currentFilterSelector: MakeupFilterSelector?) {
        this.currentFilterSelector = currentFilterSelector
    }

    override fun asyncLayoutInflaterView() {
        // Each selector is inflated off the main thread only once; AsyncLayoutInflater delivers
        // the view on the main thread, where it is added hidden and bottom-aligned, so until then
        // the selector fields stay null.
        if (filterSelector == null) {
            val asyncLayoutInflater = AsyncLayoutInflater(context!!)
            asyncLayoutInflater.inflate(
                R.layout.stub_makeup_filter_selector,
                rootView as ViewGroup
            ) { view, _, parent ->
                profileTrace("InitFilterSelector") {
                    parent?.addView(view)
                    view.visibility = View.GONE
                    filterSelector = view as CameraFilterSelector
                    val selector = filterSelector as MakeupFilterSelector
                    getCurrentFilterSelector(selector)
                    setCurrentFilterSelector(selector)
                    currentFilterSelector?.filterEventCallback = this@ClassicView
                    currentFilterSelector?.makeUpEventCallback = ClassicMakeUpEventCallback()
                    if (currentFilterSelector != null) {
                        val params = RelativeLayout.LayoutParams(filterSelector?.layoutParams)
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        currentFilterSelector?.layoutParams = params
                    }
                    // Filter data is built once into the shared store and reused by later
                    // inflations; a null local list is passed through as null.
                    if (MakeupSharedDataCenter.makeUpFilterDataUtil == null) {
                        MakeupSharedDataCenter.makeUpFilterDataUtil = FilterDataUtil()
                        val localFilterData = MaterialDataManager.getLocalFilterData(
                            CameraApplication.getContext(),
                            MaterialDataManager.Model.MAKEUP
                        )
                        MakeupSharedDataCenter.makeUpFilterDataUtil!!.addFilterData(
                            CameraApplication.getContext(),
                            "MZ",
                            localFilterData?.toMutableList()
                        )
                    }
                    // Selection position and makeup type come from the shared store so the
                    // previous choice survives recreation.
                    currentFilterSelector?.init(
                        MakeupSharedDataCenter.makeUpFilterDataUtil!!.filterDataMap,
                        MakeupSharedDataCenter.makeUpFilterDataUtil!!.filterOriginalDataMap,
                        8,
                        "MZ",
                        MakeupSharedDataCenter.makeupFilterPosition,
                        MakeupSharedDataCenter.makeupType
                    )
                    currentFilterSelector?.setSeekBarMarginBottom(mode.aspectRatio.get() as AspectRatio)
                    // Facing is read from the preference here; afterwards the facing listener
                    // keeps it current.
                    currentFilterSelector?.updateInfoAsFacingAndSex(
                        isFront = ClassicPreferences.cameraFacing.get() == CameraFacing.FRONT
                    )
                }
            }
        }

        if (beautySelector == null) {
            val asyncLayoutInflater = AsyncLayoutInflater(context!!)
            asyncLayoutInflater.inflate(
                R.layout.stub_photo_beauty_selector,
                rootView as ViewGroup
            ) { view, _, parent ->
                profileTrace("InitBeautySelector") {
                    parent?.addView(view)
                    view.visibility = View.GONE
                    beautySelector = view as CameraBeautySelector
                    beautySelector?.setBeautyEventCallback(this@ClassicView)
                    beautySelector?.setBeautyFaceTypeAction(this@ClassicView)
                    // Fills the new beauty selector with data and its AI, eye and HD states.
                    setBeautySelectorData(beautySelector)
                    if (null != beautySelector) {
                        val params = RelativeLayout.LayoutParams(beautySelector?.layoutParams)
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        beautySelector?.layoutParams = params
                    }
                }
            }
        }
    }

    fun setBeautySelectorData(beautySelector: CameraBeautySelector?) {
        // The first call builds the data from resources; later calls only copy the static face and
        // body selections into the matching types and refresh the face type.
        if (beautyDataUtil == null) {
            beautyDataUtil = BeautyDataUtil()
            beautyDataUtil?.initBeautyData(resources, PhotoBeautyType.getDataArray())
            beautyDataMap = beautyDataUtil!!.beautyDataMap
            beautyTypeList = beautyDataUtil!!.beautyTypeList
        } else {
            for (beautyType in beautyTypeList!!) {
                if (beautyType.typeId == "MB") {
                    beautyType.selectChildModeId = BeautyDataUtil.faceSelectModeId
                } else if (beautyType.typeId == "QS") {
                    beautyType.selectChildModeId = BeautyDataUtil.bodySelectModeId
                }
            }

            beautyDataUtil!!.setCurrentFaceType(beautyDataMap)
        }
        // Beauty data is loaded with the stored face feature id before the selector is initialized
        // with it.
        val modelId: String = PhotoChildPreferences.beautyFaceFeatureTypeId.get()
        loadBeautyData(beautyDataMap, modelId)
        if (beautySelector != null) {
            beautySelector.init(beautyDataMap!!, beautyTypeList!!, BeautyDataUtil.currentBeautyTypeId)
        }
        beautySelector?.setAiBeautyEnable(mode.isAiBeautyEnabled.get())
        beautySelector?.setEyeRepairEnable(mode.eyeSwitchProvider.get())
        beautySelector?.setHdEnable(mode.isHdQualityEnabled.get())
    }

    fun getBodyBeautyValueState(): Boolean {
        // True when any body mode has a value above zero; a missing map or body list gives false.
        // For example body values 0, 0 and 5 give true.
        val modeList = beautyDataMap?.get(PhotoBeautyType.BODY.typeId)
        modeList?.let {
            for (mode in it) {
                if (mode.currentValue > 0) {
                    return true
                }
            }
        }
        return false
    }

    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        // The base class runs first, then the mode applies the ratio.
        super.onAspectRatioSelected(aspectRatio)
        mode.setAspectRatio(aspectRatio)
    }

    override fun switchCamera() {
        super.switchCamera()
        mode.switchCamera()
    }

    /**
     * 美颜中的眼神光设置
     *
     * @param viewType 被点击的眼神光按钮 id
     */
    private fun onBeautyEyeTypeClick(@IdRes viewType: Int) {
        // The tag of the resulting type is written into the guest parameters and saved; if no
        // guest parameters exist, only the save runs.
        setCurrentEyeState(viewType)
        val retParams = BeautyProfileManager.getGuestCurrentParamsFromLocal()
        retParams?.setValueById(
            "CATCH_LIGHT_TYPE",
            currentBeautyEyeType.tag.toInt()
        )
        BeautyProfileManager.saveGuestCurrentParams()
    }

    /**
     * 设置眼神光的状态
     *
     * @param viewType 被点击的眼神光按钮 id
     * @param catchLightEnum 眼神光类型
     */
    private fun setCurrentEyeState(@IdRes viewType: Int = 0, catchLightEnum: CatchLightEnum? = null) {
        // All four buttons are cleared and the first matching branch selects one and notifies the
        // mode; the view id is tested before the enum, so (eye1 id, CHILD3) selects eye1, and (0,
        // null) selects nothing and leaves the type unchanged.
        AnalyticsHelper.setEyesAnalytics(viewType, catchLightEnum)
        foodBeautyEye1?.isSelected = false
        foodBeautyEye2?.isSelected = false
        foodBeautyEye3?.isSelected = false
        foodBeautyEyeNone?.isSelected = false
        if (viewType == R.id.food_beauty_eye1 || catchLightEnum == CatchLightEnum.CATCH_LIGHT_CHILD1) {
            foodBeautyEye1?.isSelected = true
            currentBeautyEyeType = CatchLightEnum.CATCH_LIGHT_CHILD1
            mode.onBeautyEyeChange(currentBeautyEyeType, beautyEyeMode)
        } else if (viewType == R.id.food_beauty_eye2 || catchLightEnum == CatchLightEnum.CATCH_LIGHT_CHILD2) {
            foodBeautyEye2?.isSelected = true
            currentBeautyEyeType = CatchLightEnum.CATCH_LIGHT_CHILD2
            mode.onBeautyEyeChange(currentBeautyEyeType, beautyEyeMode)
        } else if (viewType == R.id.food_beauty_eye3 || catchLightEnum == CatchLightEnum.CATCH_LIGHT_CHILD3) {
            foodBeautyEye3?.isSelected = true
            currentBeautyEyeType = CatchLightEnum.CATCH_LIGHT_CHILD3
            mode.onBeautyEyeChange(currentBeautyEyeType, beautyEyeMode)
        } else if (viewType == R.id.food_beauty_eye_none || catchLightEnum == CatchLightEnum.CATCH_LIGHT_CHILD_NONE) {
            foodBeautyEyeNone?.isSelected = true
            currentBeautyEyeType = CatchLightEnum.CATCH_LIGHT_CHILD_NONE
            mode.onBeautyEyeChange(currentBeautyEyeType, beautyEyeMode)
        }
    }

    override fun onCircleClick(type: PhotoGuideHintView.Type) {
        // Tapping the AI circle toggles AI beauty and re-checks the guide preferences for the next
        // pending guide; the HD circle toggles HD and closes the guide.
        if (type == PhotoGuideHintView.Type.TYPE_AI) {
            aiBeautyButton?.performClick()
            tryShowGuide()
        } else if (type == PhotoGuideHintView.Type.TYPE_HD) {
            hdQualityButton?.performClick()
            cameraActivity?.photoGuideHintView?.dismiss()
        }
    }

    override fun onConfirmClick(type: PhotoGuideHintView.Type) {
        // Confirming behaves like the circle without toggling the feature.
        if (type == PhotoGuideHintView.Type.TYPE_AI) {
            tryShowGuide()
        } else if (type == PhotoGuideHintView.Type.TYPE_HD) {
            cameraActivity?.photoGuideHintView?.dismiss()
        }
    }

    override fun recoverDefaultUiState(v: View?): Boolean {
        // Hides the catch-light row, ratio selector and disable tips before the base reset, whose
        // result is returned.
        beautyEyeContainer?.visibility = View.GONE
        ratioSelector?.hide()
        inflateBeautyBodyDisableTips()?.visibility = View.GONE
        return super.recoverDefaultUiState(v)
    }

    private inner class OnFlashModeChangeListener :
        ObservableProvider.OnValueChangeListener<FlashMode> {
        override fun onValueChanged(value: FlashMode) {
        }
    }

    private inner class CameraFacingChangeListener :
        ObservableProvider.OnValueChangeListener<CameraFacing> {
        override fun onValueChanged(value: CameraFacing) {
            // Keeps the filter selector's facing in step with the camera.
            currentFilterSelector?.updateInfoAsFacingAndSex(isFront = value == CameraFacing.FRONT)
            Logger.d(TAG, "CameraFacingChangeListener facing is front: " + (value === CameraFacing.FRONT))
        }
    }

    private inner class ClassicMakeUpEventCallback : MakeupFilterSelector.MakeUpEventCallback {
        /**
         * Stored so the next selector init restores this makeup type.
         */
        override fun onMakeUpTypeChanged(itemPosition: Int) {
            MakeupSharedDataCenter.makeupType = itemPosition
        }

        override fun onMakeUpFilterSelector(filterMode: CameraFilterSelector.FilterMode?) {
        }

        override fun onMakeUpSeekBarChanged(
            firstItemPosition: Int,
            filterMode: CameraFilterSelector.FilterMode?,
            fromUser: Boolean,
        ) {
            // Item 1 applies the filter progress at level 1 and item 2 the makeup progress at
            // level 2; other positions or a null mode do nothing.
            if (firstItemPosition == 1 && filterMode != null) {
                mode.setMakeupFilterLevel(filterMode.getCurrentFilterProgress(), 1)
            } else if (firstItemPosition == 2 && filterMode != null) {
                // During a user drag with the body hint visible, the makeup-disabled tip is shown
                // without a fade; onMakeUpStopTrackingTouch fades it 1000 ms later.
                if (topStateHint?.text == beautyBodyEnableHintText &&
                    topStateHint?.isVisible == true && fromUser
                ) {
                    inflateBeautyBodyDisableTips()?.text = resources.getString(R.string.photo_makeup_disable_tips)
                    inflateBeautyBodyDisableTips()?.animate()?.cancel()
                    inflateBeautyBodyDisableTips()?.alpha = 1f
                    inflateBeautyBodyDisableTips()?.visibility = View.VISIBLE
                }
                mode.setMakeupFilterLevel(filterMode.getCurrentMakeupProgress(), 2)
            }
        }

        override fun onMakeUpSelector(filterMode: CameraFilterSelector.FilterMode?) {
            // Selecting makeup while the body hint shows flashes the makeup-disabled tip.
            if (topStateHint?.text == beautyBodyEnableHintText &&
                topStateHint?.isVisible == true
            ) {
                showDisableTips(resources.getString(R.string.photo_makeup_disable_tips))
            }
        }

        override fun doCheckSeekBarChangedCondition(
            filterMode: CameraFilterSelector.FilterMode?,
            event: MotionEvent,
        ): Boolean {
            // Dragging is refused for makeup type 2 with a filter chosen while the body hint is
            // visible; otherwise the interface's default check decides.
            if (currentFilterSelector?.currentMakeupType == 2
                && currentFilterMode != null
            ) {
                if (topStateHint?.text == beautyBodyEnableHintText &&
                    topStateHint?.isVisible == true
                ) {
                    return false
                }
            }
            return super<MakeupFilterSelector.MakeUpEventCallback>.doCheckSeekBarChangedCondition(filterMode, event)
        }

        override fun onMakeUpStartTrackingTouch(
            seekBar: SeekBar?,
            filterMode: CameraFilterSelector.FilterMode?,
        ) {
        }

        override fun onMakeUpStopTrackingTouch(
            seekBar: SeekBar?,
            filterMode: CameraFilterSelector.FilterMode?,
        ) {
            inflateBeautyBodyDisableTips()?.animateAlphaOut(startDelay = 1000L)
        }
    }

    override fun onContinuousImageCaptureStart() {
        // Burst capture hides the top and bottom hints.
        topStateHint?.visibility = View.GONE
        bottomHint?.visibility = View.GONE
    }

    override fun onConvergedImageCaptureStart() {
    }

    override fun onWideConfirmButtonClick() {
        // Stores back facing in the general preferences before selecting photo mode index 1.
        CameraPreferences.cameraFacing.set(CameraFacing.BACK)
        photoView?.photoModeSelector?.selectMode(1)
    }

    override fun onPartyConfirmButtonClick() {
        // Same mode switch as the wide hint, without changing facing.
        photoView?.photoModeSelector?.selectMode(1)
    }

    private fun inflatePartyConfirmHint(): PartyConfirmHintView? {
        // Inflates the stub on first use and registers this view for the confirm click; once
        // inflated, the stub is gone from the hierarchy and the cached field is returned.
        if (partyConfirmHint == null) {
            val vsPartyConfirmHint = rootView.findViewById<ViewStub>(R.id.stub_party_confirm_hint)
            if (vsPartyConfirmHint != null) {
                vsPartyConfirmHint.inflate()
                partyConfirmHint = rootView.findViewById(R.id.party_confirm_hint)
                partyConfirmHint?.setOnConfirmButtonClickListener(this)
            }
        }
        return partyConfirmHint
    }

    private fun inflateWideConfirmHint(): WideConfirmHintView? {
        // Same one-time stub pattern as the party hint, with the wide-lens confirm listener.
        if (wideConfirmHint == null) {
            val vsWideConfirmHint = rootView.findViewById<ViewStub>(R.id.stub_wide_confirm_hint)
            if (vsWideConfirmHint != null) {
                vsWideConfirmHint.inflate()
                wideConfirmHint = rootView.findViewById(R.id.wide_confirm_hint)
                wideConfirmHint?.setOnConfirmButtonClickListener(this)
            }
        }
        return wideConfirmHint
    }

    private fun inflateFrontRationSelect(): AspectRatioSelector? {
        // The selector starts GONE and sends its selections to this view; onClick shows it.
        if (ratioSelector == null) {
            val vsAspectRatioSelectorFront = rootView.findViewById<ViewStub>(R.id.stub_aspect_ratio_selector_front)
            if (vsAspectRatioSelectorFront != null) {
                vsAspectRatioSelectorFront.inflate()
                ratioSelector = rootView.findViewById(R.id.preview_aspect_ratio_selector_front)
                ratioSelector?.aspectRatioSelectClick = this
                ratioSelector?.visibility = View.GONE
                val previewAspectRatioContainer = ratioSelector?.findViewById<RotatableConstraintLayout>(R.id.preview_aspect_ratio_container)
            }
        }
        return ratioSelector
    }

    fun getHdQualityButton(): RotatableImageView? {
        return hdQualityButton
    }

    fun setHdQualityButton(hdQualityButton: RotatableImageView?) {
        this.hdQualityButton = hdQualityButton
    }

    fun setHdQualityEnable(hdQualityEnable: Boolean) {
        // Button, mode and beauty selector are updated first, then the top hint.
        hdQualityButton?.isSelected = hdQualityEnable
        mode.isHdQualityEnabled.set(hdQualityEnable)
        beautySelector?.setHdEnable(hdQualityEnable)
        if (hdQualityEnable) {
            // Enabling shows the facing's HD text unless an HD text is already visible; for
            // example with the AI hint showing on the front camera, the front HD text replaces it
            // and fades after 2000 ms.
            if (topStateHint?.isVisible != true || (topStateHint?.text != frontHdEnableText && topStateHint?.text != backHdEnableText)) {
                inflateTopStateHint()?.animateAlphaIn()
                inflateTopStateHint()?.text = if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
                    frontHdEnableText
                } else {
                    backHdEnableText
                }
                inflateTopStateHint()?.alpha = 1f
                topStateHint?.animateAlphaOut(startDelay = 2000L)
            }
        }
        if (!hdQualityEnable) {
            // Disabling hides the top hint only if it is one of the HD texts.
            if (topStateHint?.text != frontHdEnableText && topStateHint?.text != backHdEnableText) {
                return
            }
            topStateHint?.visibility = View.GONE
        }
    }

    fun getWideConfirmHint(): WideConfirmHintView? {
        return wideConfirmHint
    }

    fun getAiBeautyButton(): RotatableImageView? {
        return aiBeautyButton
    }

    fun setAiBeautyButton(aiBeautyButton: RotatableImageView?) {
        this.aiBeautyButton = aiBeautyButton
    }

    fun setAiBeautyEnable(aiBeautyEnable: Boolean) {
        aiBeautyButton?.isSelected = aiBeautyEnable
        beautySelector?.setAiBeautyEnable(aiBeautyEnable)
        // Enabling also forces the HDR provider off after the hint; disabling hides the AI hint
        // only if it is the one showing.
        mode.isAiBeautyEnabled.set(aiBeautyEnable)
        if (aiBeautyEnable) {
            if (topStateHint?.isVisible != true || topStateHint?.text != aiBeautyEnableText) {
                inflateTopStateHint()?.animateAlphaIn()
                inflateTopStateHint()?.text = aiBeautyEnableText
                inflateTopStateHint()?.alpha = 1f
                topStateHint?.animateAlphaOut(startDelay = 2000L)
            }
            mode.hdrSwitchProvider.set(false)
        } else {
            if (topStateHint?.text == aiBeautyEnableText) {
                topStateHint?.visibility = View.GONE
            }
        }
    }

    override fun onConvergedImageCaptureScreenFlashShow(isFrontMode: Boolean) {
        cameraActivity.captureImageSplashScreen.show(isFrontMode)
    }

    override fun onConvergedImageCaptureScreenFlashBrighten() {
        val captureImageSplashScreen = cameraActivity.captureImageSplashScreen
        val activity = cameraActivity
        // Brightening uses the face view's face ratio, or 0 when there is no face view.
        captureImageSplashScreen.brighten(activity, cameraActivity.faceView?.realFaceRatio ?: 0f)
    }

    override fun onConvergedImageCaptureScreenFlashHide() {
        cameraActivity.captureImageSplashScreen.hide(cameraActivity)
    }

    override fun onContinuousImageCapturePrepared() {
        Logger.d(TAG, "onBurstImageCapturePrepared")
        // Prepares burst UI: party hint and panels closed, face boxes hidden, counter reset to
        // "00", flash shown off and delay zero; only the display changes, and
        // recoverStateContinuousImageCaptureCompleted restores it from the mode.
        inflatePartyConfirmHint()?.hide()
        recoverDefaultUiState()
        cameraActivity.faceView?.visibility = View.GONE
        inflateBurstCaptureNumHint()?.visibility = View.VISIBLE
        inflateBurstCaptureNumHint()?.setText("00")
        updateFlashUi(FlashMode.OFF)
        onDelayCaptureUpdate(DelayCapture.DELAY_0)
    }

    override fun onContinuousImageCaptureProgressChanged(progress: Int) {
        // Two-digit zero padding: 7 becomes "07", while 123 stays "123".
        inflateBurstCaptureNumHint()?.let { it.setText(String.format("%02d", progress)) }
    }

    override fun onContinuousImageCaptureCompleted(total: Int) {
        // The completion hint appears only when the current storage volume's path differs from the
        // default directory.
        if (MediaManager.currentVolume.fullPath != MediaManager.DEFAULT_DIR) {
            showContinuousHint()
        }
        recoverStateContinuousImageCaptureCompleted()
    }

    private fun recoverStateContinuousImageCaptureCompleted() {
        // Clears stale face boxes, restores flash and delay displays from the mode, then tells the
        // mode to stop the burst.
        burstCaptureNumHint?.visibility = View.GONE
        cameraActivity.faceView?.clear()
        cameraActivity.faceView?.visibility = View.VISIBLE
        updateFlashUi(mode.flashModeProvider.get() as FlashMode)
        onDelayCaptureUpdate(mode.delayCaptureTime.get() as DelayCapture)
        mode.stopContinuousCapture()
    }

    override fun onCameraOpened(cameraId: String) {
        super.onCameraOpened(cameraId)
        // On the back camera, a non-OFF stored flash clears the back HDR preference before the UI
        // is refreshed.
        if ((mode.cameraFacing.get() === CameraFacing.BACK) && ClassicPreferences.flashModeOfBack.get() != FlashMode.OFF) {
            ClassicPreferences.captureHdrSwitchBack.set(false)
        }
        updateFlashUiIfNeeded()
        updateHdrUiIfNeeded(mode.flashModeProvider.get() as FlashMode)
        // Resets the settings-change flag and allows the party hint again for this camera session.
        isSettingCaptureModeChanged = false
        isFirstPartyDetected = true
        cameraSettingContainer?.setHdrSwitch(mode.hdrSwitchProvider.get())
        cameraSettingContainer?.setEyeSwitch(mode.eyeSwitchProvider.get())
        hdQualityButton?.isSelected = mode.isHdQualityEnabled.get() == true
        // Re-enables the AI button disabled after its last tap, then reapplies AI, HD and eye
        // states to buttons, hints and the beauty selector.
        aiBeautyButton?.isEnabled = true

        setAiBeautyEnable(mode.isAiBeautyEnabled.get() == true)
        if (mode.cameraFacing.get() as CameraFacing == CameraFacing.FRONT) {
            hdQualityButton?.setImageDrawable(
                context.resources.getDrawable(R.drawable.selector_32m_icon, null)
            )
        } else {
            hdQualityButton?.setImageDrawable(
                context.resources.getDrawable(R.drawable.selector_48m_icon, null)
            )
        }
        setHdQualityEnable(mode.isHdQualityEnabled.get() == true)
        showEyeRepairOpenHintIfNeed()
        beautySelector?.setAiBeautyEnable(mode.isAiBeautyEnabled.get())
        beautySelector?.setEyeRepairEnable(mode.eyeSwitchProvider.get())
        beautySelector?.setHdEnable(mode.isHdQualityEnabled.get())
    }

    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        // Grid lines fade in or out to match the preference.
        if (PhotoChildPreferences.isGridLineEnabled.get()) {
            inflateCameraGridLines()?.animateAlphaIn()
        } else {
            inflateCameraGridLines()?.animateAlphaOut()
        }
        // The face view's preview area is set from the current ratio and facing so face boxes
        // align with the preview.
        val aspectRatioInfo: AspectRatioInfo = mode.getAspectRatioInfo(mode.aspectRatio.get() as AspectRatio, mode.cameraFacing.get() as CameraFacing)
        cameraActivity.faceView?.previewArea?.set(aspectRatioInfo.previewArea)
    }

    override fun openMoreSetting() {
        // Grid lines are hidden before the settings screen opens with the stored facing.
        inflateCameraGridLines()?.visibility = View.GONE
        SettingActivity.start(cameraActivity, ClassicPreferences.cameraFacing.get() as CameraFacing, "ClassicMode")
    }

    override fun onSettingClose() {
        super.onSettingClose()
        // A capture-mode change made in settings shows the HDR hint with a 2000 ms delay, and the
        // flag is cleared so it shows once.
        if (isSettingCaptureModeChanged) {
            showTopStateHintIfNeeded(false, 2000)
            isSettingCaptureModeChanged = false
        }
    }

    companion object {
        private const val TAG = "ClassicView"
    }
}
