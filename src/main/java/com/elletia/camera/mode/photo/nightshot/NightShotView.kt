/*
 * Drives the on-screen controls of the night-shot photo mode. It inflates the night layout inside
 * the parent photo view, wires the shutter, aspect ratio and settings buttons, and mirrors capture
 * progress with a circular progress bar, a countdown and a loading animation. A capture passes
 * through startShot, which checks storage and asks the mode to begin, then startNightShot with an
 * expected time, and ends with either onShutterStop when the progress completes or stopNightShot
 * when the user taps or presses back; onLoadingStop then restores the shutter. The flags start,
 * prepare and isFloatExist are shared by the tap handlers, back handling and resetUIState, and
 * decide whether a tap stops a shot, is ignored or only closes a floating panel. The settings
 * panel is inflated asynchronously after the first preview frame, and the ratio selector and
 * screen hint are inflated lazily from view stubs, so those fields stay null until then.
 */
package com.elletia.camera.mode.photo.nightshot

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.AnimatedRotateDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.SettingActivity
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.CameraView
import com.elletia.camera.mode.photo.PhotoView
import com.elletia.camera.preference.photo.NightPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.util.DeviceUtil
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.ThumbnailManager
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.camera.util.soundCheckPlay
import com.elletia.camera.widget.AspectRatioSelector
import com.elletia.camera.widget.CameraGridLinesView
import com.elletia.camera.widget.CircleProgress
import com.elletia.camera.widget.CountDownText
import com.elletia.camera.widget.LoadingView
import com.elletia.camera.widget.SettingLayoutContainer
import com.elletia.camera.widget.ThumbnailView
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.util.Logger
import com.elletia.library.widget.rotatable.RotatableConstraintLayout
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableRelativeLayout

