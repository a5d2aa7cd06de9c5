/*
 * Controls auto-exposure for one camera session: the metering point, the exposure compensation,
 * and whether exposure is locked. init must run first, because it builds the commands that the
 * other methods run through the shared executor. Except for cancelAutoFocus, calling them earlier
 * fails on the uninitialized lateinit commands. The metering parameters and compensation value are
 * held in two UpdatableProviders that callers can read through getters. Cancel, lock and unlock
 * are queued as named CameraStageManager stages, while metering and compensation changes execute
 * immediately.
 */
package com.elletia.camera.controller

import android.graphics.Rect

import com.elletia.ae.AECancelExposureCommand
import com.elletia.ae.AEExposureCommand
import com.elletia.ae.AELockCommand
import com.elletia.ae.AEUnlockCommand
import com.elletia.camera.CameraStageManager
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.MeteringParameters
import com.elletia.library.mcamera.af.ZeroMeteringParameters
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.util.UpdatableProvider
import com.elletia.library.mcamera.zoom.ZoomedCropRegion
import com.elletia.library.util.Logger

/**
 * 连扫管理类（测光）
 */
class AEScanController(
        private val cameraInfo: MCameraInfo,
        private val cameraCommandExecutor: CameraCommandExecutor
) {

    /**
     * Last compensation value reported to analytics, used only to decide whether a new value went
     * up or down.
     */
    private var aeValue = 0
    private lateinit var aeExposureCommand: AEExposureCommand
    /**
     * Nullable rather than lateinit, so a cancel that runs before init simply skips the command.
     */
    private var aeCancelCommand: AECancelExposureCommand? = null

    /**
     * Read and written only inside queued stages, which makes repeated lock or unlock requests run
     * their command once.
     */
    private var isAELocked = false
    private lateinit var aeLockCommand: AELockCommand
    private lateinit var aeUnlockCommand: AEUnlockCommand

    private val meteringParameters = UpdatableProvider<MeteringParameters>(ZeroMeteringParameters)

    // 测光
    private val aeExposureValue = UpdatableProvider<Int>(0)

    fun init(captureSession: MCameraCaptureSession,
             baseRequestTemplate: RequestTemplate,
             previewRequestTemplate: RequestTemplate) {
        Logger.d("AEScanController", "init() called")
        aeExposureCommand = AEExposureCommand(captureSession, baseRequestTemplate)
        aeCancelCommand = AECancelExposureCommand(captureSession, meteringParameters, baseRequestTemplate)
        aeLockCommand = AELockCommand(captureSession, baseRequestTemplate)
        aeUnlockCommand = AEUnlockCommand(captureSession, baseRequestTemplate)

    }

    fun getAEExposureValue(): UpdatableProvider<Int> {
        return aeExposureValue
    }

    fun setAEExposureValue(exposure: Int) {
        // The raw exposure is first converted with the camera characteristics; the provider is
        // updated before the command runs.
        val compensationValue = MCameraUtils.calculateAEExposureValue(cameraInfo.cameraCharacteristics, exposure, 12)
        aeExposureValue.update(compensationValue)
        cameraCommandExecutor.execute(aeExposureCommand)
        setFocusAnalytics(compensationValue)
    }

    /**
     * 测光
     */
    fun updateAE(x: Float, y: Float, previewArea: Rect, zoomedCropRegion: ZoomedCropRegion) {
        val cropRect = zoomedCropRegion.get()
        val cropHeight = cropRect.height()
        val cropWidth = cropRect.width()
        val startHeight: Int
        val startWidth: Int
        // Pads the preview on one axis to match the crop aspect. For example, with a 4000x3000
        // crop and a 1080x1920 preview, 3000*1920 > 4000*1080, so startHeight = 0 and startWidth =
        // (3000*1920/4000 - 1080)/2 = 180.
        if (cropHeight * previewArea.height() > cropWidth * previewArea.width()) {
            startHeight = 0
            startWidth = ((cropHeight / (cropWidth * 1f / previewArea.height()) - previewArea.width()) / 2).toInt()
        } else {
            startWidth = 0
            startHeight = ((cropWidth / (cropHeight * 1f / previewArea.width()) - previewArea.height()) / 2).toInt()
        }
        // Normalizes the touch over the padded area. In the example above, a touch at the preview
        // centre gives (540+180)/1440 = 0.5, and one at the left edge gives 0.125.
        val pointX = (x - previewArea.left + startWidth) / (previewArea.width() + startWidth * 2)
        val pointY = (y - previewArea.top + startHeight) / (previewArea.height() + startHeight * 2)
        meteringParameters.update(
                MCameraUtils.calculatePointMeteringParameters(cameraInfo.cameraCharacteristics, pointX, pointY)
        )

        // A new metering point resets the compensation to 0 before the exposure command runs.
        aeExposureValue.update(0)
        cameraCommandExecutor.execute(aeExposureCommand)
        setFocusAnalytics(aeValue)
    }

    /**
     * @return 测光参数Provider
     */
    fun getMeteringParameters(): UpdatableProvider<MeteringParameters> {
        return meteringParameters
    }

    /**
     * Logs "TAF_EV_H" when the value rises, "TAF_EV_L" when it falls, and nothing when it is
     * equal, then stores it. For example, going from 0 to 3 logs "TAF_EV_H".
     */
    private fun setFocusAnalytics(newAeValue: Int) {
        if (newAeValue > aeValue) {
            AnalyticsHelper.setFocusWay("TAF_EV_H")
        } else if (newAeValue < aeValue) {
            AnalyticsHelper.setFocusWay("TAF_EV_L")
        }
        aeValue = newAeValue
    }

    /**
     * 取消自动对焦
     */
    fun cancelAutoFocus() {
        Logger.d("AEScanController", "cancelAutoFocus() called")
        // Queued as a stage. When it runs, it zeroes the compensation and executes the cancel
        // command only if init has created it, tagging analytics as "CAF".
        CameraStageManager.enqueueing {
            enqueue("CancelAutoFocusStage") {
                aeExposureValue.update(0)

                if (aeCancelCommand != null) {
                    cameraCommandExecutor.execute(aeCancelCommand!!)
                    AnalyticsHelper.setFocusWay("CAF")
                }
            }
        }
    }

    /**
     * 锁定测光
     */
    fun lockAE() {
        // The logged lock state is read at call time, so it may differ from the state when the
        // queued stage runs.
        Logger.d("AEScanController", "lockAE() called with: isAELocked = $isAELocked")
        CameraStageManager.enqueueing {
            enqueue("LockAeStage") {
                if (!isAELocked) {
                    isAELocked = true
                    cameraCommandExecutor.execute(aeLockCommand)
                }
            }
        }
    }

    /**
     * 取消锁定测光
     */
    fun unlockAE() {
        Logger.d("AEScanController", "unlockAE() called with: isAELocked = $isAELocked")
        CameraStageManager.enqueueing {
            enqueue("UnlockAeStage") {
                // Unlock only runs its command if a lock stage set the flag first.
                if (isAELocked) {
                    isAELocked = false
                    cameraCommandExecutor.execute(aeUnlockCommand)
                }
            }
        }
    }
}
