package com.elletia.camera.analytics

import android.provider.Settings
import com.elletia.camera.CameraApplication
import com.elletia.camera.mode.BaseMode
import com.elletia.camera.preference.photo.PartyPanoramaPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.beautyprof.ParamsDataSource
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.StepStateView
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.flash.FlashMode

/**
 * Most methods here only queue a task on the analytics thread; a few also write values on the
 * caller's thread, before or after queueing.
 */
object AnalyticsHelper {
    /**
     * Holds "0" until init() reads the device's total memory.
     */
    private var memory = "0"
    /**
     * Stays -1 until init() reads the app's version code.
     */
    private var versionCode = -1L
    private var focusWay = "CAF"
    private var flashFocusWay = "CAF"
    private var videoFocusWay = "CAF"
    private var videoFList = ArrayList<Int>()
    private var hdrStatus = "关"
    private var galleryCount = 0
    private var pendingCaptures = 0

    fun init() {
        Analytics.init()
        memory = AnalyticsUtils.totalMemory
        versionCode = AnalyticsUtils.getVersionCode(CameraApplication.context)
    }

    fun onEventStartWay() {
        ThreadManager.runOnAnalyticsThread(OnEventStartWayTask)
    }

    fun onEventStopWay() {
        ThreadManager.runOnAnalyticsThread(OnEventStopWayTask)
    }

    fun onEventSwitchCam() {
        ThreadManager.runOnAnalyticsThread(OnEventSwitchCamTask)
    }

    fun onEventSwitchShoot() {
        ThreadManager.runOnAnalyticsThread(OnEventSwitchShootTask)
    }

    /**
     * Only 3 counts as flash on; null and every other value record "关".
     */
    fun onEventCaptureFlash(integer: Int?) {
        if (integer == null || integer != 3) {
            Analytics.putString("flash_status", "关")
        } else {
            Analytics.putString("flash_status", "开")
        }
        // flash_status is written before the task is queued, so the value is already set when the
        // task is handed over.
        ThreadManager.runOnAnalyticsThread(OnEventCaptureFlashTask)
        Analytics.putString("flash_change", Analytics.getString("flash") + "-" + Analytics.getString("flash"))
    }

    fun onEventPano() {
        ThreadManager.runOnAnalyticsThread(OnEventPanoTask)
    }

    fun onEventZoom() {
        ThreadManager.runOnAnalyticsThread(OnEventZoomTask)
    }

    fun onEventGallery() {
        ThreadManager.runOnAnalyticsThread(OnEventGalleryTask)
    }

    fun onEventBeauty() {
        ThreadManager.runOnAnalyticsThread(OnEventBeautyTask)
    }

    fun onEventContrast(time: Long) {
        // The time is stored before the task is queued.
        Analytics.putLong("contrast_time", time)
        ThreadManager.runOnAnalyticsThread(OnEventContrastTask)
    }

    fun onEventBeautyReset() {
        ThreadManager.runOnAnalyticsThread(OnEventBeautyResetTask)
    }

    fun onEventZero() {
        ThreadManager.runOnAnalyticsThread(OnEventZeroTask)
    }

    fun onEventCloseBeauty() {
        ThreadManager.runOnAnalyticsThread(OnEventCloseBeautyTask)
    }

    fun onEventCloseFilter() {
        ThreadManager.runOnAnalyticsThread(OnEventCloseFilterTask)
    }

    fun onEventCloseBlur() {
        ThreadManager.runOnAnalyticsThread(OnEventCloseBlurTask)
    }

    fun onEventOpenBlur() {
        ThreadManager.runOnAnalyticsThread(OnEventOpenBlurTask)
    }

    fun onEventReset() {
        ThreadManager.runOnAnalyticsThread(OnEventResetTask)
    }

    fun onEventMovieReset() {
        ThreadManager.runOnAnalyticsThread(OnEventMovieResetTask)
    }

    fun onEventPartyReset() {
        ThreadManager.runOnAnalyticsThread(OnEventPartyResetTask)
    }

    fun onEventNightReset() {
        ThreadManager.runOnAnalyticsThread(OnEventNightResetTask)
    }

    fun onVideoReset() {
        ThreadManager.runOnAnalyticsThread(OnVideoResetTask)
    }

    fun onEventSlowReset() {
        ThreadManager.runOnAnalyticsThread(OnEventSlowResetTask)
    }

    fun onEventLapseReset() {
        ThreadManager.runOnAnalyticsThread(OnEventLapseResetTask)
    }

