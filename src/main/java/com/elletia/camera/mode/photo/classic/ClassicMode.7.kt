package com.elletia.camera.mode.photo.classic

import android.animation.ValueAnimator
import android.view.View
import androidx.lifecycle.Lifecycle
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.feature.detect.SegmentDetector
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.RealTimeAutoLevelAdjustRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.util.Logger

/**
 * 经典模式
 */
class ClassicMode : PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>,
    FrameInfoProvider.OnScreenFrameInfoAvailableListener {

    private var curFilterMakeupAlpha: Int = 0
    private var curBodyLength: Int = 0
    private var classicCamera: ClassicCamera? = null
    private var realTimeAutoLevelAdjustRender: RealTimeAutoLevelAdjustRender? = null
    var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null
    private var realTimeFaceARRender: RealTimeFaceARRender? = null
    private var segmentDetector: SegmentDetector? = null
    private var frameInfoProvider: FrameInfoProvider? = null
    private var isMakeupPrompting = false
    private var isBodyBeautyEnable = false
    private var isMale = false
    // 下标1为滤镜强度，下标2为美妆强度
    private val filterParams = IntArray(4)
    private var nonFaceCnt = 0
    private var hasFaceCnt = 0
    private var isPreview24Fps = false
    private val eyeSwitchProvider: ObservableProvider<Boolean>
    private val hdrSwitchProvider: ObservableProvider<Boolean>
    private val isHdQualityEnabled: ObservableProvider<Boolean>

    override fun stopContinuousCapture() {
        Logger.d(
            TAG,
            "stopContinuousCapture: $isInFlight"
        )
        if (isContinuousCaptureEnabled()) {
            // AF is unlocked before the burst is stopped.
            classicCamera?.unlockAF()
            classicCamera?.stopContinuousCapture()
            AnalyticsHelper.setShootParamsAnalytics(
                mode = this,
                showTips = false
            )
            AnalyticsHelper.setPendingCaptures(classicCamera?.counting)
            AnalyticsHelper.setDelayCaptureParamsAnalytics(DelayCapture.DELAY_0)

            //恢复Render与AlgoLib数据交互
            glRendererManager.enableFaceDataSync(true)
            glRendererManager.enableRgbaDataSync(true)
        }
    }

    private var expindexOnCapture = 0f
    private fun prepareExpindexBeforeCapture() {
        // cache current expindex on capture and clear animator
        expindexOnCapture = currentExpindex
        // Listeners are removed before end(), so ending the animator cannot fire callbacks that
        // would overwrite the value just cached.
        doRecoverMakeupValueAnimator?.removeAllUpdateListeners()
        doRecoverMakeupValueAnimator?.removeAllListeners()
        doRecoverMakeupValueAnimator?.end()
    }

    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        realTimeAutoLevelAdjustRender?.isEnabled = true
        if (eyeSwitchProvider.get()) {
            cameraActivity.captureImageMoment.flashShow()
        }
    }

    override fun onConvergedImageCaptureCompleted(
        result: MCaptureResult?,
        failure: MCaptureFailure?
    ) {
        if (eyeSwitchProvider.get() && result == null) {
            Logger.d(
                TAG,
                "onConvergedImageCaptureCompleted from eye mode capture"
            )
            // The hint is hidden only while the lifecycle is at least CREATED.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.hideEyeRepairingHint()
            }
            view.setShutterButtonMode(1)
        } else {
            Logger.d(
                TAG,
                "onConvergedImageCaptureCompleted from normal capture"
            )
        }
    }

    override fun setShutterButtonMode(type: Int) {
        // This posts to the main thread, so camera callback threads can call it.
        ThreadManager.runOnMainThread { view.setShutterButtonMode(type) }
    }

    override fun setAspectRatio(aspectRatio: AspectRatio) {
        // An identity check means setting the same ratio again skips the costly reopen.
        if (this.aspectRatio.get() === aspectRatio) return
        this.aspectRatio.set(aspectRatio)
        cameraActivity.onAspectRatioChanged(aspectRatio)
        // The frame size is updated before the camera is reopened.
        frameInfoProvider?.setSize(
            getFrameDataSize(aspectRatio)
        )
        classicCamera?.close()
        classicCamera = null
        openCamera(cameraId)
    }

    override fun getAspectRatioInfo(
        aspectRatio: AspectRatio,
        cameraFacing: CameraFacing
    ): AspectRatioInfo {
        return AspectRatioInfo.Classic.getAspectRatioInfo(
            aspectRatio,
            cameraFacing, isHdQualityEnabled.get()
        )
    }

    // type 1: 滤镜, type 2: 美妆
    fun setMakeupFilterLevel(level: Int, type: Int) {
        // Types other than 1 and 2 are ignored.
        if (type == 1) {
            realTimeMakeupFilterRender?.setFilterAlpha(level)
            filterParams[1] = level
        } else if (type == 2) {
            realTimeMakeupFilterRender?.setMakeupAlpha(level)
            realTimeMakeupFilterRender?.let {
                // This is read after setMakeupAlpha(level), so it uses the value just applied. If
                // the render is null, only curFilterMakeupAlpha is updated.
                filterParams[2] = (level * it.getMakeupAlpha()).toInt()
            }
            curFilterMakeupAlpha = level
        }
    }

    override fun switchCamera() {
        super.switchCamera()
        Logger.d(TAG, "switchCamera() called")
        // The field is cleared before close, so face callbacks stop at once. The new id comes from
        // the old camera's id. If no camera is open, nothing happens.
        val camera = classicCamera
        classicCamera = null
        camera?.let {
            isCameraSwitching = true
            cameraActivity.onSwitchCamera(aspectRatio.get())
            val newId = switchCameraId(it.cameraId)
            it.close(true)
            openCamera(newId)
        }
    }

    private fun switchCameraId(id: String): String {
        // Only "1" counts as front, so any other id switches to "1".
        return if (isFrontCameraId(id)) {
            "0"
        } else {
            "1"
        }
    }

    private fun isFrontCameraId(id: String): Boolean {
        return id == "1"
    }

    private var isCameraSwitching = false
    private fun switchOpenEyeCamera() {
        Logger.e(TAG, "switchOpenEyeCamera enter")
        val newId = cameraId
        val camera = classicCamera
        classicCamera = null
        camera?.let {
            cameraActivity.onReopenCamera(aspectRatio.get())
            it.close()
            openCamera(newId)
        }
        Logger.e(TAG, "switchOpenEyeCamera exit")
    }

    /*
        当前摄像头不是目标摄像头时，切换到前置
     */
    private fun switchSatCamera(cameraId: String) {
        // This never reopens when the preferred id is "0". The reopen always uses "1", not the
        // cameraId argument. The AI beauty button is enabled only on the path that does not
        // reopen.
        if (ClassicMode.cameraId != "0" && classicCamera?.cameraId != cameraId) {
            val camera = classicCamera
            classicCamera = null
            camera?.let {
                cameraActivity.onReopenCamera(aspectRatio.get())
                it.close()
                openCamera("1")
            }
            return
        }

        ThreadManager.runOnMainThread {
            val btn = view.aiBeautyButton
            btn?.isEnabled = true
        }
    }

    /**
     * 美体时调整为24fps；连续10次以上有脸检测调整为24fps, 连续10次以上无脸检测调整为30fps
     * @param faceCount
     */
    private fun dynamicFrameRateAdjust(faceCount: Int) {
        // Counters count consecutive detections, and any hit resets the opposite counter. A switch
        // happens on the 11th detection in a row (more than 10), so a single missed face does not
        // flip the frame rate. While bursting, or with HDR on, both counters restart from zero.
        if (isContinuousCapturing()) {
            hasFaceCnt = 0
            nonFaceCnt = 0
            Logger.w(
                TAG,
                "dynamicFrameRateAdjust fail, because Continuous Capturing"
            )
            return
        }
        if (hdrSwitchProvider.get()) {
            hasFaceCnt = 0
            nonFaceCnt = 0
            if (isPreview24Fps) {
                isPreview24Fps = false
                classicCamera?.setPreviewFpsRange(7, 30)
                Logger.w(
                    TAG,
                    "dynamicFrameRateAdjust fpsRange(7, 30) with hdr on"
                )
            }
            return
        }
        if (faceCount > 0) {
            ++hasFaceCnt
            nonFaceCnt = 0
        } else {
            ++nonFaceCnt
            hasFaceCnt = 0
        }
        if (BeautyDataUtil.getCurrentBeautyTypeId() == PhotoBeautyType.BODY.typeId && !isPreview24Fps) {
            isPreview24Fps = true
            classicCamera?.setPreviewFpsRange(7, 24)
            Logger.w(
                TAG,
                "dynamicFrameRateAdjust fpsRange(7, 24) with body beauty type"
            )
        } else if (nonFaceCnt > 10 && isPreview24Fps) {
            isPreview24Fps = false
            classicCamera?.setPreviewFpsRange(7, 30)
            Logger.w(
                TAG,
                "dynamicFrameRateAdjust fpsRange(7, 30) with hasFaceCnt:$hasFaceCnt nonFaceCnt:$nonFaceCnt"
            )
        } else if (hasFaceCnt > 10 && !isPreview24Fps) {
            isPreview24Fps = true
            classicCamera?.setPreviewFpsRange(7, 24)
            Logger.w(
                TAG,
                "dynamicFrameRateAdjust fpsRange(7, 24) with hasFaceCnt:$hasFaceCnt nonFaceCnt:$nonFaceCnt"
            )
        }
    }

    //美体开启时，按当前方向平移第一个人脸框
    private fun adaptFaceRectForBodyBeauty(list: List<FaceData>?) {
        // This changes the first face's viewBounds in place. onFaceDetection calls it before
        // passing the same list to the view and to glRendererManager, so they receive the shifted
        // rect. An example shift: curBodyLength 200 moves the rect by 200 * 0.0005 = 0.1.
        // Orientations other than 0, 90, 180 and 270 leave it unchanged.
        if (!list.isNullOrEmpty() && curBodyLength > 0) {
            when (curOrientation) {
                0 -> {
                    list[0].viewBounds.top -= curBodyLength * 0.0005f
                    list[0].viewBounds.bottom -= curBodyLength * 0.0005f
                }

                90 -> {
                    list[0].viewBounds.left -= curBodyLength * 0.0005f
                    list[0].viewBounds.right -= curBodyLength * 0.0005f
                }

                180 -> {
                    list[0].viewBounds.top += curBodyLength * 0.0005f
                    list[0].viewBounds.bottom += curBodyLength * 0.0005f
                }

                270 -> {
                    list[0].viewBounds.left += curBodyLength * 0.0005f
                    list[0].viewBounds.right += curBodyLength * 0.0005f
                }
            }
        }
    }

    fun onFaceDetection(
        timestamp: Long,
        list: List<FaceData>?
    ) {
        // The camera is nulled while switching or reopening, and frames that arrive meanwhile are
        // dropped.
        if (classicCamera == null) return
        var faceCount = 0
        if (list != null) {
            faceCount = list.size
        }
        dynamicFrameRateAdjust(faceCount)
        adaptFaceRectForBodyBeauty(list)

        // on onFaceDetected, if focus is done, show face rect.
        ThreadManager.runOnMainThread {
            // Face rects stay hidden while the focus indicator is shown and until the preview has
            // rendered its first frame.
            if (cameraActivity.focusView.visibility == View.VISIBLE) {
                return@runOnMainThread
            }
            val previewRenderer = cameraActivity.previewRenderer
            if (previewRenderer != null && previewRenderer.isFirstFrameAvailable) {
                view.onFaceDetection(list)
            }
        }
        glRendererManager.onFaceDetection(timestamp, list)

        run {
            this.realTimeMakeupFilterRender?.apply {
                // The prompt flag is raised only when every condition holds. The block below
                // clears it as soon as any one of them fails.
                if (!isMakeupPrompting && isEnabled
                    && faceUpdateEnable && !list.isNullOrEmpty() && canPromptForMakeup(list) &&
                    filterParams[0] > 400 && curFilterMakeupAlpha > 0 && curBodyLength <= 0
                ) {
                    isMakeupPrompting = true
                    return@run
                }
            }
            if (list.isNullOrEmpty() ||
                filterParams[0] <= 400 || curFilterMakeupAlpha <= 0 || curBodyLength > 0 ||
                this.realTimeMakeupFilterRender?.isEnabled != true ||
                this.realTimeMakeupFilterRender?.faceUpdateEnable == false || !canPromptForMakeup(
                    list
                )
            ) {
                if (isMakeupPrompting) isMakeupPrompting = false
            }
        }

        val cacheLength = list?.size ?: 0
        // A new list is built each call. It holds the same FaceData objects, already shifted
        // above.
        faceData = java.util.ArrayList<FaceData?>(cacheLength)
        list?.forEach {
            faceData.add(it)
        }

        val list_origin = list ?: ArrayList()
        this.checkSex(list_origin)
        switchMakeupProgressBySex()
        updateBodyBeautyEnabled(isBodyBeautyEnable)

        if (!list.isNullOrEmpty()) {
            realTimeFaceARRender?.setParams(
                "MB018",
                BeautyProfileManager.getCurrentValueByModeId("MB018")
            ) //上传美型参数
        } else {
            // With no face, MB018 is sent as 0.
            realTimeFaceARRender?.setParams("MB018", 0)
        }
        // A missing render counts as segmentation off.
        segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen ?: false
    }

    private fun checkSex(list: List<FaceData>) {
        // The first face with gender 1 forces false and stops the scan. Gender 0 sets true. If the
        // list is empty or no face reports 0 or 1, the value from the previous call is kept. It is
        // then masked by the male makeup setting.
        for (faceData in list) {
            if (faceData.gender == 1.toByte()) {
                this.isMale = false
                break
            } else if (faceData.gender == 0.toByte()) {
                this.isMale = true
            }
        }
        this.isMale = if (this.isMale) isMaleMakeupEnabled().get() else false
    }

    private var currentExpindex = 0f
    private var doRecoverMakeupValueAnimator: ValueAnimator? = null

    companion object {
        private const val TAG = "ClassicMode"

        val cameraId: String
            get() {
                // Any debug id of 0 or more overrides the facing preference.
                if (DebugInfo.VALUE_CAMERA_DEBUG_ID > -1) {
                    Logger.w(TAG, "debug camera id: ${DebugInfo.VALUE_CAMERA_DEBUG_ID}")
                    return DebugInfo.VALUE_CAMERA_DEBUG_ID.toString()
                }
                return if (ClassicPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
            }
    }
}
