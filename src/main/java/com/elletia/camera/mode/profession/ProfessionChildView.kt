/*
 * Base view for the profession child camera modes. It binds the inflated layout's controls to
 * click, shutter, thumbnail and aspect-ratio callbacks, and routes touch, Bluetooth key and volume
 * key input to focus, zoom, exposure and shutter actions on the mode. The shared flag isFloatExist
 * marks the settings panel as open, and many handlers call recoverDefaultState before doing their
 * own work. The settings panel, aspect ratio selector and screen top hint are inflated lazily from
 * ViewStubs through rootView, so they need onViewCreated to have run first. Subclasses supply
 * flash, beauty and more-setting behaviour through the open no-op hooks.
 */
package com.elletia.camera.mode.profession

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.CameraView
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.profession.ProfessionChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.DensityUtil
import com.elletia.camera.util.DeviceUtil
import com.elletia.camera.util.ThumbnailManager
import com.elletia.camera.widget.AspectRatioSelector
import com.elletia.camera.widget.SettingLayoutContainer
import com.elletia.camera.widget.ThumbnailView
import com.elletia.camera.widget.shutterButtom.AbsShutterButton
import com.elletia.camera.widget.shutterButtom.ShutterButtonProfession
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.util.Logger
import com.elletia.library.widget.rotatable.RotatableConstraintLayout
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableRelativeLayout
import com.elletia.library.widget.rotatable.RotatableTextView

/**
 * The three type parameters refer to each other, so a concrete mode, view and camera are declared
 * together and the base CameraView sees the concrete types.
 */
