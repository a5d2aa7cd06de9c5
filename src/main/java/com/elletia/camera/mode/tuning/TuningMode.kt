/*
 * Runs a camera mode that opens the camera id stored in TuningPreferences on resume, sets a
 * capture size from that id, and forwards taps, bursts and capture requests to TuningCamera.
 * Capture callbacks from the camera are relayed unchanged to TuningView. The tuningCamera and
 * switchCameraId fields carry state across the close-and-reopen cycle. switchCamera and onPause
 * both close the camera, and afterCloseCamera reopens switchCameraId only while the lifecycle is
 * still RESUMED. Once a camera opens, the preview is set to the tuning 4:3 ratio, and the session
 * starts only when the major preview surface reports a change.
 */
package com.elletia.camera.mode.tuning

import android.graphics.Rect
import android.hardware.Sensor
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import androidx.lifecycle.Lifecycle
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.preference.tuning.TuningPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraManager
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.DeviceSensorObserver
import com.elletia.library.util.Logger

class TuningMode :
    CameraMode<TuningMode, TuningView, TuningCamera>() {
    override fun tag(): String = "TuningMode"

    /**
     * Builds a new one-element list on each read, registering only the light sensor.
     */
    override val sensorInfoList: List<DeviceSensorObserver.SensorInfo>
        get() {
            val sensorInfoList = ArrayList<DeviceSensorObserver.SensorInfo>()
            sensorInfoList.add(DeviceSensorObserver.SensorInfo(Sensor.TYPE_LIGHT, 0))
            return sensorInfoList
        }

    private val modeView = TuningView(this,lifecycle)

    override fun provideView() = modeView

    /**
     * Holds the open camera from onCameraOpened until close, and is null while closed, so every
     * call made through it is skipped then.
     */
    private var tuningCamera: TuningCamera? = null

    override fun onResume() {
        super.onResume()
        // Opens whichever id was last persisted, so a camera chosen before pausing comes back
        // after resume.
        openCamera(cameraId.get())
        glRendererManager.enableTextureRotate(false)

    }

    override fun onPause() {
        super.onPause()
        tuningCamera?.close()
        // Clearing the reference keeps later taps, captures and surface changes from reaching the
        // closing camera.
        tuningCamera = null
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice): TuningCamera {
        return TuningCamera(
            this,
            cameraDevice.cameraInfo,
            ThreadManager.modeHandler,
            cameraDevice)
    }

    override fun onCameraOpened(camera: TuningCamera) {
        super.onCameraOpened(camera)
        tuningCamera = camera
        // Recording the opened id here means a close that completes while still resumed reopens
        // this same camera, unless switchCamera has replaced the id first.
        switchCameraId = camera.cameraId
        // Persists the id, so the next onResume reopens it.
        cameraId.set(camera.cameraId)

        // Capture size depends on the selected camera id
        if(cameraId.get()=="4"
            ||cameraId.get()=="7"
        ){
            camera.setImageSize(Size(5184, 3880))
        }else if(cameraId.get()=="2"
            ||cameraId.get()=="3"
        ){
            camera.setImageSize(Size(3280, 2464))
        }else{
            // Any id other than 2, 3, 4 and 7 lands here; for example, opening id 3 sets
            // 3280x2464, while id 0 gets 4032x3024.
            camera.setImageSize(Size(4032, 3024))
        }

        // Preview ratio and surface size both use the tuning 4:3 entry, whichever id was opened.
        setPreviewAspectRatioInfo(AspectRatioInfo.Tuning.Common.RATIO_4_3)
        setPreviewSurfaceSize(AspectRatioInfo.Tuning.Common.RATIO_4_3.previewSize)
    }

    override fun onMajorPreviewSurfaceChanged(previewSurface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(previewSurface, width, height)
        // The capture session starts only from here, so an opened camera shows no preview until
        // the surface reports its size.
        tuningCamera?.startSession(previewSurface)
    }

    /**
     * Read once, when the mode is constructed.
     */
    val cameraIdArray = MCameraManager.cameraIdList

    /**
     * Closes the current camera; the camera with the given id is opened once closing has finished.
     */
    fun switchCamera(cameraId: String) {
        // Must be set before close, so that afterCloseCamera finds the new id.
        switchCameraId = cameraId

        tuningCamera?.close()
        tuningCamera = null
    }

    override fun afterCloseCamera() {
        super.afterCloseCamera()
        // The reopen is posted to the main thread; if the mode has left RESUMED by then, nothing
        // opens, and the pending id is dropped either way.
        ThreadManager.runOnMainThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                Logger.d(tag(),"onCameraClosed  sceneMode =  ${sceneMode.get()}")
                switchCameraId?.let { openCamera(it) }
            }
            switchCameraId = null
        }
    }

    /**
     * Reads and writes go straight to TuningPreferences, so the value outlives this instance.
     */
    val cameraId = ObservableProvider(object : SettableProvider<String> {
        override fun set(value: String) {
            TuningPreferences.cameraId.set(value)
        }

        override fun get(): String {
            return TuningPreferences.cameraId.get()
        }
    })
    private var switchCameraId: String? = null

    val isTouchCaptureEnabled = object : SettableProvider<Boolean> {
        override fun set(value: Boolean) {
            TuningPreferences.isTouchCaptureEnabled.set(value)
        }

        override fun get(): Boolean {
            return TuningPreferences.isTouchCaptureEnabled.get()
        }
    }

    /**
     * Kept only in memory, unlike the preference-backed toggles, so it starts false for each new
     * mode instance.
     */
    var isOpenScreenCapture:Boolean = false

    val isScreenFrameCaptrueEnabled = object : SettableProvider<Boolean> {
        override fun set(value: Boolean) {
            isOpenScreenCapture = value
        }

        override fun get(): Boolean {
            return isOpenScreenCapture
        }
    }

    /**
     * Reads the observer on every get rather than caching the value.
     */
    val deviceOrientation = object : Provider<Int> {
        override fun get(): Int {
            return cameraActivity.deviceOrientationObserver.deviceOrientation
        }
    }

    /**
     * Holds the enum names as strings, in ON, AUTO, OFF order.
     */
    val flashModeArray =
        arrayOf(FlashMode.ON.name, FlashMode.AUTO.name, FlashMode.OFF.name)

    override val flashModeProvider =
        ObservableProvider(object : SettableProvider<FlashMode> {
            override fun set(value: FlashMode) {
                TuningPreferences.flashMode.set(value)
            }

            override fun get(): FlashMode {
                return TuningPreferences.flashMode.get()
            }
        })

    fun getAspectRatioInfo(
        aspectRatio: AspectRatio,
        cameraFacing: CameraFacing
    ): AspectRatioInfo {
        return AspectRatioInfo.Tuning.getAspectRatioInfo(aspectRatio,cameraFacing)
    }

    fun captureImage() {
        tuningCamera?.capture()
    }

    fun captureImageOnTouch(upEvent: MotionEvent,previewArea: Rect) {
        // The focus marker is drawn at the raw tap point before the capture is requested.
        cameraActivity.focusView.setFocus(upEvent.x.toInt(), upEvent.y.toInt())

        // Maps the tap to a fraction of the preview area; for example, left 100, width 800 and x
        // 500 give (500-100)/800 = 0.5. Taps outside the area give values below 0 or above 1.
        val xns = ((upEvent.x - previewArea.left) / previewArea.width().toFloat())
        val yns = ((upEvent.y - previewArea.top) / previewArea.height().toFloat())

        tuningCamera?.captureOnTouch(xns, yns)
    }

    fun startCaptureBurst(){
        tuningCamera?.startContinuousCapture()
    }

    fun stopCaptureBurst(){
        tuningCamera?.stopContinuousCapture()
    }

    override fun onConvergedImageCaptureStart() {
        view.onConvergedImageCaptureStart()
    }

    override fun onConvergedImageCaptureCompleted(result: MCaptureResult?, failure: MCaptureFailure?) {
        view.onConvergedImageCaptureCompleted(result,failure)
    }

    override fun onContinuousImageCaptureStart() {
        view.onContinuousImageCaptureStart()
    }

    override fun onContinuousImageCapturePrepared() {
        view.onContinuousImageCapturePrepared()
    }

    override fun onContinuousImageCaptureProgressChanged(ratioprogress:Int) {
        view.onContinuousImageCaptureProgressChanged(ratioprogress)
    }

    override fun onContinuousImageCaptureCompleted(imageNumber:Int) {
        view.onContinuousImageCaptureCompleted(imageNumber)
    }

    fun onFaceDetection(faces: List<FaceData>) {
        // Faces are delivered on the main thread, and only while faceView exists and is visible;
        // otherwise they are dropped.
        ThreadManager.runOnMainThread {
            cameraActivity.faceView?.run {
                if (visibility == View.VISIBLE) {
                    cameraActivity.faceView?.setFaces(faces)
                }
            }
        }
    }

    override fun autoFocus(upEvent: MotionEvent,previewArea: Rect){
        cameraActivity.focusView.setFocus(upEvent.x.toInt(), upEvent.y.toInt())
        // Unlike captureImageOnTouch, this passes raw view coordinates together with the preview
        // area rather than fractions.
        tuningCamera?.autoFocus((upEvent.x),(upEvent.y), previewArea )
    }

    /**
     * Scene mode is fixed at 1; values that are set are ignored.
     */
    val sceneMode = ObservableProvider(object : SettableProvider<Int> {
        override fun set(value: Int) {
        }

        override fun get(): Int {
            return 1
        }
    })

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