    fun onEventPanoReset() {
        ThreadManager.runOnAnalyticsThread(OnEventPanoResetTask)
    }

    fun onEventCamUsetime(time: Long) {
        // Converts milliseconds to seconds and adds one, so the result is never zero for
        // non-negative input: 0 → 1, 999 → 1, 2500 → 3, 3000 → 4.
        Analytics.putLong("cam_usetime", time / 1000 + 1)
        ThreadManager.runOnAnalyticsThread(OnEventCamUsetimeTask)
    }

    fun onEventVideo() {
        ThreadManager.runOnAnalyticsThread(OnEventVideoTask)
    }

    fun onEventHdr(exifInterface: ExifInterface) {
        ThreadManager.runOnAnalyticsThread(OnEventHdrTask(exifInterface))
    }

    private fun onEventShootHdr() {
        ThreadManager.runOnAnalyticsThread(OnEventShootHdrTask)
    }

    private fun onEventShootAfter() {
        ThreadManager.runOnAnalyticsThread(OnEventShootAfterTask)
    }

    fun onEventNightShot() {
        ThreadManager.runOnAnalyticsThread(OnEventNightShotTask)
    }

    fun onEventPartyFlash() {
        ThreadManager.runOnAnalyticsThread(OnEventPartyFlashTask)
    }

    internal fun onEventAiBeautyShot() {
        ThreadManager.runOnAnalyticsThread(OnEventAiBeautyShotTask)
    }

    fun onEventAiBeautyShotButton() {
        ThreadManager.runOnAnalyticsThread(OnEventAiBeautyShotButtonTask)
    }

    fun onEventPartyFlashButton() {
        ThreadManager.runOnAnalyticsThread(OnEventPartyFlashButtonTask)
    }

    /**
     * Every shoot event is always followed by an HDR event.
     */
    fun onEventShoot() {
        ThreadManager.runOnAnalyticsThread(OnEventShootTask)
        onEventShootHdr()
    }

    private fun onEventAiBeauty() {
        ThreadManager.runOnAnalyticsThread(OnEventAiBeautyTask)
    }

    private fun onEventShootColor() {
        ThreadManager.runOnAnalyticsThread(OnEventShootColorTask)
    }

    internal val isFrontCamera: Boolean
        get() = Analytics.getString("sensor") == "S5KGD1"

    fun onEventMovieGifClick() {
        ThreadManager.runOnAnalyticsThread(OnEventMovieGifClickTask)
    }

    fun onEventMovieGif(time: Double) {
        Analytics.putDouble("movie_gif_time", time)
        ThreadManager.runOnAnalyticsThread(OnEventMovieGifTask)
    }

    fun onEventMovieVideo(time: Double) {
        Analytics.putDouble("movie_video_time", time)
        ThreadManager.runOnAnalyticsThread(OnEventMovieVideoTask)
    }

    fun setFlashChangeParamsAnalytics(value: FlashMode) {
        ThreadManager.runOnAnalyticsThread(SetFlashChangeParamsAnalyticsTask(value))
    }

    fun setFlashParamsAnalytics(value: FlashMode) {
        ThreadManager.runOnAnalyticsThread(SetFlashParamsAnalyticsTask(value))
    }

    fun setVideoFlashParamsAnalytics(value: FlashMode) {
        ThreadManager.runOnAnalyticsThread(SetVideoFlashParamsAnalyticsTask(value))
    }

    /**
     * Runs on the caller's thread, not the analytics thread. Any camera_status other than "前置"
     * uses the back-camera switch. hdr_status is written only when HDR is off; when it is on, the
     * existing hdr_status is kept.
     */
    internal fun setHdrParamsAnalytics() {
        if (Analytics.getString("camera_status") == "前置") {
            if (PhotoChildPreferences.captureHdrSwitchFront.get()) {
                Analytics.putAnalyzeString("hdr_mode", "开")
            } else {
                Analytics.putAnalyzeString("hdr_status", "关")
                Analytics.putAnalyzeString("hdr_mode", "关")
            }
        } else {
            if (PhotoChildPreferences.captureHdrSwitchBack.get()) {
                Analytics.putAnalyzeString("hdr_mode", "开")
            } else {
                Analytics.putAnalyzeString("hdr_status", "关")
                Analytics.putAnalyzeString("hdr_mode", "关")
            }
        }
    }

    fun setPhotoModeParamsAnalytics(tag: String) {
        ThreadManager.runOnAnalyticsThread(SetPhotoModeParamsAnalyticsTask(tag))
    }

