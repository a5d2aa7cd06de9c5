/*
 * Records camera usage analytics through a singleton facade. Most methods build a task object, or
 * reuse a shared one, and hand it to ThreadManager.runOnAnalyticsThread, so the recording work
 * runs off the caller's thread. A few methods also write values straight into Analytics on the
 * caller's thread, before or after queuing. Examples are the flash status, contrast time, small
 * panorama switches, filter and light labels and the HDR mode. The internal vars are shared module
 * state with fixed starting values, and init fills memory and versionCode. Internal helpers turn
 * ids, preferences and settings into the Chinese labels stored under keys such as sensor and
 * after_shoot_mode.
 */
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

object AnalyticsHelper {
    /**
     * Stays "0" until init replaces it with AnalyticsUtils.totalMemory.
     */
    internal var memory = "0"
    /**
     * Stays -1 until init reads the version code from the application context.
     */
    internal var versionCode = -1L
    /**
     * Photo, flash and video focus-way labels all start as "CAF".
     */
    internal var focusWay = "CAF"
    internal var flashFocusWay = "CAF"
    internal var videoFocusWay = "CAF"
    /**
     * Starts empty; addVideoF only queues an AddVideoFps task and does not touch this list on the
     * caller's thread.
     */
    internal var videoFList = ArrayList<Int>()
    /**
     * Starts as "关" (off).
     */
    internal var hdrStatus = "关"
    internal var galleryCount = 0
    internal var pendingCaptures = 0
    /**
     * Starts as "关" (off), like hdrStatus.
     */
    internal var frOn = "关"

    /**
     * Analytics.init runs before the two cached values are read, so Analytics is set up before
     * anything else here uses it.
     */
    fun init() {
        Analytics.init()
        memory = AnalyticsUtils.totalMemory
        versionCode = AnalyticsUtils.getVersionCode(CameraApplication.context)
    }

    /**
     * Every parameterless onEvent method in this run only queues a shared task object and writes
     * nothing on the caller's thread.
     */
    fun onEventStartWay() {
        ThreadManager.runOnAnalyticsThread(StartWayEvent)
    }

    fun onEventStopWay() {
        ThreadManager.runOnAnalyticsThread(StopWayEvent)
    }

    fun onEventSwitchCam() {
        ThreadManager.runOnAnalyticsThread(SwitchCamEvent)
    }

    fun onEventSwitchShoot() {
        ThreadManager.runOnAnalyticsThread(SwitchShootEvent)
    }

    /**
     * Only the value 3 counts as flash on; null or any other value records "关". For example, 3
     * gives "开" and 2 gives "关". The status is written on the caller's thread before the event is
     * queued.
     */
    fun onEventCaptureFlash(integer: Int?) {
        if (integer == null || integer != 3) {
            Analytics.putString("flash_status", "关")
        } else {
            Analytics.putString("flash_status", "开")
        }
        ThreadManager.runOnAnalyticsThread(OnEventCaptureFlash)
        Analytics.putString("flash_change", Analytics.getString("flash") + "-" + Analytics.getString("flash"))
    }

    fun onEventPano() {
        ThreadManager.runOnAnalyticsThread(PanoEvent)
    }

    fun onEventZoom() {
        ThreadManager.runOnAnalyticsThread(ZoomEvent)
    }

    fun onEventGallery() {
        ThreadManager.runOnAnalyticsThread(GalleryEvent)
    }

    fun onEventBeauty() {
        ThreadManager.runOnAnalyticsThread(OnEventBeauty)
    }

    /**
     * The contrast time is stored on the caller's thread before the event task is queued.
     */
    fun onEventContrast(time: Long) {
        Analytics.putLong("contrast_time", time)
        ThreadManager.runOnAnalyticsThread(ContrastEvent)
    }

    fun onEventBeautyReset() {
        ThreadManager.runOnAnalyticsThread(OnEventBeautyReset)
    }

    fun onEventZero() {
        ThreadManager.runOnAnalyticsThread(ZeroEvent)
    }

    fun onEventCloseBeauty() {
        ThreadManager.runOnAnalyticsThread(OnEventCloseBeauty)
    }

    fun onEventCloseFilter() {
        ThreadManager.runOnAnalyticsThread(CloseFilterEvent)
    }

    fun onEventCloseBlur() {
        ThreadManager.runOnAnalyticsThread(OnEventCloseBlur)
    }

    fun onEventOpenBlur() {
        ThreadManager.runOnAnalyticsThread(OpenBlurEvent)
    }

