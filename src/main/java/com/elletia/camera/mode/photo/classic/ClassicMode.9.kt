package com.elletia.camera.mode.photo.classic

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import androidx.lifecycle.Lifecycle
import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.util.doValueAnimator
import com.elletia.feature.render.ArHelper
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.util.Logger

class ClassicMode : PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>(),
    FrameInfoProvider.OnScreenFrameInfoAvailableListener {

    private lateinit var isAiBeautyEnabled: ObservableProvider<Boolean> // 是否开启ai美妆

    var isFrontFlashRealStateOn: Boolean = false // 前置闪光是否真正开启

    private val faceBeautyParams = ByteArray(27)
    private val filterParams = IntArray(4)

    private var curFilterMakeupAlpha = 0
    private var realTimeFaceARRender: RealTimeFaceARRender? = null // 妆容渲染
    private var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null


    override fun onConvergedImageCaptureScreenFlashHide() {
        super.onConvergedImageCaptureScreenFlashHide()
        // 当AEC Expindex>360，进行复原
        if (expindexOnCapture > 360) {
            // Listeners are dropped before end() so the old onEnd cannot clear
            // isFrontFlashRealStateOn and expindexOnCapture while the new recovery runs.
            doRecoverMakeupValueAnimator?.removeAllUpdateListeners()
            doRecoverMakeupValueAnimator?.removeAllListeners()
            doRecoverMakeupValueAnimator?.end()
            val alphaTarget = ArHelper.getMakeupAlphaRatioFromExpindex(expindexOnCapture)
            Logger.d(
                tag(),
                "ScreenFlashHide: $expindexOnCapture AlphaRatio:$alphaTarget"
            )
            // Fades the makeup alpha from 0 to the capture target over 1000 ms. It only sets
            // render alpha and leaves faceBeautyParams and filterParams alone.
            doRecoverMakeupValueAnimator = doValueAnimator(
                startValue = 0f,
                endValue = alphaTarget,
                duration = 1000,
                onEnd = object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        Logger.d(tag(), "doRecoverMakeupValueAnimator")
                        // Clearing these ends the guard in onFrameExpindexDetection, so preview
                        // Expindex drives the makeup alpha again.
                        isFrontFlashRealStateOn = false
                        expindexOnCapture = 0f
                    }
                },
                onValueUpdate = {
                    setPreviewMakeupAlphaRatio(it)
                })
        }
    }


    private var doRecoverMakeupValueAnimator: ValueAnimator? = null

    override fun tag(): String {
        return "ClassicMode"
    }

    fun onAECLuxDetection(value: Float) {
        currentAecLux = value
        if (DebugInfo.IS_LUX_SHOW_ENABLED) {
            ThreadManager.mainHandler.post {
                // The posted block may run after the view is gone, so the lifecycle is checked
                // before touching getView().
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    getView().showAECLuxValue(value)
                }
            }
        }
    }

    fun onFrameExpindexDetection(currentExpindex: Float) {
        this.currentExpindex = currentExpindex
        // 拍照闪光复原期间不根据预览Expindex调整妆容
        if (isFrontFlashRealStateOn && expindexOnCapture > 360) {
            return
        }
        setMakeupAlphaRatio(ArHelper.getMakeupAlphaRatioFromExpindex(currentExpindex))
    }

    fun onADRCGainDetection(adrcGain: Float) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onFlashStateDetection(flashOn: Boolean) {

    }

    private var currentExpindex: Float = 0F
    var expindexOnCapture: Float = 0F
    /**
     * Unlike setMakeupAlphaRatio, this updates only the two renders' alpha.
     */
    private fun setPreviewMakeupAlphaRatio(alphaRatio: Float) {
        realTimeMakeupFilterRender?.setMakeupAlphaFromExpindex(alphaRatio)
        realTimeFaceARRender?.setMakeupAlphaFromExpindex(alphaRatio)
    }

    private var currentAecLux = 0f

    private fun setMakeupAlphaRatio(alphaRatio: Float) {
        realTimeMakeupFilterRender?.setMakeupAlphaFromExpindex(alphaRatio)
        realTimeMakeupFilterRender?.let {
            // For example, curFilterMakeupAlpha 80 with makeupAlpha 0.5 gives 40.
            filterParams[2] = (curFilterMakeupAlpha * it.makeupAlpha).toInt()
        }
        if (realTimeFaceARRender != null) {
            realTimeFaceARRender?.setMakeupAlphaFromExpindex(alphaRatio)
            // 按妆容透明度调整各美妆参数
            if (realTimeFaceARRender?.mFilterMakeupIsOpening == false) {
                // Each profile value is scaled by the render's makeup alpha, and 1f is used if the
                // render is gone. For example, 60 at alpha 0.5 gives 30; toByte keeps only the low
                // 8 bits.
                faceBeautyParams[6] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB006") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
                faceBeautyParams[13] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB013") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
            }
            if (realTimeFaceARRender?.mTurnOffWoCan == false) {
                faceBeautyParams[16] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB016") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
            }
            faceBeautyParams[17] =
                (BeautyProfileManager.getCurrentValueByModeId("MB017") * (realTimeFaceARRender?.makeupAlpha
                    ?: 1f)).toInt().toByte()
            // Slots 22 and 23 are 0 unless mFilterMakeupIsOpening is exactly false, so a null
            // render also gives 0.
            faceBeautyParams[22] =
                if (realTimeFaceARRender?.mFilterMakeupIsOpening == false) {
                    (BeautyProfileManager.getCurrentValueByModeId("MB020") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
                } else {
                    0.toByte()
                }
            faceBeautyParams[23] =
                if (realTimeFaceARRender?.mFilterMakeupIsOpening == false) {
                    (BeautyProfileManager.getCurrentValueByModeId("MB021").toByte() * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
                } else {
                    0.toByte()
                }
            // Catch light is forced to 0 while AI beauty is enabled.
            faceBeautyParams[25] =
                if (isAiBeautyEnabled.get()) {
                    0.toByte()
                } else {
                    (BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT").toByte() * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
                }
        }
    }


    override fun onScreenFrameInfoAvailable(
        frameNumber: Int,
        guideCode: Int,
        faceLandmark: DoubleArray
    ) {

    }

    companion object {
        fun getCameraId(): String {
            // A non-negative debug id overrides the facing preference. Otherwise front maps to "1"
            // and any other facing maps to "0".
            return if (DebugInfo.VALUE_CAMERA_DEBUG_ID > -1) {
                Logger.w(
                    "ClassicMode",
                    "debug camera id: ${DebugInfo.VALUE_CAMERA_DEBUG_ID}"
                )
                DebugInfo.VALUE_CAMERA_DEBUG_ID.toString()
            } else {
                if (ClassicPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
            }
        }
    }
}
