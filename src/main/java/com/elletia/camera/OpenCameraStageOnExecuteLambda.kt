/*
 * Open-stage work: installs the stage's listener on the activity and publishes the current mode
 * type as a system property. It then reuses the open device if its id matches, opens a new one
 * when camera permission is granted, or otherwise requests permissions. Every path except a new
 * open releases openCameraBarrier here.
 */
package com.elletia.camera

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.elletia.hidl.MeituHidlClient
import com.elletia.library.mcamera.MCameraManager
import com.elletia.library.util.Logger

private const val TAG = "CameraActivity"

internal class OpenCameraStageOnExecuteLambda(
    private val stage: CameraActivity.OpenCameraStage
) : () -> Unit {

     override fun invoke() {
        val camera = stage.activity.cameraDevice
        // Set before any open so the error callback's retry path and other callbacks see this
        // listener.
        stage.activity.cameraStateAware = stage.cameraStateAware
        //先设置modeType系统属性，再开启相机
        MeituHidlClient.instance.setPropertyExpose("sys.meitu.camera.modetype",
            stage.activity.currentMode?.getType() ?: "0")
        Logger.d(TAG, "Current mode type is: ${stage.activity.currentMode?.getType()}")
        if (camera != null && camera.id == stage.cameraId) {
            Logger.d(TAG, "Reuse current camera device: cameraId = ${camera.id}")
            stage.activity.isCameraOpened = true
            stage.cameraStateAware?.onCameraOpened(camera)
            stage.cameraStateCallback.openCameraBarrier.open()
        } else if (ContextCompat.checkSelfPermission(CameraApplication.getContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Logger.d(TAG, "Open a new camera device: cameraId = ${stage.cameraId}")
            MCameraManager.openCamera(stage.cameraId, stage.cameraStateCallback)
            // Set after openCamera returns; the error callback only retries while this flag is
            // true.
            stage.activity.isOpeningCamera = true
        } else {
            stage.cameraStateCallback.openCameraBarrier.open()
            stage.activity
                .checkRequiredPermissions(CameraActivity.REQUIRED_PERMISSIONS, 1)
        }
    }
}