    fun setModeParamsAnalytics(mode: BaseMode<*, *>?, flag: Boolean = false) {
        ThreadManager.runOnAnalyticsThread(SetModeParamsAnalyticsTask(mode, flag))
    }

    fun setVideoSizeParamsAnalytics(aspectRatio: AspectRatio) {
        ThreadManager.runOnAnalyticsThread(SetVideoSizeParamsAnalyticsTask(aspectRatio))
    }

    fun setVideoModeParamsAnalytics(mode: BaseMode<*, *>?) {
        ThreadManager.runOnAnalyticsThread(SetVideoModeParamsAnalyticsTask(mode))
    }

    fun setStopWayParamsAnalytics(flag: Boolean, flag1: Boolean) {
        ThreadManager.runOnAnalyticsThread(SetStopWayParamsAnalyticsTask(flag, flag1))
    }

    fun setStartWayParamsAnalytics(flag: Boolean, flag1: Boolean, flag2: Boolean, flag3: Boolean) {
        ThreadManager.runOnAnalyticsThread(
            SetStartWayParamsAnalyticsTask(
                flag,
                flag1,
                flag2,
                flag3
            )
        )
    }

    fun setCameraStatusAnalytics(cameraInfo: MCameraInfo) {
        ThreadManager.runOnAnalyticsThread(SetCameraStatusAnalyticsTask(cameraInfo))
    }

    /**
     * Several arguments have defaults, so callers should pass them by name. flag4 defaults to
     * true, unlike the other flags.
     */
    fun setShootParamsAnalytics(
        flag: Boolean = false,
        mode: BaseMode<*, *>?,
        flag1: Boolean = false,
        cameraId: String = "0",
        flag2: Boolean = false,
        flag3: Boolean = false,
        flag4: Boolean = true,
    ) {
        // The task takes these in a different order from this signature (mode, flag2, flag3, flag,
        // flag4, cameraId, flag1). Keep the mapping when either side changes.
        ThreadManager.runOnAnalyticsThread(
            SetShootParamsAnalyticsTask(
                mode,
                flag2,
                flag3,
                flag,
                flag4,
                cameraId,
                flag1
            )
        )
    }

    fun setBatteryParamsAnalytics(level: Int) {
        ThreadManager.runOnAnalyticsThread(SetBatteryParamsAnalyticsTask(level))
    }

    fun setCloseParamsAnalytics(closeWay: String) {
        ThreadManager.runOnAnalyticsThread(SetCloseParamsAnalyticsTask(closeWay))
    }

    fun setVideoParamsAnalytics(value: Long, flag: Boolean = false) {
        ThreadManager.runOnAnalyticsThread(SetVideoParamsAnalyticsTask(flag, value))
    }

    fun addVideoF(value: Int) {
        ThreadManager.runOnAnalyticsThread(AddVideoFTask(value))
    }

    fun setPanoParamsAnalytics(flag: Boolean, value: Double, count: Int) {
        ThreadManager.runOnAnalyticsThread(SetPanoParamsAnalyticsTask(flag, value, count))
    }

    /**
     * The width and the three preference flags are written on the caller's thread before the task
     * is queued.
     */
    fun setSmallPanoParamsAnalytics(width: Int) {
        Analytics.putAnalyzeInt("smallpano_width", width)
        if (PartyPanoramaPreferences.isTakePictureSoundEnabled.get()) {
            Analytics.putAnalyzeString("smallpano_voice", "开")
        } else {
            Analytics.putAnalyzeString("smallpano_voice", "关")
        }
        if (PartyPanoramaPreferences.isSaveLocationEnabled.get()) {
            Analytics.putAnalyzeString("smallpano_position", "开")
        } else {
            Analytics.putAnalyzeString("smallpano_position", "关")
        }
        if (PartyPanoramaPreferences.isFrontMirrorEnabled.get()) {
            Analytics.putAnalyzeString("smallpano_mirror", "开")
        } else {
            Analytics.putAnalyzeString("smallpano_mirror", "关")
        }
        ThreadManager.runOnAnalyticsThread(SetSmallPanoParamsAnalyticsTask)
        // Cleared to "否" after the task is queued, so every call leaves this flag reset.
        Analytics.putString("smallpano_advance_end", "否")
    }

    fun setSizeParamsAnalytics(aspectRatio: AspectRatio) {
        ThreadManager.runOnAnalyticsThread(SetSizeParamsAnalyticsTask(aspectRatio))
    }

