/*
 * Runs the panorama capture mode. When the camera opens, it sizes the preview and attaches a
 * PanoRender to the GL renderer manager. startPanoRecording and stopPanoRecording then drive that
 * renderer while locking and unlocking auto exposure and focus, and gyroscope events reach the
 * renderer through cancelAutoFocus. When the renderer delivers a finished image through
 * panoTakenCallback, the bytes are saved on the save-image thread with EXIF and GPS tags, inserted
 * into the media store and shown as the thumbnail; onPause removes the renderer before closing the
 * camera.
 */
package com.elletia.camera.mode.profession.panorama

import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.util.Size
import android.view.Surface

import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.analytics.AnalyticsUtils
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.createThumbnailFromBytes
import com.elletia.camera.mode.profession.ProfessionChildMode
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.render.PanoRender
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.util.DeviceSensorObserver
import com.elletia.library.util.Logger
import com.elletia.pano.PanoTakenCallback

import java.io.File
import java.io.IOException
import java.util.TimeZone

class PanoramaMode :
    ProfessionChildMode<PanoramaMode, PanoramaView, PanoramaCamera>() {

    /**
     * Created in initCameraAlgo and cleared in uninitCameraAlgo; while null, the calls made
     * through it here are skipped.
     */
    private var panoRender: PanoRender? = null
    /**
     * Set in onCameraOpened and kept as the concrete type so the AE/AF lock calls are available.
     */
    private var panoramaCamera: PanoramaCamera? = null

    private val modeView = PanoramaView(this, lifecycle)

    override fun provideView() = modeView

    /**
     * Set by uninitCameraAlgo when there was no renderer to remove; the next initCameraAlgo then
     * skips creating one and clears the flag.
     */
    @Volatile
    private var skipAlgorithmInit = false

    /**
     * Uptime stamped by startPanoRecording and read by the save job to time the capture; 0 when
     * nothing is being timed.
     */
    @Volatile
    private var startTimeInMillis = 0L

    companion object {
        private const val TAG = "PanoramaMode"
        private val DEFAULT_CAMERA_FACING = CameraFacing.BACK
    }

    override fun getAspectRatioInfo(
        aspectRatio: AspectRatio,
        cameraFacing: CameraFacing
    ): AspectRatioInfo {
        return AspectRatioInfo.Panorama.getAspectRatioInfo(aspectRatio, cameraFacing)

    }

    /**
     * Only the gyroscope is requested, and its readings arrive in cancelAutoFocus; a new list is
     * built on each read.
     */
    override val sensorInfoList: List<DeviceSensorObserver.SensorInfo>
        get() {
            val sensorInfoList = mutableListOf<DeviceSensorObserver.SensorInfo>()
            sensorInfoList.add(
                DeviceSensorObserver.SensorInfo(
                    Sensor.TYPE_GYROSCOPE,
                    0
                )
            )
            return sensorInfoList
        }

    private val panoTakenCallback = object : PanoTakenCallback {
        override fun onPictureTaken(data: ByteArray) {
            // Read before posting, so the save job measures against the recording that produced
            // this image even if startPanoRecording runs again before the job executes.
            val startTime = startTimeInMillis
            ThreadManager.runOnSaveImageThread {
                val opts = BitmapFactory.Options()
                // Decodes only the bounds, filling outWidth and outHeight without allocating a
                // bitmap; these sizes go into the media store record and analytics.
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(data, 0, data.size, opts)
                val width = opts.outWidth
                val height = opts.outHeight
                val length = data.size
                val now = System.currentTimeMillis()
                val title = MediaManager.generatePanoImageName(now)
                val path = MediaManager.generateImagePath(title)
                val loc = LocationManager.getLocation()
                val exi = ExifInterface()
                // A failed read is only logged; saving goes on with whatever tags the
                // ExifInterface holds, and writePanoExif adds to them.
                try {
                    exi.readExif(data)
                } catch (e: IOException) {
                    Logger.w(TAG, "Failed to read Exif data", e)
                }
                writePanoExif(loc, now, exi)
                // If writing with EXIF fails, the raw bytes are written unchanged, so the image is
                // still saved but without the added tags.
                try {
                    exi.writeExif(data, path)
                } catch (e: Exception) {
                    Logger.w(TAG, "Failed to write data by Exif", e)
                    File(path).writeBytes(data)
                }
                //补写 GPS 五相关的 exif 信息
                loc?.let {
                    // Runs after the file exists because this ExifInterface edits a file by path;
                    // a failure here keeps the image and only loses the GPS fields.
                    try {
                        val exiForGlobal = androidx.exifinterface.media.ExifInterface(path)
                        exiForGlobal.setGpsInfo(it)
                        exiForGlobal.saveAttributes()
                    } catch (e: IOException) {
                        Logger.w(TAG, "Failed to write GPS info", e)
                    }
                }
                val uri = MediaManager.insertImage(
                    cameraActivity.applicationContext,
                    title,
                    now,
                    0,
                    length,
                    path,
                    width,
                    height,
                    loc,
                    3
                )
                // Without a URI the media store has no record of the file, so it is removed and
                // the thumbnail is left as it was.
                if (uri != null) {
                    thumbnailManager.updateUri(uri)
                    val thumbnail = createThumbnailFromBytes(data, 10, uri)
                    thumbnailManager.updateThumbnail(thumbnail!!.bitmapThumb!!)
                } else {
                    // The file is removed immediately.
                    File(path).delete()
                }
                // Elapsed uptime since startPanoRecording. It is reset to 0 afterwards unless a
                // new recording has started, so the next measurement depends on startPanoRecording.
                val consumTime = SystemClock.uptimeMillis() - startTime
                AnalyticsHelper.setPanoParamsAnalytics(
                    view.mCurrentDirection == 1,
                    AnalyticsUtils.getDecimalSecondTime(consumTime),
                    width
                )
                AnalyticsHelper.onEventPano()
                // Clears the stamp only if no newer recording replaced it in the meantime.
                if (startTimeInMillis == startTime) startTimeInMillis = 0L
            }
            // Runs at once on the calling thread rather than after saving, so focus and exposure
            // are released while the file is still being written.
            panoramaCamera?.unlockAE()
            panoramaCamera?.unlockAF()
            camera?.cancelAutoFocus()
        }
    }


    /**
     * Always writes the timestamps, orientation for rotation 0, brand, model and the MT type tag;
     * GPS coordinates and the location provider are added only when loc is non-null.
     */
    internal fun writePanoExif(loc: Location?, now: Long, exi: ExifInterface) {
        exi.addGpsDateTimeStampTag(now)
        exi.addDateTime(now, TimeZone.getDefault())
        exi.setTag(exi.buildTag(ExifInterface.TAG_ORIENTATION, ExifInterface.getOrientationValueForRotation(0)))
        exi.setTag(exi.buildTag(ExifInterface.TAG_MAKE, Build.BRAND))
        exi.setTag(exi.buildTag(ExifInterface.TAG_MODEL, Build.MODEL))
        exi.setTag(exi.buildTag(ExifInterface.TAG_MT_TYPE, 3.toShort()))
        loc?.let { loc ->
            exi.addGpsTags(loc.latitude, loc.longitude)
            exi.setTag(exi.buildTag(ExifInterface.TAG_GPS_PROCESSING_METHOD, loc.provider))
        }
    }

    /**
     * Because the facing is set to BACK just before, the ternary always picks camera id "0" here.
     */
    override fun onResume() {
        super.onResume()
        if (cameraActivity.skipFirstResume) {
            return
        }

        cameraFacing.set(DEFAULT_CAMERA_FACING)
        openCamera(if (cameraFacing.get() == CameraFacing.FRONT) "1" else "0")
        glRendererManager.enableTextureRotate(false)
    }

    /**
     * The renderer is detached before the camera closes; both steps are skipped on the activity's
     * flagged first pause.
     */
    override fun onPause() {
        super.onPause()
        if (cameraActivity.skipFirstPause) return
        uninitCameraAlgo()
        panoramaCamera?.close()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraFacing.clearListeners()
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice): PanoramaCamera {
        return PanoramaCamera(
            this,
            cameraDevice.cameraInfo,
            ThreadManager.modeHandler,
            cameraDevice
        )
    }

    /**
     * Facing is derived from the camera id ("1" gives front, anything else back), then the preview
     * is sized from the panorama aspect-ratio info before the renderer is attached.
     */
    override fun onCameraOpened(camera: PanoramaCamera) {
        super.onCameraOpened(camera)
        panoramaCamera = camera
        val cameraFacing =
            if (camera.cameraId == "1") CameraFacing.FRONT else CameraFacing.BACK
        val aspectRatioInfo =
            getAspectRatioInfo(aspectRatio.get() as AspectRatio, cameraFacing)
        this.cameraFacing.set(cameraFacing)
        setPreviewSurfaceSize(aspectRatioInfo.previewSize, Size(3264, 2448))
        setPreviewAspectRatioInfo(aspectRatioInfo)
        initCameraAlgo()

    }

    /**
     * Creates a renderer only when none exists and no skip is pending. Example: uninit with no
     * renderer sets skip to true, the next init creates nothing and resets it, and the init after
     * that creates the renderer.
     */
    override fun initCameraAlgo() {
        Logger.d(TAG, "initCameraAlgo start, skipAlgorithmInit: $skipAlgorithmInit")
        super.initCameraAlgo()
        if (!skipAlgorithmInit && panoRender == null) {
            panoRender = PanoRender()
            panoRender!!.isEnabled = true
            panoRender!!.setPanoCallback(view.panoramaCallback, panoTakenCallback)
            glRendererManager.addLocalRenderer(panoRender!!)
        }
        skipAlgorithmInit = false
        Logger.d(TAG, "initCameraAlgo end")
    }

    override fun uninitCameraAlgo() {
        Logger.d(TAG, "uninitCameraAlgo start")
        // Evaluated before removal, so it is true only when there was nothing to remove.
        skipAlgorithmInit = panoRender == null
        super.uninitCameraAlgo()
        if (panoRender != null) {
            glRendererManager.removeLocalRenderer(panoRender!!)
            panoRender = null
        }
        Logger.d(TAG, "uninitCameraAlgo end, skipAlgorithmInit: $skipAlgorithmInit")

    }

    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        // Every new preview surface starts a camera session on it.
        panoramaCamera?.startSession(surface)
    }

    fun directionSwitch() {
        panoRender?.onDirectionSwitch()
    }

    /**
     * Locks AE and AF so exposure and focus stay fixed across the sweep, and stamps the start time
     * for the capture-duration analytics. Needs panoramaCamera to be set by onCameraOpened first.
     */
    fun startPanoRecording() {
        cameraActivity.onCaptureStart()
        panoRender?.onStartPanoRecording()
        panoramaCamera!!.lockAE()
        panoramaCamera!!.lockAF()
        startTimeInMillis = SystemClock.uptimeMillis()
        AnalyticsHelper.updateVideoFocusWay()
    }

    /**
     * Releases the locks taken in startPanoRecording; panoTakenCallback releases them again when
     * the image arrives.
     */
    fun stopPanoRecording() {
        panoRender?.onStopPanoRecording()
        panoramaCamera!!.unlockAE()
        panoramaCamera!!.unlockAF()
        camera?.cancelAutoFocus()
    }

    override fun isZoomControlEnable(): Boolean {
        return false
    }

    override val isAEControlEnable: Boolean
        get() = false

    override fun getType(): String {
        return "201"
    }

    // Feeds gyroscope data to the panorama renderer and releases the AF lock on noticeable motion
    override fun cancelAutoFocus(event: SensorEvent?) {
        // Only gyroscope events with a sensor attached are handled.
        if (event == null || event.sensor == null || event.sensor.type != Sensor.TYPE_GYROSCOPE) return
        if(panoRender != null){
            panoRender!!.onGySensorChanged(event.timestamp, event.values)
        }
        // Motion is measured against the previous reading in gyroscopes. The AF lock is cancelled
        // only when focus is locked, unlocking is allowed and the shutter is not recording, so a
        // sweep keeps its lock.
        if (event.values != null && MCameraUtils.isGYChangedEnough(gyroscopes, event.values)) {
            if (cameraActivity.focusView.isAFLock && isUnlockEnable && !view.shutterButton.isRecording) {
                camera?.cancelAutoFocus()
            }
        }
        // Stores the three axis values as the baseline for the next comparison.
        for (i in 0..2) {
            gyroscopes[i] = event.values[i]
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun tag(): String {
        return "PanoramaMode"
    }
}