    fun onEventReset() {
        ThreadManager.runOnAnalyticsThread(ResetEvent)
    }

    fun onEventMovieReset() {
        ThreadManager.runOnAnalyticsThread(MovieResetEvent)
    }

    fun onEventPartyReset() {
        ThreadManager.runOnAnalyticsThread(PartyResetEvent)
    }

    fun onEventNightReset() {
        ThreadManager.runOnAnalyticsThread(NightResetEvent)
    }

    fun onVideoReset() {
        ThreadManager.runOnAnalyticsThread(VideoResetEvent)
    }

    fun onEventSlowReset() {
        ThreadManager.runOnAnalyticsThread(SlowResetEvent)
    }

    fun onEventLapseReset() {
        ThreadManager.runOnAnalyticsThread(LapseResetEvent)
    }

    fun onEventPanoReset() {
        ThreadManager.runOnAnalyticsThread(PanoResetEvent)
    }

    /**
     * Converts milliseconds to whole seconds plus one. So 0 ms gives 1, 1500 ms gives 2, and 2000
     * ms gives 3.
     */
    fun onEventCamUsetime(time: Long) {
        Analytics.putLong("cam_usetime", time / 1000 + 1)
        ThreadManager.runOnAnalyticsThread(OnEventCamUsetime)
    }

    fun onEventVideo() {
        ThreadManager.runOnAnalyticsThread(VideoEvent)
    }

    /**
     * The EXIF data is handed to the HdrEvent task rather than read here.
     */
    fun onEventHdr(exifInterface: ExifInterface) {
        ThreadManager.runOnAnalyticsThread(HdrEvent(exifInterface))
    }

    /**
     * Called only from onEventShoot, so every shoot event also queues an HDR shoot event.
     */
    private fun onEventShootHdr() {
        ThreadManager.runOnAnalyticsThread(ShootHdrEvent)
    }

    /**
     * Called only from setShootAfterParamsAnalytics, after that method queues its parameter task.
     */
    private fun onEventShootAfter() {
        ThreadManager.runOnAnalyticsThread(ShootAfterEvent)
    }

    fun onEventNightShot() {
        ThreadManager.runOnAnalyticsThread(NightShotEvent)
    }

    fun onEventPartyFlash() {
        ThreadManager.runOnAnalyticsThread(PartyFlashEvent)
    }

    internal fun onEventAiBeautyShot() {
        ThreadManager.runOnAnalyticsThread(OnEventAiBeautyShot)
    }

    fun onEventAiBeautyShotButton() {
        ThreadManager.runOnAnalyticsThread(OnEventAiBeautyShotButton)
    }

    fun onEventPartyFlashButton() {
        ThreadManager.runOnAnalyticsThread(PartyFlashButtonEvent)
    }

    fun onEventShoot() {
        // The shoot event is queued first and the HDR shoot event second.
        ThreadManager.runOnAnalyticsThread(ShootEventReporter)
        onEventShootHdr()
    }

    /**
     * Called only from setAwbParamsAnalytics when the EXIF checks there pass.
     */
    private fun onEventAiBeauty() {
        ThreadManager.runOnAnalyticsThread(OnEventAiBeauty)
    }

    /**
     * Called only from setAwbParamsAnalytics, after the AWB task is queued.
     */
    private fun onEventShootColor() {
        ThreadManager.runOnAnalyticsThread(ShootColorEvent)
    }

    /**
     * True only when the stored sensor label is "S5KGD1", which putSensorStatus writes for sensor
     * id 1.
     */
    internal val isFrontCamera: Boolean
        get() = Analytics.getString("sensor") == "S5KGD1"

    fun onEventMovieGifClick() {
        ThreadManager.runOnAnalyticsThread(MovieGifClickEvent)
    }

    fun onEventMovieGif(time: Double) {
        Analytics.putDouble("movie_gif_time", time)
        ThreadManager.runOnAnalyticsThread(MovieGifEvent)
    }

    fun onEventMovieVideo(time: Double) {
        Analytics.putDouble("movie_video_time", time)
        ThreadManager.runOnAnalyticsThread(MovieVideoEvent)
    }

    /**
     * The flash mode is captured at call time and goes to the task, so later changes to the mode
     * do not affect this record.
     */
    fun setFlashChangeParamsAnalytics(value: FlashMode) {
        ThreadManager.runOnAnalyticsThread(FlashChangeParamsAnalyticsLambda(value))
    }

    fun setFlashParamsAnalytics(value: FlashMode) {
        ThreadManager.runOnAnalyticsThread(FlashParamsAnalyticsLambda(value))
    }