    fun setDelayCaptureParamsAnalytics(delayCaptureTime: DelayCapture) {
        ThreadManager.runOnAnalyticsThread(SetDelayCaptureParamsAnalyticsTask(delayCaptureTime))
    }

    fun setBlurParamsAnalytics(value: Double) {
        ThreadManager.runOnAnalyticsThread(SetBlurParamsAnalyticsTask(value))
    }

    fun setMovieDegreeParamsAnalytics(degree: Int?) {
        ThreadManager.runOnAnalyticsThread(SetMovieDegreeParamsAnalyticsTask(degree))
    }

    fun setLightDegreeParamsAnalytics(degree: Int?) {
        ThreadManager.runOnAnalyticsThread(SetLightDegreeParamsAnalyticsTask(degree))
    }

    fun setStyleFilterDegreeAnalytics(degree: Int?) {
        ThreadManager.runOnAnalyticsThread(SetStyleFilterDegreeAnalyticsTask(degree))
    }

    fun setStyleMakeupDegreeAnalytics(degree: Int?) {
        ThreadManager.runOnAnalyticsThread(SetStyleMakeupDegreeAnalyticsTask(degree))
    }

    fun setInitBeautyParamsAnalytics() {
        ThreadManager.runOnAnalyticsThread(SetInitBeautyParamsAnalyticsTask)
    }

    fun setCurrentBeautyParamsAnalytics(beautyMode: CameraBeautySelector.BeautyMode, value: Int) {
        ThreadManager.runOnAnalyticsThread(SetCurrentBeautyParamsAnalyticsTask(beautyMode, value))
    }

    fun setEyesAnalytics(index: Int, catchLight: CatchLightEnum?) {
        ThreadManager.runOnAnalyticsThread(SetEyesAnalyticsTask(index, catchLight))
    }

    fun setFilterAnalytics(index: Int, name: String) {
        // A negative index means no filter. The photo and video filter keys are always set to the
        // same value.
        if (index < 0) {
            Analytics.putString("filter", "无")
            Analytics.putString("video_filter", "无")
        } else {
            Analytics.putString("filter", name)
            Analytics.putString("video_filter", name)
        }
    }

    fun setLightAnalytics(index: Int, name: String) {
        if (index < 0) {
            Analytics.putString("light", "无")
        } else {
            // Labels are 1-based: index 0 → "M1", index 2 → "M3".
            Analytics.putString("light", "M" + (index + 1))
        }
    }

    fun setBeautyParamsAnalytics() {
        ThreadManager.runOnAnalyticsThread(SetBeautyParamsAnalyticsTask)
    }

    fun setPartyFlashParamsAnalytics(step: StepStateView.Step?, value: Double) {
        ThreadManager.runOnAnalyticsThread(SetPartyFlashParamsAnalyticsTask(step, value))
    }

    /**
     * The after-shoot parameters task is queued before the after-shoot event.
     */
    fun setShootAfterParamsAnalytics(exifInterface: ExifInterface) {
        ThreadManager.runOnAnalyticsThread(SetShootAfterParamsAnalyticsTask(exifInterface))
        onEventShootAfter()
    }

    fun setAwbParamsAnalytics(exifInterface: ExifInterface) {
        // The AWB task is queued first, then the colour event, then the AI beauty event when it
        // applies.
        ThreadManager.runOnAnalyticsThread(SetAwbParamsAnalyticsTask(exifInterface))
        onEventShootColor()
        val value = exifInterface.getTagIntValue(ExifInterface.TAG_MT_TYPE)
        // The AI beauty event fires only when the type tag is 9 and the mode id is not 21. A
        // missing mode id counts as not 21.
        if (value != null && value == 9) {
            val id = exifInterface.getTagIntValue(ExifInterface.TAG_MT_MODE_ID)
            if (id == null || id != 21) {
                onEventAiBeauty()
            }
        }
    }

    fun setFocusWay(focusWay: String) {
        ThreadManager.runOnAnalyticsThread(SetFocusWayTask(focusWay))
    }

    fun updateVideoFocusWay() {
        ThreadManager.runOnAnalyticsThread(UpdateVideoFocusWayTask)
    }

    fun updateFlashFocusWay() {
        ThreadManager.runOnAnalyticsThread(UpdateFlashFocusWayTask)
    }

    fun setZoomParamsAnalytics(zoom: Float) {
        ThreadManager.runOnAnalyticsThread(SetZoomParamsAnalyticsTask(zoom))
    }