class NightShotView constructor(
    mode: NightShotMode,
    lifecycle: Lifecycle
) : CameraView<NightShotMode, NightShotView, NightShotCamera>(mode, lifecycle),
    View.OnClickListener, CircleProgress.OnShutterStopListener, ThumbnailManager.ThumbnailListener,
    AspectRatioSelector.OnAspectRatioSelectListener, View.OnTouchListener,
    LoadingView.OnLoadingStopListener {

    /**
     * Pairs a view to be laid over the preview area with whether, for the tall ratios, its bottom
     * margin should reserve the bottom control container height.
     */
    private data class MiddleViewLayoutBean(val view: View?, val isTakeInBottomHeight: Boolean)

    /**
     * Parent view, cast in onViewCreated; its own shutter button is hidden while this view lives
     * and shown again in onDestroy.
     */
    lateinit var photoView: PhotoView
    private lateinit var rootView: View
    private lateinit var previewAspectRatioButton: RotatableImageView
    /**
     * Last area passed to onPreviewAreaChanged, used by onTap to decide whether a tap focuses. It
     * starts as an empty Rect, whose contains always returns false, so no tap counts as inside
     * until the first change.
     */
    private var previewArea = Rect()

    /**
     * Times the exposure; its stop callback onShutterStop ends the progress phase of a capture.
     */
    private lateinit var nighShotProgress: CircleProgress
    /**
     * Indeterminate spinner shown over the shutter only while setShutterWaiting(true) is in
     * effect.
     */
    private lateinit var beautyShotProgress: ProgressBar
    private var staticText: TextView? = null
    private var topStateHint: TextView? = null

    private lateinit var shutterButton: ImageButton
    private lateinit var shutterButtonContainer: RelativeLayout
    private var previewAspectRatioSelector: AspectRatioSelector? = null
    private var cameraSettingContainer: SettingLayoutContainer? = null
    private var screenTopHint: TextView? = null

    private var cameraSettingButton: RotatableImageView? = null
    private var cameraGridLines: CameraGridLinesView? = null
    private var countDownText: CountDownText? = null
    private var guideLine: Guideline? = null
    private var bottomRoot: RotatableConstraintLayout? = null
    private var topRoot: RotatableRelativeLayout? = null

    /**
     * True from startNightShot until the shot is stopped, finishes or the UI is reset; a shutter
     * tap while true stops the shot instead of starting one.
     */
    private var start = false
    /**
     * Set by prepareNightCapture and cleared by startNightShot or resetUIState; while true,
     * shutter taps are ignored.
     */
    private var prepare = false
    private var isFloatExist = false//悬浮设置面板选择比例分辨率面板存在
    /**
     * True only between onViewCreated and the first onAspectRatioSelected, forcing that call to
     * apply the layout even though the ratio equals the stored one.
     */
    private var isOnCreate = false
    private lateinit var loadingView: LoadingView
    private var thumbnailView: ThumbnailView? = null
    /**
     * Built on the first shutter touch and turns raw touches into the tap and finger up/down
     * callbacks of GestureDetectorListener.
     */
    private val gestureDetector by lazy { GestureDetector(context, GestureDetectorListener()) }
    /**
     * Text that onFaceDetection puts into the top hint when a face is seen.
     */
    private val aiBeautyEnableText by lazy {
        context.resources.getString(R.string.photo_capture_ai_beauty)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?): View {
        // attachToRoot is false, so the returned view is not added to parent here.
        return inflater.inflate(R.layout.fragment_photo_night, parent, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the hiding done in onViewCreated so the photo view's own shutter is usable again.
        photoView.shutterButton?.visibility = View.VISIBLE
    }

    /**
     * Order matters here: photoView, previewAspectRatioButton, topStateHint and bottomRoot must be
     * found before onAspectRatioSelected runs, since it and its helpers use them, and isOnCreate
     * must be true first so that call applies the stored ratio.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        isOnCreate = true
        photoView = parentView as PhotoView
        photoView.shutterButton?.visibility = View.INVISIBLE
        rootView = view
        previewAspectRatioButton =
            view.findViewById(R.id.preview_aspect_ratio_button)
        previewAspectRatioButton.setOnClickListener(this)

        cameraSettingButton = view.findViewById(R.id.camera_setting)
        cameraSettingButton?.setOnClickListener(this)

        shutterButton = view.findViewById(R.id.shutter_button)
        shutterButton.setOnTouchListener(this)

        shutterButtonContainer =
            view.findViewById(R.id.rl_photo_night_shutterButtonContainer)
        (shutterButtonContainer.layoutParams as RelativeLayout.LayoutParams).topMargin -=
            DeviceUtil.getNavigationBarHeight(CameraApplication.context)
        loadingView = view.findViewById(R.id.loading_view)
        loadingView.setLoadingStopListener(this)

        nighShotProgress =
            view.findViewById(R.id.night_shot_progress)
        beautyShotProgress = view.findViewById(R.id.beauty_shot_progress)
        beautyShotProgress.isIndeterminate = true
        val beautyShotAni = context.getDrawable(
            R.drawable.bg_common_shutter_loading
        ) as AnimatedRotateDrawable
        beautyShotAni.setFramesCount(34)
        beautyShotAni.setFramesDuration(41)
        // Replaces the default indeterminate drawable with the shutter loading animation; the cast
        // throws if the resource is not an AnimatedRotateDrawable.
        beautyShotProgress.indeterminateDrawable = beautyShotAni
        staticText =
            view.findViewById(R.id.night_shot_static_tips)
        topStateHint = view.findViewById(R.id.night_shot_top_hint)
        thumbnailView = view.findViewById(R.id.camera_thumbnail)
        thumbnailView?.setOnClickListener(this)
        val thumbnailManager = mode.thumbnailManager
        thumbnailView?.setThumbnailManager(thumbnailManager)
        // Registered so onThumbnailChanged refreshes the thumbnail view whenever the manager
        // reports a new bitmap.
        thumbnailManager.addThumbnailListener(this)

        guideLine = view.findViewById(R.id.guideline_122height)
        (guideLine!!.layoutParams as ConstraintLayout.LayoutParams).guideBegin -= DeviceUtil.getNavigationBarHeight(
            CameraApplication.context
        ) * 2

        bottomRoot = view.findViewById(R.id.bottom_root)
        topRoot = view.findViewById(R.id.camera_top_root)

        countDownText = view.findViewById(R.id.night_shot_count_down)

        // Applies the stored ratio once all views it touches are found.
        onAspectRatioSelected(mode.aspectRatio.get() as AspectRatio)

        cameraGridLines = view.findViewById(R.id.camera_grid_lines_view)
        cameraGridLines?.visibility = View.GONE
        nighShotProgress.setListener(this)

        // Preview area for the stored ratio and facing, copied into the face view so face boxes
        // line up with the visible preview.
        val previewArea = AspectRatioInfo.NightShot.getAspectRatioInfo(
            mode.aspectRatio.get() as AspectRatio,
            mode.cameraFacing.get() as CameraFacing
        ).previewArea

        cameraActivity.faceView?.previewArea?.set(previewArea)

        // If the device is already rotated when the view is created, the root is told the
        // orientation right away so its children start rotated; the cast throws if the root is not
        // a RotatableRelativeLayout.
        if (cameraActivity.currentOrientation != 0) {
            (rootView as RotatableRelativeLayout).onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
        }
        AnalyticsHelper.setEyesAnalytics(0, CatchLightEnum.CATCH_LIGHT_CHILD_NONE)
    }

    override fun onThumbnailChanged(thumbnail: Bitmap) {
        thumbnailView?.refreshThumbnail(thumbnail)
    }

    /**
     * 重置界面状态：隐藏悬浮面板并恢复快门按钮
     */
    private fun resetUIState() {
        if (previewAspectRatioSelector?.visibility == View.VISIBLE) {
            topStateHint?.visibility = View.VISIBLE
            previewAspectRatioSelector?.hide()
        }
        if (cameraSettingContainer?.visibility == View.VISIBLE) {
            topStateHint?.visibility = View.VISIBLE
            cameraSettingContainer?.hide()
        }
        if (loadingView.visibility == View.VISIBLE) {
            loadingView.visibility = View.GONE
        }
        bottomRoot?.visibility = View.VISIBLE
        topRoot?.visibility = View.VISIBLE
        start = false
        prepare = false
        isFloatExist = false
        shutterButton.visibility = View.VISIBLE
        shutterButton.isEnabled = true
        shutterButton.isSelected = false
        setShutterWaiting(false)
    }

    /**
     * Priority order: an open panel is closed and consumes the press; a visible loading view
     * consumes it; a running shot is stopped with optimal processing; only otherwise does the
     * press fall through to super. If isFloatExist is set but neither panel is visible, the flag
     * is cleared and checks continue.
     */
    override fun onBackPressed(): Boolean {
        if (isFloatExist) {
            isFloatExist = false
            if (previewAspectRatioSelector?.visibility == View.VISIBLE) {
                previewAspectRatioSelector?.hide()
                return true
            }
            // inflateCameraSettingSelector also reapplies initSettingUi, and returns null until
            // async inflation has finished, so the check is then false.
            if (inflateCameraSettingSelector()?.visibility == View.VISIBLE) {
                cameraSettingContainer?.hide()
                return true
            }
        }
        if (loadingView.visibility == View.VISIBLE) {
            return true
        }
        if (start) {
            stopNightShot(true)
            return true
        }
        closeNightMode()
        return super.onBackPressed()
    }

    /**
     * The two buttons toggle their panels, and opening one closes the other. The hint is hidden
     * while a panel is open and isFloatExist records that one is.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.preview_aspect_ratio_button -> {
                if (inflateCameraSettingSelector()?.visibility == View.VISIBLE) {
                    cameraSettingContainer?.hide()
                }
                if (previewAspectRatioSelector?.visibility == View.VISIBLE) {
                    previewAspectRatioSelector?.hide()
                    topStateHint?.visibility = View.VISIBLE
                    isFloatExist = false
                } else {
                    // The selector is inflated from its stub on first use and given the current
                    // ratio before it is shown.
                    inflatePreviewAspectRationSelect()?.apply {
                        setCurrentAspectRatio(mode.aspectRatio.get() as AspectRatio)
                        show()
                    }
                    topStateHint?.visibility = View.GONE
                    isFloatExist = true
                }
            }
            R.id.camera_setting -> {
                if (previewAspectRatioSelector?.visibility == View.VISIBLE) {
                    previewAspectRatioSelector?.hide()
                }
                if (inflateCameraSettingSelector()?.visibility == View.VISIBLE) {
                    cameraSettingContainer?.hide()
                    topStateHint?.visibility = View.VISIBLE
                    isFloatExist = false
                } else {
                    cameraSettingContainer?.show()
                    topStateHint?.visibility = View.GONE
                    isFloatExist = true
                }
            }
        }
    }

    /**
     * Applies a ratio only when it differs from the stored one or during creation; otherwise it
     * just closes the selector. For example with 4:3 stored, choosing 1:1 runs the full path,
     * while choosing 4:3 again only hides the selector. The size analytics are recorded on every
     * call, changed or not.
     */
    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        AnalyticsHelper.setSizeParamsAnalytics(aspectRatio)
        if (isOnCreate || mode.aspectRatio.get() as AspectRatio != aspectRatio) {
            val previewArea =
                mode.getAspectRatioInfo(aspectRatio, mode.cameraFacing.get() as CameraFacing).previewArea
            // Passes isOnCreate before it is cleared below, so the photo view knows whether this
            // is the initial layout.
            photoView.resetPhotoSubModeSelectorPosition(aspectRatio, isOnCreate)
            if (!isOnCreate) {
                previewAspectRatioSelector?.hide()
            } else {
                isOnCreate = false
            }
            updateUiAsRatio(aspectRatio)
            prepareGaussianBlurTranslation()
            // The ratio is stored after the UI is updated and before the face view and hint are
            // moved.
            mode.aspectRatio.set(aspectRatio)
            cameraActivity.faceView?.previewArea?.set(previewArea)
            updateHintPositionAsRatio(aspectRatio)
        } else {
            previewAspectRatioSelector?.hide()
        }
    }

    /**
     * Shade insets are the distances from each preview-area edge to the full preview bounds, so
     * the shade covers only what lies outside the area. For example with a preview height of 2340
     * and an area bottom of 1800, the bottom inset is 540, or 565 for 18:9.
     */
    private fun updateUiAsRatio(ratio: AspectRatio) {
        val aspectRatioInfo =
            mode.getAspectRatioInfo(ratio, mode.cameraFacing.get() as CameraFacing)
        photoView.updateUiAsRatio(aspectRatioInfo)
        // 按预览区域调整遮罩
        if (aspectRatioInfo.aspectRatio == AspectRatio.RATIO_18_9) {
            // 18:9 时底部多留 25 像素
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

        // Only 18:9 gives the bottom bar the translucent black background; ratios not listed keep
        // the current icon and background.
        when (ratio) {
            AspectRatio.RATIO_1_1 -> {
                previewAspectRatioButton.setImageResource(R.drawable.selector_common_ratio_1_1)
                bottomRoot?.setBackgroundResource(R.color.transparent)
            }
            AspectRatio.RATIO_4_3 -> {
                previewAspectRatioButton.setImageResource(R.drawable.selector_common_ratio_4_3)
                bottomRoot?.setBackgroundResource(R.color.transparent)
            }
            AspectRatio.RATIO_18_9 -> {
                previewAspectRatioButton.setImageResource(R.drawable.selector_common_ratio_18_9)
                bottomRoot?.setBackgroundResource(R.color.black_40)
            }
            else -> {
            }
        }
    }

    /**
     * Picks a dimension per ratio and applies it as the hint's top margin; ratios are matched by
     * value, and any other ratio gives 0.
     */
    private fun updateHintPositionAsRatio(ratio: AspectRatio) {
        val bottomMargin =
            when (ratio.value) {
                AspectRatio.RATIO_18_9.value ->
                    context.resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_18_9)
                AspectRatio.RATIO_4_3.value ->
                    context.resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_4_3)
                AspectRatio.RATIO_1_1.value ->
                    context.resources.getDimensionPixelOffset(R.dimen.photo_capture_mode_hint_margin_top_1_1)
                else -> 0
            }

        topStateHint?.let {
            // Copies the current params into fresh RelativeLayout params, centered horizontally,
            // keeping the side and bottom margins.
            val layoutParams = RelativeLayout.LayoutParams(it.layoutParams)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            layoutParams.setMargins(
                layoutParams.leftMargin,
                bottomMargin,
                layoutParams.rightMargin,
                layoutParams.bottomMargin
            )
            it.layoutParams = layoutParams
        }
        // The hint is made visible on every call, including during creation.
        topStateHint?.visibility = View.VISIBLE

    }

    /**
     * Shows or hides the hint through alpha rather than visibility, so its layout and the
     * visibility toggles done elsewhere are unaffected. Alpha and text are written only when they
     * differ from the current values.
     */
    fun onFaceDetection(detected: Boolean) {
        if (detected) {
            if (topStateHint?.alpha != 1f) {
                topStateHint?.alpha = 1f
            }
            val text = topStateHint?.text
            if (text != null && text != aiBeautyEnableText) {
                topStateHint?.text = aiBeautyEnableText
            }
        } else {
            if (topStateHint?.alpha != 0f) {
                topStateHint?.alpha = 0f
            }
        }
    }

    /**
     * Stores the area for onTap, then lays the grid lines exactly over it.
     */
    override fun onPreviewAreaChanged(previewArea: Rect) {
        super.onPreviewAreaChanged(previewArea)
        this.previewArea = previewArea
        setViewInMiddleAsPreviewArea(
            arrayOf(
                MiddleViewLayoutBean(cameraGridLines, false)
            ), previewArea
        )
    }

    private fun closeNightMode() {
        // Only logs when a capture is running; nothing is stopped here.
        if (mode.isNightShotCapture()) {
            Logger.d("NightShotView", "is night shot capturing")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing these makes the inflate helpers treat the panels and hint as absent.
        previewAspectRatioSelector = null
        cameraSettingContainer = null
        screenTopHint = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listener registered in onViewCreated.
        cameraActivity.thumbnailManager.removeThumbnailListener(this)
    }

    /**
     * Every path returns true except a tap outside the preview while idle, which goes to super.
     * During a capture, or while the shutter is selected, taps are swallowed. A tap inside the
     * preview first closes any open panel and otherwise focuses at the release point.
     */
    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        Logger.d("NightShotView", "MotionEvent onTap")
        if (!mode.isNightShotCapture()) {
            if (!shutterButton.isSelected) {
                // The release position decides, so a drag that ends outside the preview goes to
                // super.
                return if (previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
                    // 如果界面有悬浮的材料
                    if (previewAspectRatioSelector?.visibility == View.VISIBLE) {
                        topStateHint?.visibility = View.VISIBLE
                        previewAspectRatioSelector?.hide()
                        return true
                    }
                    if (cameraSettingContainer?.visibility == View.VISIBLE) {
                        topStateHint?.visibility = View.VISIBLE
                        cameraSettingContainer?.hide()
                        return true
                    }
                    isFloatExist = false
                    // 执行聚焦
                    mode.autoFocus(upEvent, previewArea)
                    true
                } else {
                    super.onTap(downEvent, upEvent)
                }
            }
        }
        return true
    }

    //拍摄照片时改变的 shutter UI
    fun onCaptureShutter() {
        // Plays the capture flash effect of the activity.
        cameraActivity.captureImageMoment.flashShow()
    }

    //让快门按钮等待拍摄时显示的UI
    fun setShutterWaiting(waiting: Boolean) {
        // While disabled, onTouch swallows shutter touches, so no tap can start or stop a shot
        // until waiting ends.
        shutterButton.isEnabled = !waiting
        if (waiting) {
            shutterButton.setBackgroundResource(R.drawable.ic_photo_night_waiting)
            beautyShotProgress.visibility = View.VISIBLE
        } else {
            shutterButton.setBackgroundResource(R.drawable.selector_photo_night_capture)
            beautyShotProgress.visibility = View.GONE
        }
    }

    /**
     * Marks the shot as running and clears prepare, so taps now stop it. The selected shutter
     * later makes stopNightShot play the end animation. handMode chooses between the handheld and
     * the stable tip text.
     */
    fun startNightShot(expectedTime: Int, handMode: Boolean) {
        Logger.d("NightShotView", "startNightShot---expectedTime:${expectedTime}handMode:$handMode")
        start = true
        prepare = false
        shutterButton.isSelected = true
        if (handMode) {
            staticText?.text = context.getText(R.string.photo_night_handle_tips)
        } else {
            staticText?.text = context.getText(R.string.photo_night_stable_tips)
        }
        changeStartUI(expectedTime)
        // advance_click is recorded as 0 here and as 1 when the user stops early with optimal
        // processing.
        Analytics.putInt("advance_click", 0)
    }

    /**
     * Hides all controls and both mode selectors for the exposure; the tip fades out after 2 s.
     */
    private fun changeStartUI(expectedTime: Int) {
        staticText?.visibility = View.VISIBLE
        staticText?.animateAlphaOut(startDelay = 2000L)
        bottomRoot?.visibility = View.GONE
        topRoot?.visibility = View.GONE
        photoView.photoModeSelector?.visibility= View.GONE
        cameraActivity.mainModeSelector.visibility = View.GONE

        nighShotProgress.setTotalTime(expectedTime.toLong())
        nighShotProgress.visibility = View.VISIBLE
        // expectedTime is in milliseconds and the countdown takes whole seconds, truncated, so
        // 4500 ms counts down from 4.
        countDownText?.startCountDown(expectedTime / 1000)
        nighShotProgress.start()
        topStateHint?.visibility = View.GONE
    }

    /**
     * Acts only when the loading view is gone, meaning no earlier result is still being processed.
     * Setting prepare makes shutter taps ignored until startNightShot arrives.
     */
    fun prepareNightCapture() {
        Logger.d("NightShotView", "prepareNightCapture:" + (loadingView.visibility == View.GONE))
        if (loadingView.visibility == View.GONE) {
            shutterButton.isSelected = true
            nighShotProgress.visibility = View.VISIBLE
            prepare = true
            nighShotProgress.reset()
        }
    }

    private fun startShot() {
        val availableSpace = MediaManager.getAvailableSpace()
        // Negative storage codes show a hint and abort before the mode is asked to capture.
        if (onStorageSpaceError(availableSpace)) {
            return
        }
        Logger.d("NightShotView", "startShot")
        mode.startNightShotCapture()
    }

    /**
     * optimal为true:停止夜景之后优选
     * optimal为false,停止夜景而且不优选
     */
    fun stopNightShot(optimal:Boolean = false) {
        Logger.d("NightShotView", "stopNightShot：$optimal")
        mode.stopNightShotCapture()
        recoverDefaultUiState()
        start = false
        if(optimal){
            shutterButton.isEnabled = false
            startLoadingAnimation()
            staticText?.text = context.getText(R.string.photo_night_optimal_tips)
            staticText?.visibility = View.VISIBLE
            staticText?.animateAlphaOut(startDelay = 1000L)
            Analytics.putInt("advance_click", 1)
        }else{
            bottomRoot?.visibility = View.VISIBLE
            topRoot?.visibility = View.VISIBLE
            photoView.photoModeSelector?.visibility = View.VISIBLE
            cameraActivity.mainModeSelector.visibility = View.VISIBLE
            shutterButton.isEnabled = true
            if(shutterButton.isSelected){
                startEndAnimation()
                Logger.d("NightShotView", "super night")
            }else{
                shutterButton.visibility=View.VISIBLE
                Logger.d("NightShotView", "ai beauty")
            }
            topStateHint?.visibility = View.VISIBLE
        }
    }

    private fun startEndAnimation() {
        // The shutter is shown before the loading view plays its end animation.
        shutterButton.visibility = View.VISIBLE
        loadingView.startEndAnimation()
    }

    private fun startLoadingAnimation(){
        // The shutter is hidden while the loading view animates in its place.
        shutterButton.visibility = View.INVISIBLE
        loadingView.startLoadingAnimation()
    }

    /**
     * Called when the progress reaches its total time. It clears start so a later tap starts a new
     * shot, plays the capture sound according to the mode's preference and starts the loading
     * animation; the controls stay hidden.
     */
    override fun onShutterStop() {
        start = false
        nighShotProgress.visibility = View.GONE
        mode.isTakePictureSoundEnabled.soundCheckPlay(
            CameraApplication.context,
            mode.cameraActivity.soundPlayer,
            4
        )
        startLoadingAnimation()
    }

    override fun onLoadingStop() {
        // Undoes startLoadingAnimation and clears the selection set when the shot began.
        shutterButton.visibility = View.VISIBLE
        shutterButton.isSelected = false
    }

    /**
     * Resets the UI, stops the progress and re-enables AE control, which onResume turns off while
     * this mode is shown.
     */
    override fun onPause() {
        super.onPause()
        cameraActivity.dismissDialog()
        resetUIState()
        recoverDefaultUiState()
        cameraActivity.focusView.setAEControlEnable(true)
        AnalyticsHelper.onMiStatTrackPageEnd("night_page")
    }

    override fun onResume() {
        super.onResume()
        // Starts from a clean state each time, in case the view was paused mid-capture.
        resetUIState()
        cameraActivity.focusView.setAEControlEnable(false)
        AnalyticsHelper.onMiStatTrackPageStart("night_page")
    }

    /**
     * Stops the progress, hides it and cancels the countdown; flags and controls are left to the
     * callers.
     */
    private fun recoverDefaultUiState() {
        nighShotProgress.stop()
        nighShotProgress.visibility = View.GONE
        countDownText?.cancelCountDown()
    }

    /**
     * Returning true while the shutter is disabled consumes the touch so the gesture detector
     * never sees it.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return if (!shutterButton.isEnabled) {
            true
        } else gestureDetector.onTouchEvent(event)
    }

    /**
     * Grid visibility follows the preference once preview frames arrive, and the settings panel is
     * inflated from here, so it does not exist before the first frame.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        if (NightPreferences.isGridLineEnabled.get()) {
            cameraGridLines?.animateAlphaIn()
        } else {
            cameraGridLines?.animateAlphaOut()
        }
        asyncLayoutInflaterView()

    }

    /**
     * Handles gestures on the shutter button only; the finger down and up callbacks dim it to half
     * alpha as press feedback.
     */
    private inner class GestureDetectorListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * While prepare is set the tap is ignored. Otherwise any open panel is closed, then a
         * running shot is stopped with optimal processing, or a new one is started.
         */
        override fun onTap(downEvent: MotionEvent?, upEvent: MotionEvent?): Boolean {
            if (prepare) {
                return true
            }
            if (inflateCameraSettingSelector()?.visibility == View.VISIBLE) {
                cameraSettingContainer?.hide()
            }
            if (previewAspectRatioSelector?.visibility == View.VISIBLE) {
                previewAspectRatioSelector?.hide()
            }
            isFloatExist = false
            if (start) {
                //停止夜景拍摄
                stopNightShot(true)
            } else {
                startShot()
            }
            return true
        }

        override fun onMajorFingerUp(event: MotionEvent?): Boolean {
            Logger.d("NightShotView", "onMajorFingerUp")
            shutterButton.alpha = 1f
            return true
        }

        override fun onMajorFingerDown(event: MotionEvent?): Boolean {
            shutterButton.alpha = 0.5f
            return true
        }

    }

    private fun prepareGaussianBlurTranslation() {
        // Only hides the grid lines before the ratio changes.
        cameraGridLines?.visibility = View.GONE
    }

    /**
     * Sizes each view to the rectangle and offsets it by the left, top and right gaps to the
     * preview bounds; for example a preview width of 1080 and rect.right of 1080 give a right
     * margin of 0. The bottom height is reserved only when the height-to-width ratio exactly
     * equals the 16:9 or 18:9 value and the bean asks for it; the grid lines pass false.
     */
    private fun setViewInMiddleAsPreviewArea(beans: Array<MiddleViewLayoutBean>, rect: Rect) {
        Logger.d(
            "NightShotView", "setViewInMiddleAsPreviewArea previewArea:" + rect + " previewArea.height:" + rect
                .height() + " previewArea.width:" + rect.width()
        )
        val ratioHeightWidth: Float = (rect.height() * 1.0 / rect.width()).toFloat()
        for (bean in beans) {
            val bottomMargin =
             if (ratioHeightWidth == AspectRatio.RATIO_16_9.value||ratioHeightWidth == AspectRatio.RATIO_18_9.value)
            {
                if (bean.isTakeInBottomHeight)
                    context.resources.getDimension(R.dimen.common_bottom_control_container_height)
                        .toInt() else 0
            } else {
                0
            }
            val view = bean.view
            if (view != null) {
                val layoutParams = RelativeLayout.LayoutParams(view.layoutParams)
                layoutParams.height = rect.height()
                layoutParams.width = rect.width()
                layoutParams.setMargins(
                    rect.left,
                    rect.top,
                    cameraActivity.previewWidth - rect.right,
                    bottomMargin
                )
                view.layoutParams = layoutParams
            }
        }
    }

    /**
     * Preferences are reset before the mode restores its algorithm parameters from them.
     */
    internal fun onRecoverDefaultSetting() {
        Logger.d("NightShotView", "onRecoverDefaultSetting")
        NightPreferences.resetSettingPreferences()
        mode.restoreAlgoParams()
    }

    /**
     * Night mode shows only the capture sound row, and its switch mirrors the stored preference;
     * nothing happens while the panel is not yet inflated.
     */
    internal fun initSettingUi() {
        cameraSettingContainer?.apply {
            setCaptureSoundLayoutVisibility(View.VISIBLE)

            setBeautyLayoutVisibility(View.GONE)
            setFlashModeLayoutVisibility(View.GONE)
            setFlashModeAutoVisibility(View.GONE)
            setHdrLayoutVisibility(View.GONE)
            setOpenEyeLayoutVisibility(View.GONE)
            setDelayModeLayoutVisibility(View.GONE)
            setEyeLayoutVisibility(View.GONE)
        }

        cameraSettingContainer?.setCaptureSoundSwitch(
            NightPreferences.isTakePictureSoundEnabled.get(), true
        )
    }

    /**
     * Created once and attached when the async inflation of the panel finishes.
     */
    private val cameraSettingListener = SettingLayoutContainerListener()

    inner class SettingLayoutContainerListener : SettingLayoutContainer.DefaultSettingListener() {


        // Asks for confirmation first. On confirm, preferences are reset before initSettingUi so
        // the sound switch shows the reset value, and the preview is restarted.
        override fun resetDefault() {
            cameraActivity.showDialog(
                R.string.camera_setting_title_reset,
                R.string.camera_setting_reset_capture_message, null, null,
                R.string.camera_setting_title_reset,
                DialogInterface.OnClickListener { _, _ ->
                    cameraGridLines?.visibility = View.GONE
                    cameraSettingContainer?.hide()
                    onRecoverDefaultSetting()
                    initSettingUi()
                    mode.onStartPreview()
                    AnalyticsHelper.onEventNightReset()
                },
                R.string.camera_setting_cancel,
                null,
                null,
                null, null, true
            )
        }

        override fun moreSetting() {
            // Delegates to openMoreSetting, which also hides the grid lines.
            openMoreSetting()
        }

        override fun onSettingHide() {
        }

        override fun onCaptureSoundStateChanged(on: Boolean) {
            // Only the preference is written; the panel switch already shows the new state.
            NightPreferences.isTakePictureSoundEnabled.set(on)
        }

    }

    /**
     * Opens the settings screen for the stored facing, passing the mode name string.
     */
    private fun openMoreSetting() {
        cameraGridLines?.visibility = View.GONE
        SettingActivity.start(
            cameraActivity,
            NightPreferences.cameraFacing.get() as CameraFacing,
            "NightShotMode"
        )
    }

    /**
     * The first call inflates the stub, starts the selector hidden and routes its choices to
     * onAspectRatioSelected. Once inflated, the stub leaves the hierarchy, so later lookups find
     * nothing and the stored field is returned.
     */
    private fun inflatePreviewAspectRationSelect(): AspectRatioSelector? {
        if (previewAspectRatioSelector == null) {
            val stubPreviewAspectRatioSelect =
                rootView.findViewById<ViewStub>(R.id.stub_aspect_ratio_selector)
            if (stubPreviewAspectRatioSelect != null) {
                Logger.d("NightShotView", "inflate previewAspectRatioSelector")

                stubPreviewAspectRatioSelect.inflate()
                previewAspectRatioSelector =
                    rootView.findViewById(R.id.preview_aspect_ratio_selector)
                previewAspectRatioSelector?.aspectRatioSelectClick = this
                previewAspectRatioSelector?.visibility = View.GONE
            }
        }
        return previewAspectRatioSelector
    }

    /**
     * Inflates nothing: it reapplies initSettingUi and returns the panel, which stays null until
     * async inflation completes.
     */
    private fun inflateCameraSettingSelector(): ViewGroup? {
        initSettingUi()
        return cameraSettingContainer
    }

    /**
     * 异步加载设置面板
     */
    private fun asyncLayoutInflaterView() {
        // The null check skips inflation once the panel exists. The callback adds the panel to the
        // root, hides it, attaches the listener and sets its side and top margins from dimensions.
        if (cameraSettingContainer == null) {
            val asyncLayoutInflater = AsyncLayoutInflater(context)

            asyncLayoutInflater.inflate(
                R.layout.stub_setting_selector,
                rootView as ViewGroup,
                AsyncLayoutInflater.OnInflateFinishedListener { view, _, parent ->
                    parent?.addView(view)
                    view.visibility = View.GONE
                    cameraSettingContainer = view as SettingLayoutContainer
                    cameraSettingContainer?.setSettingListener(
                        cameraSettingListener
                    )
                    cameraSettingContainer?.let {
                        val layoutParams = RelativeLayout.LayoutParams(it.layoutParams)
                        layoutParams.setMargins(
                            context.resources.getDimensionPixelOffset(R.dimen.setting_pop_win_right_margin),
                            context.resources.getDimensionPixelOffset(R.dimen.setting_pop_win_top_margin),
                            context.resources.getDimensionPixelOffset(R.dimen.setting_pop_win_right_margin),
                            layoutParams.bottomMargin
                        )
                        it.layoutParams = layoutParams
                    }
                })
        }
    }

    /**
     * Inflates the hint stub on first use and starts it hidden, so animateInAndOut controls when
     * it appears.
     */
    fun inflateScreenTopHint(): TextView? {
        if (screenTopHint == null) {
            val stubScreenTopHint =
                rootView.findViewById<ViewStub>(R.id.stub_screen_top_hint)
            if (stubScreenTopHint != null) {
                Logger.d("NightShotView", "inflate ScreenTopHint")

                stubScreenTopHint.inflate()

                screenTopHint = rootView.findViewById(R.id.screen_top_hint)
                screenTopHint?.visibility = View.GONE
            }
        }
        return screenTopHint
    }

    /**
     * Codes -1 to -4 each show their own message (no storage, preparing SD, SD access failure, low
     * space) and return true so startShot aborts. Any other value, such as real free space,
     * returns false and leaves the hint untouched.
     */
    fun onStorageSpaceError(availableSpace: Long): Boolean {
        when {
            availableSpace == -1L -> {
                inflateScreenTopHint()?.text =
                    context.getText(R.string.common_media_no_storage)
                inflateScreenTopHint()?.animateInAndOut()
            }
            availableSpace == -2L -> {
                inflateScreenTopHint()?.text =
                    context.getText(R.string.common_media_preparing_sd)
                inflateScreenTopHint()?.animateInAndOut()
            }
            availableSpace == -3L -> {
                inflateScreenTopHint()?.text =
                    context.getText(R.string.common_media_access_sd_fail)
                inflateScreenTopHint()?.animateInAndOut()
            }
            availableSpace == -4L -> {
                inflateScreenTopHint()?.text =
                    context.getText(R.string.common_media_space_is_low)
                inflateScreenTopHint()?.animateInAndOut()
            }
            else -> {
                return false
            }
        }
        return true
    }
}