    fun setVideoFlashParamsAnalytics(value: FlashMode) {
        ThreadManager.runOnAnalyticsThread(VideoFlashParamsAnalytics(value))
    }

    /**
     * Runs on the caller's thread, not the analytics thread. The camera_status label "前置" selects
     * the front HDR preference; any other value selects the back one. When HDR is on, only
     * hdr_mode is written and hdr_status keeps its earlier value. When HDR is off, both keys are
     * set to "关".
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
        ThreadManager.runOnAnalyticsThread(PhotoModeParamsAnalyticsAction(tag))
    }

    /**
     * The flag defaults to false, and a null mode is passed through to the task unchanged.
     */
    fun setModeParamsAnalytics(mode: BaseMode<*, *>?, flag: Boolean = false) {
        ThreadManager.runOnAnalyticsThread(ModeParamsAnalyticsLambda(mode, flag))
    }

    fun setVideoSizeParamsAnalytics(aspectRatio: AspectRatio) {
        ThreadManager.runOnAnalyticsThread(VideoSizeParamsAnalytics(aspectRatio))
    }

    fun setVideoModeParamsAnalytics(mode: BaseMode<*, *>?) {
        ThreadManager.runOnAnalyticsThread(VideoModeParamsAnalytics(mode))
    }

    fun setStopWayParamsAnalytics(isAutoExit: Boolean, isBackStop: Boolean) {
        ThreadManager.runOnAnalyticsThread(StopWayParamsAnalyticsLambda(isAutoExit, isBackStop))
    }

    /**
     * The four intent flags go to the task in the same order as they are declared.
     */
    fun setStartWayParamsAnalytics(isSecureCamera: Boolean, isIntentVideoMode: Boolean, isIntentPhotoMode: Boolean, isIntentVoice: Boolean) {
        ThreadManager.runOnAnalyticsThread(
            StartWayParamsAnalyticsLambda(
                isSecureCamera,
                isIntentVideoMode,
                isIntentPhotoMode,
                isIntentVoice
            )
        )
    }

    fun setCameraStatusAnalytics(cameraInfo: MCameraInfo) {
        ThreadManager.runOnAnalyticsThread(CameraStatusAnalyticsAction(cameraInfo))
    }

    /**
     * Several arguments have defaults, so callers should pass them by name. showTips defaults to
     * true, unlike the other flags.
     */
    fun setShootParamsAnalytics(
        isBeautyBodyEnable: Boolean = false,
        mode: BaseMode<*, *>?,
        isAiBeautyEnable: Boolean = false,
        cameraId: String = "0",
        isFlashCapture: Boolean = false,
        isPanorama: Boolean = false,
        showTips: Boolean = true,
    ) {
        // The task takes these in a different order from this signature (mode, isFlashCapture,
        // isPanorama, isBeautyBodyEnable, showTips, cameraId, isAiBeautyEnable). Keep the mapping
        // when either side changes.
        ThreadManager.runOnAnalyticsThread(
            ShootParamsAnalyticsLambda(
                mode,
                isFlashCapture,
                isPanorama,
                isBeautyBodyEnable,
                showTips,
                cameraId,
                isAiBeautyEnable
            )
        )
    }

    /**
     * The battery level is passed through to the task unchanged, with no range check here.
     */
    fun setBatteryParamsAnalytics(level: Int) {
        ThreadManager.runOnAnalyticsThread(BatteryParamsAnalyticsAction(level))
    }

    fun setCloseParamsAnalytics(closeWay: String) {
        ThreadManager.runOnAnalyticsThread(CloseParamsAnalyticsAction(closeWay))
    }

    /**
     * The task takes the flag first and the value second, the reverse of this signature; keep that
     * mapping if either side changes.
     */
    fun setVideoParamsAnalytics(value: Long, flag: Boolean = false) {
        ThreadManager.runOnAnalyticsThread(VideoParamsAnalytics(flag, value))
    }

    fun addVideoF(value: Int) {
        ThreadManager.runOnAnalyticsThread(AddVideoFps(value))
    }

    fun setPanoParamsAnalytics(flag: Boolean, value: Double, count: Int) {
        ThreadManager.runOnAnalyticsThread(PanoParamsAnalyticsAction(flag, value, count))
    }