    fun setFrOn(frOn: String) {
        ThreadManager.runOnAnalyticsThread(SetFrOnTask(frOn))
    }

    fun increaseGalleryCount() {
        ThreadManager.runOnAnalyticsThread(IncreaseGalleryCountTask)
    }

    fun setPendingCaptures(count: Int?) {
        ThreadManager.runOnAnalyticsThread(SetPendingCapturesTask(count))
    }

    internal val navigationBarType: String
        get() {
            // Reads 0 when the setting is absent.
            val i =
                Settings.Global.getInt(
                    CameraApplication.getApplication().contentResolver,
                    "force_fsg_nav_bar",
                    0
                )
            // Only 1 maps to "全面屏"; 0, absent and any other value give "虚拟导航栏".
            return when (i) {
                0 -> "虚拟导航栏"
                1 -> "全面屏"
                else -> "虚拟导航栏"
            }
        }

    /**
     * True only when the mode is not "经典" and also not one of the five listed modes.
     */
    internal val isBeautyDisabled: Boolean
        get() = isSlenderDisabled &&
                Analytics.getString("shoot_mode") != "电影" &&
                Analytics.getString("shoot_mode") != "电影画幅" &&
                Analytics.getString("shoot_mode") != "AI美颜" &&
                Analytics.getString("shoot_mode") != "派对打闪模式" &&
                Analytics.getString("shoot_mode") != "派对后置"


    /**
     * Any shoot_mode other than "经典", including an unset one, counts as disabled.
     */
    internal val isSlenderDisabled: Boolean
        get() = Analytics.getString("shoot_mode") != "经典"

    internal fun getFaceType(faceType: String?): String {
        // Null or an unrecognised type falls back to "女神脸", the same label as GIRL_FACE.
        return when (faceType) {
            ParamsDataSource.FaceTypeEnum.GIRL_FACE.getType() -> "女神脸"
            ParamsDataSource.FaceTypeEnum.NATURE_FACE.getType() -> "自然脸"
            ParamsDataSource.FaceTypeEnum.BABY_FACE.getType() -> "娃娃脸"
            else -> "女神脸"
        }
    }

    // Maps the camera id to its sensor model; only the front camera uses S5KGD1
    internal fun putSensorStatus(sensorId: Int) {
        val value = when (sensorId) {
            0 -> "586"
            1 -> "S5KGD1"
            21 -> "4H7"
            else -> "586"
        }

        // after_camera_status is derived from the sensor name, so ids 0, 21 and unknown ids all
        // record "后置".
        if (value == "S5KGD1") {
            Analytics.putAnalyzeString("after_camera_status", "前置")
        } else {
            Analytics.putAnalyzeString("after_camera_status", "后置")
        }

        Analytics.putAnalyzeString(
            "sensor",
            value
        )

    }

    /**
     * Unknown ids fall back to "48M", the same as "0".
     */
    internal fun getCamera(id: String): String {
        return when (id) {
            "0" -> "48M"
            "1" -> "32M"
            "21" -> "8M"
            else -> "48M"
        }
    }

    internal fun putShootMode(modeId: Int) {
        // Unlisted mode ids record "经典".
        val mode: String = when (modeId) {
            4 -> "电影"
            5 -> "逆光"
            9 -> "AI美颜"
            14 -> "闭眼修复"
            10 -> "超级夜景"
            13 -> "派对打闪模式"
            15 -> "派对后置"
            else -> "经典"
        }
        Analytics.putAnalyzeString(
            "after_shoot_mode",
            mode
        )
    }

    fun onMiStatTrackPageStart(pageName: String) {
        ThreadManager.runOnAnalyticsThread(OnMiStatTrackPageStartTask(pageName))
    }

    fun onMiStatTrackPageEnd(pageName: String) {
        ThreadManager.runOnAnalyticsThread(OnMiStatTrackPageEndTask(pageName))
    }

    /**
     * Whole hours from 0 to 23 are covered, and 22–23 is labelled "22~24时". Negative or larger
     * values fall into the else branch and record "0~6时".
     */
    internal fun getHourRange(hour: Int): String {
        val result: String = when (hour) {
            in 0..6 -> {
                "0~6时"
            }
            in 7..12 -> {
                "7~12时"
            }
            in 13..18 -> {
                "13~18时"
            }
            in 19..21 -> {
                "19~21时"
            }
            in 22..23 -> {
                "22~24时"
            }
            else -> {
                "0~6时"
            }
        }
        return result
    }
}