abstract class ProfessionChildView<Mode : ProfessionChildMode<Mode, View, Camera>,
        View : ProfessionChildView<Mode, View, Camera>,
        Camera : ProfessionChildCamera>(mode: Mode, lifecycle: Lifecycle)
    : CameraView<Mode, View, Camera>(mode, lifecycle), android.view.View.OnClickListener,
    AbsShutterButton.OnShutterButtonListener,
    ThumbnailManager.ThumbnailListener, AspectRatioSelector.OnAspectRatioSelectListener {

    /**
     * Created once and attached to the settings container when that container is first inflated.
     */
    private val cameraSettingListener: SettingLayoutContainerListener = SettingLayoutContainerListener()
    protected var professionView: ProfessionView? = null
        private set
    /**
     * Set to true when the settings panel is shown or the reset dialog opens. Cleared by
     * recoverDefaultState, onPause and the start of recording. While true, taps and vertical
     * flings only close the panel.
     */
    protected var isFloatExist = false
    protected var cameraSettingContainer: SettingLayoutContainer? = null
        private set
    private var cameraSettingButton: RotatableImageView? = null
    var bottomStateHint: RotatableTextView? = null
        private set
    protected var recordingTime: TextView? = null
        private set
    var screenTopHint: TextView? = null
        private set
    protected var previewAspectRatioSelector: AspectRatioSelector? = null
        private set
    protected var previewAspectRatioView: RotatableImageView? = null
        private set
    var cameraSwitch: RotatableImageView? = null
        private set
    private var thumbnailView: ThumbnailView? = null
    private var cameraFlashIcon: RotatableImageView? = null
    /**
     * Assigned in onViewCreated. Any shutter, key or back callback that runs before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var shutterButton: ShutterButtonProfession
    /**
     * Held so the lazy inflate helpers can look up their ViewStubs after onViewCreated has
     * returned.
     */
    private lateinit var rootView: android.view.View
    private var topRoot: RotatableRelativeLayout? = null

    override fun onViewCreated(view: android.view.View) {
        super.onViewCreated(view)
        rootView = view
        // The parent must be a ProfessionView, or this cast throws.
        professionView = parentView as ProfessionView
        cameraActivity.faceView?.clear()

        // The layout must contain camera_setting, because the next line unwraps the result with
        // !!.
        cameraSettingButton =
                view.findViewById<android.view.View>(R.id.camera_setting) as RotatableImageView?
        cameraSettingButton!!.setOnClickListener(this)
        cameraFlashIcon = view.findViewById<android.view.View>(
                R.id.camera_flash_icon) as RotatableImageView?
        recordingTime = view.findViewById<android.view.View>(R.id.recording_time) as TextView?
        cameraSwitch = view.findViewById<android.view.View>(R.id.camera_switch) as RotatableImageView?
        cameraSwitch?.setOnClickListener(this)

        thumbnailView = view.findViewById<android.view.View>(R.id.camera_thumbnail) as ThumbnailView?
        thumbnailView?.setOnClickListener(this)

        val thumbnailManager = mode.thumbnailManager
        thumbnailView?.setThumbnailManager(thumbnailManager)

        previewAspectRatioView =
            view.findViewById<android.view.View>(R.id.preview_aspect_ratio_button) as RotatableImageView?
        previewAspectRatioView?.setOnClickListener(this)

        // Registers with the activity's thumbnail manager, not the mode's. onDestroyView removes
        // this registration, so every add is matched by a remove.
        cameraActivity.thumbnailManager.addThumbnailListener(this)

        // The cast is to a non-null type, so the layout must contain timelapse_shutter_button. The
        // local val shadows the property only for the calls that follow.
        val shutterButton = view.findViewById<android.view.View>(R.id.timelapse_shutter_button) as ShutterButtonProfession
        this.shutterButton = shutterButton
        shutterButton.setShutterButtonListener(this)

        //为导航栏调整快门和缩略图按钮的底部边距
        val navigationBarHeight: Int = DeviceUtil.getNavigationBarHeight(CameraApplication.context)
       // Only above API 29 does the shutter get twice the navigation bar height plus 10dp added to
       // its margin. For example, a 48px bar at density 3 gives 96 + 30 = 126px.
       if (Build.VERSION.SDK_INT > 29) {
            val shootLayoutParams: ConstraintLayout.LayoutParams =
                shutterButton.layoutParams as ConstraintLayout.LayoutParams
           shootLayoutParams.bottomMargin = shootLayoutParams.bottomMargin + navigationBarHeight * 2 + DensityUtil.dp2px(
               CameraApplication.context,
               10f
            )
        }

        // The thumbnail always gets twice the bar height, with no API check and no extra 10dp. The
        // !! requires camera_thumbnail to be in the layout.
        val thumbnailLayoutParams = thumbnailView!!.layoutParams as ConstraintLayout.LayoutParams
        thumbnailLayoutParams.bottomMargin = thumbnailLayoutParams.bottomMargin + navigationBarHeight * 2

        bottomStateHint = view.findViewById(R.id.bottom_hint)
        topRoot = view.findViewById<android.view.View>(R.id.camera_top_root) as RotatableRelativeLayout?
        val previewArea: Rect = mode.getAspectRatioInfo(
                mode.aspectRatio.get() as AspectRatio,
                mode.cameraFacing.get() as CameraFacing
        ).previewArea
        // The preview rectangle depends on the current aspect ratio and camera facing. It is
        // copied into the face view so that face boxes use the same area.
        cameraActivity.faceView?.previewArea?.set(previewArea)
        // Shade insets are the gaps around the preview area, in the order left, right, top,
        // bottom. For example, previewWidth 1080 with area right 1080 gives a right inset of 0.
        // previewHeight 2340 with area top 200 and bottom 1640 gives 200 on top and 700 at the
        // bottom.
        cameraActivity.previewShade.setTargetValue(
                previewArea.left.toFloat(),
                (cameraActivity.previewWidth
                        - previewArea.right).toFloat(),
                previewArea.top.toFloat(),
                (cameraActivity.previewHeight
                        - previewArea.bottom).toFloat()
        )
        // Moves the shade to the insets set just above.
        cameraActivity.previewShade.runToTargetPosition()

        // The root is turned at once to match a device that is already rotated, so it must be a
        // RotatableConstraintLayout.
        if (cameraActivity.currentOrientation != 0) {
            (rootView as RotatableConstraintLayout)
                    .onDeviceOrientationChanged(cameraActivity.currentOrientation, false)
        }

        // With low battery for flash, both stored flash modes are forced to OFF before the flash
        // mode is read for analytics.
        if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
            ProfessionChildPreferences.flashModeOfFront.set(FlashMode.OFF)
            ProfessionChildPreferences.flashModeOfBack.set(FlashMode.OFF)
        }
        AnalyticsHelper.setFlashParamsAnalytics(mode.flashModeProvider.get() as FlashMode)
    }

    /**
     * Ends the pinch zoom that onDown started, but only when at most two pointers are down, zoom
     * is enabled and the zoom bar is showing. The event is always passed on to super.
     */
    override fun onMinorFingerUp(upEvent: MotionEvent): Boolean {
        if (upEvent.pointerCount <= 2 && mode.isZoomControlEnable() && cameraActivity.zoomControlBar.visibility == android.view.View.VISIBLE) {
            Analytics.putString("zoom_focus", "滑动变焦")
            AnalyticsHelper.onEventZoom()
            mode.onZoomEnd()
        }
        return super.onMinorFingerUp(upEvent)
    }

    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        Logger.d(TAG, "MotionEvent onTap")
        // Taps outside the preview area go to super. Inside it, an open panel or visible sub mode
        // is closed and the tap is consumed. Otherwise the aspect selector is hidden and focus
        // runs at the tap point.
        if (cameraActivity.previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
            val isProfessionSubModeShow = professionView?.getProfessionSubMode()?.professionSubMode?.visibility ==
                android.view.View.VISIBLE
            if (isFloatExist || isProfessionSubModeShow) {
                recoverDefaultState(true)
                return true
            }
            if (previewAspectRatioSelector != null && previewAspectRatioSelector!!.visibility == android.view.View.VISIBLE) {
                previewAspectRatioSelector!!.hide()
            }
            mode.autoFocus(
                    upEvent,
                    cameraActivity.previewArea
            )
            return true
        }
        return super.onTap(downEvent, upEvent)
    }

    /**
     * Undoes one thing per call, in this order: stop recording, hide the sub mode (only if
     * hideSubMode is true), close the settings panel. Returns false only when none of these
     * applied, so onBackPressed then lets back-navigation continue.
     */
    open fun recoverDefaultState(hideSubMode: Boolean): Boolean {
        if (shutterButton.isRecording) {
            onShutterButtonClick(shutterButton.isRecording)
            return true
        }

        if (hideSubMode &&
            professionView?.getProfessionSubMode()?.professionSubMode?.visibility == android.view.View.VISIBLE
        ) {
            professionView?.getProfessionSubMode()?.hide()
            return true
        }

        if (!isFloatExist) {
            return false
        }
        isFloatExist = false
        cameraSettingContainer?.hide()
        return true
    }

    /**
     * Closes any dialog and the settings panel, so the view comes back with no floating state.
     */
    override fun onPause() {
        super.onPause()
        cameraActivity.dismissDialog()
        isFloatExist = false
        if (cameraSettingContainer != null) {
            cameraSettingContainer!!.hide()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cameraActivity.thumbnailManager.removeThumbnailListener(this)
    }

    /**
     * Drops references to lazily inflated views, so the inflate helpers look them up again on next
     * use.
     */
    override fun onDetach() {
        cameraSettingContainer = null
        screenTopHint = null
        previewAspectRatioSelector = null
        super.onDetach()
    }

    /**
     * Refreshes the flash icon for the current mode. The content description is "FRONT" only when
     * the characteristics report a front camera. A null camera or null info gives "BACK".
     */
    override fun onCameraOpened(cameraId: String) {
        super.onCameraOpened(cameraId)
        updateFlashUi(
                mode.flashModeProvider.get() as FlashMode)

        val camera: CameraBase? = mode.camera
        val cameraInfo: MCameraInfo? = camera?.cameraInfo
        if (cameraSwitch != null) {
            cameraSwitch?.setContentDescription(
                    if (cameraInfo?.cameraCharacteristics?.isFacingFront() == true
                    ) "FRONT" else "BACK")
        }
        Analytics.putString("flash_change", "无")
    }

    override fun onThumbnailChanged(thumbnail: Bitmap) {
        thumbnailView?.refreshThumbnail(thumbnail)
    }

    /**
     * Every click first runs recoverDefaultState, so a click during recording also stops it. The
     * selector is hidden for any click except its own button, so that button can toggle it in the
     * branch below.
     */
    override fun onClick(view: android.view.View?) {
        recoverDefaultState(true)
        if (view == null || view.id != R.id.preview_aspect_ratio_button) {
            if (previewAspectRatioSelector != null &&
                    previewAspectRatioSelector!!.visibility == android.view.View.VISIBLE) {
                previewAspectRatioSelector?.hide()
            }
        }
        when (view?.id) {
            R.id.preview_aspect_ratio_button -> {
                if (previewAspectRatioSelector != null && previewAspectRatioSelector!!.visibility == android.view.View.VISIBLE) {
                    previewAspectRatioSelector?.hide()
                } else {
                    // Inflates the selector on first use and marks the current ratio before
                    // showing it.
                    val previewAspectRatioSelector = inflatePreviewAspectRationSelect()
                    previewAspectRatioSelector?.setCurrentAspectRatio(mode.aspectRatio.get() as AspectRatio)
                    previewAspectRatioSelector?.show()
                }
            }
            R.id.camera_setting -> toggleSettingSelector()
            R.id.camera_switch -> {
                Analytics.putString("switch_type", "点击按钮")
                this.mode.switchCamera()
            }
        }
    }

    override fun onFlingFromBottomToTop(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
    ): Boolean {
        // A vertical fling only closes the panel when isFloatExist is set. A visible sub mode
        // alone does not stop the fling from reaching super.
        if (isFloatExist) {
            recoverDefaultState(true)
            return true
        }
        return super.onFlingFromBottomToTop(e1, e2, velocityX, velocityY)
    }

    override fun onFlingFromTopToBottom(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
    ): Boolean {
        if (isFloatExist) {
            recoverDefaultState(true)
            return true
        }
        return super.onFlingFromTopToBottom(e1, e2, velocityX, velocityY)
    }

    /**
     * Runs from the positive button of the reset dialog opened in resetDefault.
     */
    protected open fun onRecoverDefaultSetting() {
        Logger.d(TAG, "onRecoverDefaultSetting")
        ProfessionChildPreferences.resetSettingPreferences()
    }

    /**
     * A long press only records analytics. The shutter toggles when the key is released, in
     * onBleKeyLongPressUp.
     */
    override fun onBleKeyLongPress() {
        super.onBleKeyLongPress()
        Logger.d(TAG, "on onBleKeyLongPressUp")
        if (!shutterButton.isRecording) {
            Analytics.putString("video_way", "遥控器")
            Analytics.putString("pano_way", "遥控器")
        }

    }


    /**
     * When idle this starts capture. When recording, recoverDefaultState takes its first branch
     * and stops it.
     */
    override fun onBleKeyLongPressUp() {
        super.onBleKeyLongPressUp()
        Logger.d(TAG, "on onBleKeyLongPress")
        if (!shutterButton.isRecording) {
            onShutterButtonClick(shutterButton.isRecording)
        } else {
            recoverDefaultState(true)
        }
    }


    /**
     * Dims and presses the shutter as feedback. The action itself waits for onBleKeyUp.
     */
    override fun onBleKeyDown() {
        shutterButton.setAlpha(0.5f)
        shutterButton.setPressed(true)
    }

    override fun onBleKeyUp() {
        shutterButton.setAlpha(1.0f)
        shutterButton.setPressed(false)
        if (!shutterButton.isRecording) {
            Analytics.putString("video_way", "遥控器")
            Analytics.putString("pano_way", "遥控器")
            onShutterButtonClick(shutterButton.isRecording)
        } else {
            recoverDefaultState(true)
        }
    }

    override fun onBackPressed() = recoverDefaultState(true)

    /**
     * Volume keys are consumed on key down, so the capture happens only on key up or when a long
     * press stops.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            //在此拦截音量键
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // With volume capture disabled, the key is still consumed and does nothing. With low
            // battery for flash, it is swallowed before any shutter action.
            if (CameraPreferences.isVolKeyCaptureEnabled().get()) {
                if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
                    return true
                }
                if (!shutterButton.isRecording) {
                    Analytics.putString("video_way", "音量")
                    Analytics.putString("pano_way", "音量")
                    onShutterButtonClick(shutterButton.isRecording)
                } else {
                    recoverDefaultState(true)
                }
            }
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Same flow as onKeyUp, but without the analytics strings.
     */
    override fun onKeyLongPressStop(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (CameraPreferences.isVolKeyCaptureEnabled().get()) {
                if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
                    return true
                }
                if (!shutterButton.isRecording) {
                    onShutterButtonClick(shutterButton.isRecording)
                } else {
                    recoverDefaultState(true)
                }
            }
            return true
        }
        return super.onKeyLongPressStop(keyCode, event)
    }

    override fun onShutterButtonPress(pressed: Boolean) {

    }

    /**
     * recording is the state before the click. For example, false calls start() and then reports
     * true to onShutterButtonStateChange.
     */
    override fun onShutterButtonClick(recording: Boolean) {
        if (recording) {
            shutterButton.stop()
        } else {
            shutterButton.start()
        }
        onShutterButtonStateChange(!recording)
    }

    override fun onShutterButtonLongPress(pressed: Boolean) {

    }

    /**
     * Inflating also re-runs initSettingUi and the flash enablement on every toggle. isFloatExist
     * is set only on the show branch.
     */
    private fun toggleSettingSelector() {
        val cameraSettingContainer = inflateCameraSettingSelector()
        if (cameraSettingContainer?.visibility == android.view.View.VISIBLE) {
            this.cameraSettingContainer?.hide()
        } else {
            this.cameraSettingContainer?.show()
            isFloatExist = true
        }
    }

    /**
     * Only OFF and ON change the icon. Any other mode leaves the current icon as it is.
     */
    protected fun updateFlashUi(flashMode: FlashMode) {
        when (flashMode) {
            FlashMode.OFF -> cameraFlashIcon
                    ?.setImageResource(R.drawable.ic_common_flash_off_small)
            FlashMode.ON -> cameraFlashIcon
                    ?.setImageResource(R.drawable.ic_common_flash_on_small)
            else -> {
            }
        }
    }

    /**
     * true hides the icon with GONE. false shows it again.
     */
    protected fun hideFlashIcon(isAUXCamera: Boolean) {
        if (isAUXCamera) {
            cameraFlashIcon?.visibility = android.view.View.GONE
        } else if (!isAUXCamera) {
            cameraFlashIcon?.visibility = android.view.View.VISIBLE
        }
    }

    /**
     * true means capture has started. The panel is closed, the top bar is removed, the controls
     * fade out and the recording time fades in. false reverses all of this.
     */
    fun onShutterButtonStateChange(recording: Boolean) {
        Logger.d(TAG, "onShutterButtonStateChange:$recording")
        if (recording) {
            if (isFloatExist) {
                cameraSettingContainer?.hide()
                isFloatExist = false
            }
            topRoot?.visibility = android.view.View.GONE
            cameraSettingButton?.animateAlphaOut()
            cameraFlashIcon?.animateAlphaOut()
            thumbnailView?.animateAlphaOut()
            cameraSwitch?.animateAlphaOut()
            previewAspectRatioView?.animateAlphaOut()
            cameraActivity.mainModeSelector.animateAlphaOut()
            professionView?.getProfessionSubMode()?.hideAll()
            recordingTime?.animateAlphaIn()
        } else {
            topRoot?.visibility = android.view.View.VISIBLE
            cameraSettingButton?.animateAlphaIn()
            cameraFlashIcon?.animateAlphaIn()
            thumbnailView?.animateAlphaIn()
            cameraSwitch?.animateAlphaIn()
            previewAspectRatioView?.animateAlphaIn()
            professionView?.getProfessionSubMode()?.showAll()
            cameraActivity.mainModeSelector.animateAlphaIn()
            recordingTime?.animateAlphaOut()
        }
    }

    /**
     * Starts zoom only when exactly two pointers are down, both inside the preview area, and zoom
     * is enabled. onMinorFingerUp ends the zoom.
     */
    override fun onDown(downEvent: MotionEvent): Boolean {
        if (downEvent.pointerCount == 2 && cameraActivity.previewArea.contains(
                    downEvent.getX(
                            0
                    ).toInt(),
                    downEvent.getY(
                            0
                    ).toInt()
            ) && cameraActivity.previewArea.contains(
                    downEvent.getX(
                            1
                    ).toInt(),
                    downEvent.getY(
                            1
                    ).toInt()
            ) && mode.isZoomControlEnable()
        ) {
            mode.onZoomStart()
            return true
        }
        return super.onDown(downEvent)
    }

    override fun onScroll(
            downEvent: MotionEvent, moveEvent: MotionEvent, distanceX: Float, distanceY: Float
    ): Boolean {
        Logger.d(
                TAG, "MotionEvent onScroll  " + downEvent.pointerCount + "   " + moveEvent.pointerCount
        )
        // A one-finger drag that starts and stays inside the preview area, with AE control
        // enabled, turns the movement into an exposure index through focusView. The event is still
        // passed to super.
        if (cameraActivity.previewArea.contains(
                        downEvent.x.toInt(),
                        downEvent.y.toInt()
                ) && cameraActivity.previewArea.contains(
                        moveEvent.x.toInt(),
                        moveEvent.y.toInt()
                ) && mode.isAEControlEnable
        ) {
            if (moveEvent.pointerCount == 1) {
                val exposureIndex = cameraActivity.focusView.onMove(
                        downEvent.x,
                        downEvent.y,
                        moveEvent.x,
                        moveEvent.y
                )
                mode.onAEExposureChanged(exposureIndex)
            }
        }
        return super.onScroll(downEvent, moveEvent, distanceX, distanceY)
    }

    /**
     * Turns settings panel events into preference writes or calls to the open hooks of the
     * enclosing view.
     */
    private inner class SettingLayoutContainerListener : SettingLayoutContainer.DefaultSettingListener() {
        override fun onCaptureSoundStateChanged(enabled: Boolean) {
            CameraPreferences.isTakePictureSoundEnabled().set(enabled)
        }

        override fun onBeautyStateChanged(enabled: Boolean) {
            setBeautyState(enabled)
        }

        /**
         * 1 maps to OFF and 2 maps to ON. Any other value is ignored.
         */
        override fun onFlashModeChanged(mode: Int) {
            when (mode) {
                1 -> {
                    setFlashMode(FlashMode.OFF)
                    (AnalyticsHelper.setFlashChangeParamsAnalytics(FlashMode.OFF))

                    (AnalyticsHelper.setFlashParamsAnalytics(FlashMode.OFF))
                }
                2 -> {
                    setFlashMode(FlashMode.ON)
                    (AnalyticsHelper.setFlashChangeParamsAnalytics(FlashMode.ON))

                    (AnalyticsHelper.setFlashParamsAnalytics(FlashMode.ON))
                }
            }
        }

        override fun resetDefault() {
            // Marks floating state as open while the dialog shows. Only the positive button has a
            // listener, which resets the settings. Cancel just closes the dialog.
            isFloatExist = true
            cameraActivity.showDialog(
                    R.string.camera_setting_title_reset,
                    R.string.camera_setting_reset_capture_message,
                    null,
                    null,
                    R.string.camera_setting_title_reset,
                    DialogInterface.OnClickListener { _, _ -> onRecoverDefaultSetting() },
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
     * Inflates on first use and starts the hint as GONE. Returns null when the stub cannot be
     * found and no hint is held.
     */
    fun inflateScreenTopHint(): TextView? {
        if (screenTopHint == null) {
            val stubSelector = rootView.findViewById<android.view.View>(R.id.stub_screen_top_hint) as ViewStub?
            if (stubSelector != null) {
                Logger.d(TAG, "inflate ScreenTopHint")
                stubSelector.inflate()
                screenTopHint = rootView.findViewById<android.view.View>(R.id.screen_top_hint) as TextView?
                screenTopHint!!.visibility = android.view.View.GONE
            }
        }
        return screenTopHint
    }

    /**
     * The base class shows only the capture sound row. Subclasses override this to show more rows.
     * The sound switch is synced with the stored preference each time.
     */
    protected open fun initSettingUi() {
        if (cameraSettingContainer != null) {
            cameraSettingContainer?.setCaptureSoundLayoutVisibility(android.view.View.VISIBLE)
            cameraSettingContainer?.setBeautyLayoutVisibility(android.view.View.GONE)
            cameraSettingContainer?.setFlashModeLayoutVisibility(android.view.View.GONE)
            cameraSettingContainer?.setFlashModeAutoVisibility(android.view.View.GONE)
            cameraSettingContainer?.setDelayModeLayoutVisibility(android.view.View.GONE)
            cameraSettingContainer?.setHdrLayoutVisibility(android.view.View.GONE)
            cameraSettingContainer?.setEyeLayoutVisibility(android.view.View.GONE)
        }
        cameraSettingContainer?.setCaptureSoundSwitch(
                CameraPreferences.isTakePictureSoundEnabled().get(), true)
    }

    /**
     * Inflates on first use, starts the panel as GONE and attaches the listener. Every call
     * re-applies initSettingUi and enables or disables flash ON and AUTO from the battery flag, so
     * the panel matches the current state.
     */
    protected fun inflateCameraSettingSelector(): ViewGroup? {
        if (cameraSettingContainer == null) {
            val stubSelector = rootView.findViewById<android.view.View>(R.id.inflate_setting_selector) as ViewStub?
            if (stubSelector != null) {
                stubSelector.inflate()
                cameraSettingContainer = rootView.findViewById<android.view.View>(
                        R.id.setting_selector_container
                ) as SettingLayoutContainer?
                cameraSettingContainer!!.visibility = android.view.View.GONE
                cameraSettingContainer?.setSettingListener(cameraSettingListener)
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
     * No-op hooks that subclasses override, called from the settings panel listener.
     */
    protected open fun setFlashMode(flashMode: FlashMode) {}
    protected open fun setBeautyState(enabled: Boolean) {}
    protected open fun openMoreSetting() {}

    /**
     * Inflates on first use and starts the selector as GONE. Selection callbacks go to this view.
     */
    protected fun inflatePreviewAspectRationSelect(): AspectRatioSelector? {
        if (previewAspectRatioSelector == null) {
            val stubSelector = rootView.findViewById<android.view.View>(
                    R.id.stub_aspect_ratio_selector
            ) as ViewStub?
            if (stubSelector != null) {
                Logger.d(TAG, "inflate previewAspectRatioSelector")
                stubSelector.inflate()
                previewAspectRatioSelector =
                        rootView.findViewById<android.view.View>(R.id.preview_aspect_ratio_selector) as AspectRatioSelector?
                previewAspectRatioSelector?.aspectRatioSelectClick = this
                previewAspectRatioSelector?.visibility = android.view.View.GONE
            }
        }
        return previewAspectRatioSelector
    }

    companion object {
        /**
         * Log tag for this class.
         */
        private val TAG = ProfessionChildView::class.java.simpleName
    }
}