    /**
     * The width and the three party panorama switches are written on the caller's thread before
     * the task is queued. Each switch is stored as "开" or "关".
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
        ThreadManager.runOnAnalyticsThread(SmallPanoParamsAnalyticsLambda)
        // This write happens on the caller's thread after queuing, so it does not wait for the
        // queued task to run.
        Analytics.putString("smallpano_advance_end", "否")
    }

    fun setSizeParamsAnalytics(aspectRatio: AspectRatio) {
        ThreadManager.runOnAnalyticsThread(SizeParamsAnalyticsLambda(aspectRatio))
    }

    fun setDelayCaptureParamsAnalytics(delayCaptureTime: DelayCapture) {
        ThreadManager.runOnAnalyticsThread(DelayCaptureParamsAnalyticsLambda(delayCaptureTime))
    }

    fun setBlurParamsAnalytics(value: Double) {
        ThreadManager.runOnAnalyticsThread(BlurParamsAnalyticsAction(value))
    }

    /**
     * A null degree is passed through to the task as is; the same holds for the light, filter and
     * makeup degree setters below.
     */
    fun setMovieDegreeParamsAnalytics(degree: Int?) {
        ThreadManager.runOnAnalyticsThread(MovieDegreeAnalyticsAction(degree))
    }

    fun setLightDegreeParamsAnalytics(degree: Int?) {
        ThreadManager.runOnAnalyticsThread(LightDegreeParamsAnalyticsLambda(degree))
    }

    fun setStyleFilterDegreeAnalytics(degree: Int?) {
        ThreadManager.runOnAnalyticsThread(StyleFilterDegreeAnalytics(degree))
    }

    fun setStyleMakeupDegreeAnalytics(degree: Int?) {
        ThreadManager.runOnAnalyticsThread(StyleMakeupDegreeAnalytics(degree))
    }

    fun setInitBeautyParamsAnalytics() {
        ThreadManager.runOnAnalyticsThread(InitBeautyParamsAnalyticsLambda)
    }

    fun setCurrentBeautyParamsAnalytics(beautyMode: CameraBeautySelector.BeautyMode, value: Int) {
        ThreadManager.runOnAnalyticsThread(CurrentBeautyParamsAnalyticsLambda(beautyMode, value))
    }

    fun setEyesAnalytics(index: Int, catchLight: CatchLightEnum?) {
        ThreadManager.runOnAnalyticsThread(EyesAnalyticsLambda(index, catchLight))
    }

    /**
     * A negative index means no filter, and then both the photo and video filter keys get "无".
     * Otherwise both keys get the name. The writes are immediate and are not queued.
     */
    fun setFilterAnalytics(index: Int, name: String) {
        if (index < 0) {
            Analytics.putString("filter", "无")
            Analytics.putString("video_filter", "无")
        } else {
            Analytics.putString("filter", name)
            Analytics.putString("video_filter", name)
        }
    }

    /**
     * The light label is "M" plus the one-based index. For example, index 0 gives "M1" and index 2
     * gives "M3"; a negative index gives "无".
     */
    fun setLightAnalytics(index: Int, name: String) {
        if (index < 0) {
            Analytics.putString("light", "无")
        } else {
            Analytics.putString("light", "M" + (index + 1))
        }
    }

    fun setBeautyParamsAnalytics() {
        ThreadManager.runOnAnalyticsThread(BeautyParamsAnalyticsAction)
    }

    fun setPartyFlashParamsAnalytics(step: StepStateView.Step?, value: Double) {
        ThreadManager.runOnAnalyticsThread(PartyFlashParamsAnalyticsAction(step, value))
    }

    /**
     * The parameter task is queued before the shoot-after event.
     */
    fun setShootAfterParamsAnalytics(exifInterface: ExifInterface) {
        ThreadManager.runOnAnalyticsThread(ShootAfterParamsAnalyticsAction(exifInterface))
        onEventShootAfter()
    }

    /**
     * The AWB task and the color event are queued first. The EXIF is then read on the caller's
     * thread. The AI beauty event is queued only when the MT type is 9 and the mode id is missing
     * or not 21. For example, type 9 with id null records the event, while type 9 with id 21 does
     * not.
     */
    fun setAwbParamsAnalytics(exifInterface: ExifInterface) {
        ThreadManager.runOnAnalyticsThread(AwbParamsAnalyticsAction(exifInterface))
        onEventShootColor()
        val value = exifInterface.getTagIntValue(ExifInterface.TAG_MT_TYPE)
        if (value != null && value == 9) {
            val id = exifInterface.getTagIntValue(ExifInterface.TAG_MT_MODE_ID)
            if (id == null || id != 21) {
                onEventAiBeauty()
            }
        }
    }

    /**
     * The parameter shadows the field of the same name; only the argument goes to the task.
     */
    fun setFocusWay(focusWay: String) {
        ThreadManager.runOnAnalyticsThread(FocusWayLambda(focusWay))
    }

