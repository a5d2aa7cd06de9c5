/*
 * Handles a camera device error reported by the state callback. While a camera open is in progress
 * and the activity is resumed, it schedules up to two delayed reopens of the same camera id.
 * Otherwise it reports the error to the listener on the mode thread and clears the activity's
 * open-state fields. When the activity is resumed, it also shows a dialog chosen by error code,
 * whose button finishes the activity. openCameraBarrier is opened on both paths.
 */
package com.elletia.camera

import android.content.DialogInterface
import android.hardware.camera2.CameraDevice
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import com.ralvilia.cam.R
import com.elletia.camera.util.ThreadManager
import com.elletia.library.util.Logger

private const val TAG = "CameraActivity"

internal class CameraStateCallbackOnErrorLambda(
    private val callback: CameraActivity.CameraStateCallback,
    private val error: Int
) : () -> Unit {

    override fun invoke() {
        // The id is captured before scheduling so the delayed reopen targets this callback's
        // camera. The counter is post-incremented inside the condition, so a retry happens only
        // when its old value was 0 or 1. The first error checks 0<2, retries and logs 1; the
        // second checks 1<2 and logs 2; the third checks 2<2 and falls through. No increment
        // happens when no open is in progress.
        val reopenCameraId: String = callback.cameraId
        //当相机正在打开时发生错误，此时页面处于前台则可以继续尝试打开
        if (callback.activity.isOpeningCamera
            && callback.activity.numOfOpenCameraFailed++ < 2
            && callback.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            Logger.w(
                TAG,
                "Try to delay 300ms to reopen camera for ${callback.activity.numOfOpenCameraFailed} time(s), reopenCameraId = $reopenCameraId"
            )
            ThreadManager.runOnModeThreadDelayed({
                Logger.w(
                    TAG,
                    "Reopen camera for ${callback.activity.numOfOpenCameraFailed} time(s), reopenCameraId = $reopenCameraId\""
                )
                callback.activity.openCamera(reopenCameraId, callback.activity.cameraStateAware)
            }, 300L)
            //在重试之前先将阻塞放开
            callback.openCameraBarrier.open()
            return
        }
        // The listener notification and barrier release are posted to the mode thread, whereas the
        // field resets below run at once on the calling thread.
        ThreadManager.runOnModeThread {
            callback.activity.cameraStateAware?.onCameraError()
            callback.openCameraBarrier.open()
        }
        callback.activity.cameraStateCallback = null
        callback.activity.isOpeningCamera = false
        callback.activity.numOfOpenCameraFailed = 0
        if (callback.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Both stay null for error codes not listed below.
            var title: Int? = null
            var message: String? = null
            when (error) {
                // In-use errors name the occupying app when its name is known; otherwise a generic
                // connect-failure string is used.
                CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> {
                    val otherAppName: String? = callback.cameraOccupiedAppName
                    if (!TextUtils.isEmpty(otherAppName)) {
                        message =
                            callback.activity.getString(R.string.camera_error_occupy_by_other_app, otherAppName)
                    } else {
                        title = R.string.camera_error_cannot_connect
                    }
                }
                CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> {
                    val otherAppName: String? = callback.cameraOccupiedAppName
                    if (!TextUtils.isEmpty(otherAppName)) {
                        message =
                            callback.activity.getString(R.string.camera_error_occupy_by_other_app, otherAppName)
                    } else {
                        title = R.string.camera_error_cannot_connect
                    }
                }
                CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> {
                    title = R.string.camera_error_camera_disabled
                }
                CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> {
                    title = R.string.camera_error_restart_camera
                }
                CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> {
                    title = R.string.camera_error_restart_phone
                }
                else -> {
                }
            }
            callback.activity.showDialog(R.string.camera_error_occur_title,
                title,
                message = message,
                positiveTextId = R.string.camera_error_occur_exit,
                positiveListener = DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> callback.activity.finish() })
        }
    }
}