    fun updateVideoFocusWay() {
        ThreadManager.runOnAnalyticsThread(UpdateVideoFocusWay)
    }

    fun updateFlashFocusWay() {
        ThreadManager.runOnAnalyticsThread(UpdateFlashFocusWay)
    }

    fun setZoomParamsAnalytics(zoom: Float) {
        ThreadManager.runOnAnalyticsThread(ZoomParamsAnalytics(zoom))
    }

    /**
     * The parameter shadows the frOn field; the argument goes to the task.
     */
    fun setFrOn(frOn: String) {
        ThreadManager.runOnAnalyticsThread(FrOnLambda(frOn))
    }

    fun increaseGalleryCount() {
        ThreadManager.runOnAnalyticsThread(IncreaseGalleryCount)
    }

    /**
     * A null count is passed through to the task unchanged.
     */
    fun setPendingCaptures(count: Int?) {
        ThreadManager.runOnAnalyticsThread(PendingCapturesAnalyticsAction(count))
    }

    internal val navigationBarType: String
        get() {
            // Reads the global setting force_fsg_nav_bar, and uses 0 when it is absent.
            val i =
                Settings.Global.getInt(
                    CameraApplication.application.contentResolver,
                    "force_fsg_nav_bar",
                    0
                )
            // A value of 1 gives "全面屏"; 0 and every other value give "虚拟导航栏".
            return when (i) {
                0 -> "虚拟导航栏"
                1 -> "全面屏"
                else -> "虚拟导航栏"
            }
        }

    /**
     * True only when the shoot mode is not "经典" and is none of the five listed modes. For example,
     * "经典" gives false, "AI美颜" gives false and "超级夜景" gives true.
     */
    internal val isBeautyDisabled: Boolean
        get() = isSlenderDisabled &&
                Analytics.getString("shoot_mode") != "电影" &&
                Analytics.getString("shoot_mode") != "电影画幅" &&
                Analytics.getString("shoot_mode") != "AI美颜" &&
                Analytics.getString("shoot_mode") != "派对打闪模式" &&
                Analytics.getString("shoot_mode") != "派对后置"


    /**
     * True for any stored shoot mode other than "经典".
     */
    internal val isSlenderDisabled: Boolean
        get() = Analytics.getString("shoot_mode") != "经典"

    /**
     * Matches against each FaceTypeEnum type string. A null or unknown type falls back to "女神脸",
     * the same label as GIRL_FACE.
     */
    internal fun getFaceType(faceType: String?): String {
        return when (faceType) {
            ParamsDataSource.FaceTypeEnum.GIRL_FACE.getType() -> "女神脸"
            ParamsDataSource.FaceTypeEnum.NATURE_FACE.getType() -> "自然脸"
            ParamsDataSource.FaceTypeEnum.BABY_FACE.getType() -> "娃娃脸"
            else -> "女神脸"
        }
    }

    // Maps the camera id to its sensor model; only the front camera uses S5KGD1
    internal fun putSensorStatus(sensorId: Int?) {
        // A null or unlisted id falls back to "586", the same label as id 0.
        val value = when (sensorId) {
            0 -> "586"
            1 -> "S5KGD1"
            21 -> "4H7"
            else -> "586"
        }

        // Only id 1 leads to "前置"; ids 0 and 21, any other id and null all record "后置".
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
     * An unlisted id falls back to "48M", the same label as "0".
     */
    internal fun getCamera(id: String): String {
        return when (id) {
            "0" -> "48M"
            "1" -> "32M"
            "21" -> "8M"
            else -> "48M"
        }
    }

    /**
     * A null or unlisted mode id records "经典". This writes after_shoot_mode, a different key from
     * the shoot_mode read by isBeautyDisabled and isSlenderDisabled.
     */
    internal fun putShootMode(modeId: Int?) {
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

    /**
     * The page name goes to a queued task; the start and end calls are separate tasks on the same
     * analytics thread.
     */
    fun onMiStatTrackPageStart(pageName: String) {
        ThreadManager.runOnAnalyticsThread(PageStartTrack(pageName))
    }

    fun onMiStatTrackPageEnd(pageName: String) {
        ThreadManager.runOnAnalyticsThread(PageEndTrack(pageName))
    }

    /**
     * The ranges are inclusive. For example, 6 gives "0~6时", 7 gives "7~12时" and 23 gives
     * "22~24时". Values outside 0..23, such as -1 or 24, also fall back to "0~6时".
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
