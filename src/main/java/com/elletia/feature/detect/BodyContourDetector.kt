package com.elletia.feature.detect

import android.graphics.RectF
import android.hardware.Camera
import android.media.ExifInterface
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.renvozo.core.mtbodycontour.MTBodyContourBox
import com.renvozo.core.mtbodycontour.MTBodyContourDetector
import com.renvozo.core.mtbodycontour.MTBodyContourPoint
import com.elletia.bodydetect.BodyContourInfo
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.util.Logger

/**
 * Controls body detection on [DetectorManager]
 */
class BodyContourDetector(private val detectorType: Int) : DetectorManager.Detector {
    /**
     * Backing field for triggerType. The value 2 picks the orientation-only exif mapping in
     * updateCameraInfo and always turns on the face-containment test in checkBodyContourAvailable.
     */
    private var triggerKind: Int = 2
    private var enabled = false

    /**
     * The detector and the two result holders below are created together in createDetector and
     * released together in releaseDetector. Each run() call writes its points and box into the
     * holders.
     */
    private var mtBodyContourDetector: MTBodyContourDetector? = null
    private var mtBodyContourPoint: MTBodyContourPoint? = null
    private var mtBodyContourBox: MTBodyContourBox?= null
    private var bReadFlag = true // 判断是否为读模式，决定是否进行预处理
    /**
     * Counts consecutive checked frames where the first face lies outside the body box. It goes
     * back to 0 when the face is inside again.
     */
    private var multiPersonCheck: Int = 0

    companion object {
        const val TAG = "BodyContourDetector"

        const val BODY_DETECTOR_TYPE_PHOTO = 0
        const val BODY_DETECTOR_TYPE_VIDEO = 1

        /**
         * Example: after 5 missed frames in a row, multiPersonCheck is 5, 5 < 5 is false, and
         * results stop until a face falls inside the box again.
         */
        const val BODY_DETECTOR_MULTI_PERSON_JUDGE = 5

        const val MT_BODY_MODEL_PATH: String = "/system/etc/camera_material/bodyModels/realtime"

        // Frames to drop after a camera switch
        const val BODY_DETECTOR_DROP_CNT_FRONT_CAM = 2
        /**
         * Picked by resetDetector: camera id 1 gets the front count, every other id gets this one.
         */
        const val BODY_DETECTOR_DROP_CNT_BACK_CAM = 1
    }

    override var triggerType: Int
        get() = triggerKind
        set(value) { triggerKind = value }

    /**
     * When the debug flag is set, the detector stays enabled whatever value is assigned.
     */
    override var isEnabled: Boolean
        get() = enabled
        set(value) { enabled = if (DebugInfo.IS_BODY_DETECT_ENABLED) true else value }

    private var needDropCnt = 0 // 每次数据更新都需要丢帧适应出数据

    private var detectorCallBack: DetectorManager.DetectorCallBack<BodyContourInfo>? = null

    /**
     * Decides whether the frame's contour is reported, using the bodyContourInfo that onDetect has
     * just filled in. Box index 4 is read as the score. Indices 0 to 3 are pixel left, top, right
     * and bottom, which are scaled to 0..1 so they can be compared with the face's viewBounds.
     */
    private fun checkBodyContourAvailable(faceData: List<FaceData>?): Boolean {
        // The setting is a percentage: a value of 50 gives 0.5, and the score must be strictly
        // greater.
        val passScore = DebugInfo.BODY_INFO_PASS_SCORE / 100f
        val bodyScore = if (bodyContourInfo?.bodyContourBox?.isNotEmpty() == true) bodyContourInfo!!.bodyContourBox[4] else 0f

        // Containment is only tested for trigger type 2, or when the frame is ROTATE_90 or
        // TRANSVERSE.
        val needCheckContains = triggerType == 2 ||
                rgbaExif == ExifInterface.ORIENTATION_ROTATE_90 ||
                rgbaExif == ExifInterface.ORIENTATION_TRANSVERSE

        if (bodyContourInfo == null
            || bodyContourInfo!!.bodyContourBox == null
            || bodyScore <= passScore) {
            if (DebugInfo.IS_DEBUG_LOGGABLE) {
                Logger.w(TAG, "checkBodyContourAvailable no pass! passScore: $passScore bodyScore: $bodyScore needCheckContains: $needCheckContains")
            }
            return false
        }

        // A body that passes the score, with no face or no containment test, is accepted without
        // touching multiPersonCheck.
        if (faceData == null || faceData.isEmpty() || !needCheckContains) {
            return true
        }
        // "contain" trick
        val contourBox = RectF(bodyContourInfo!!.bodyContourBox[0] / bodyContourInfo!!.width,
                bodyContourInfo!!.bodyContourBox[1] / bodyContourInfo!!.height,
                bodyContourInfo!!.bodyContourBox[2] / bodyContourInfo!!.width,
                bodyContourInfo!!.bodyContourBox[3] / bodyContourInfo!!.height);

        // A face whose top is at or above 0.01 is treated the same as a contained face.
        if (contourBox.contains(faceData[0].viewBounds) || faceData[0].viewBounds.top <= 0.01f) {
            multiPersonCheck = 0;
        } else {
            ++multiPersonCheck;
        }

        if (DebugInfo.IS_DEBUG_LOGGABLE) {
            Logger.d(TAG, "checkBodyContourAvailable multiPersonCheck: $multiPersonCheck faceRect: ${faceData[0].viewBounds} contourBox: $contourBox")
        }

        return multiPersonCheck < BODY_DETECTOR_MULTI_PERSON_JUDGE
    }

    override fun <T> setDetectorCallBack(detectorCallBack: DetectorManager.DetectorCallBack<T>) {
        // The cast is unchecked because of type erasure, so callers must supply a callback typed
        // for BodyContourInfo; nothing is verified here.
        this.detectorCallBack = detectorCallBack as DetectorManager.DetectorCallBack<BodyContourInfo>
    }

    /**
     * Runs on the detect thread. If create() returns null, the detector field stays null and every
     * frame task returns early. Photo type selects image mode in switchModel, and the fifth model
     * argument is passed as null.
     */
    private fun createDetector() {
        Logger.w(TAG, "createDetector +")
        val isImageMode = detectorType == BODY_DETECTOR_TYPE_PHOTO
        mtBodyContourPoint = MTBodyContourPoint.create()
        mtBodyContourBox = MTBodyContourBox.create()
        mtBodyContourDetector = MTBodyContourDetector.create()?.apply {
            switchModel("${MT_BODY_MODEL_PATH}/ct_contour.manis",
                    "${MT_BODY_MODEL_PATH}/ct_pose.manis",
                    "${MT_BODY_MODEL_PATH}/ct_detectA.manis",
                    "${MT_BODY_MODEL_PATH}/ct_detectB.manis",
                    null, isImageMode);
        }
        Logger.w(TAG, "createDetector -")
    }

    private fun releaseDetector() {
        Logger.w(TAG, "releaseDetector +")
        mtBodyContourDetector?.release()
        mtBodyContourPoint?.release()
        mtBodyContourBox?.release()
        Logger.w(TAG, "releaseDetector -")
    }

    /**
     * Frame index handed to run() and increased on every run call. A value of 0 means no frame has
     * run since the last reset, which makes resetDetector do nothing.
     */
    private var detectFrameCnt = 0

    /**
     * Called when the camera changes. Pending frames are cleared, then the rebuild is posted to
     * the detect thread, so it waits for any task already running. The callback hears
     * onDetectorReset only after the new detector exists. needDropCnt is set at once on the
     * caller's thread.
     */
    private fun resetDetector() {
        if (detectFrameCnt != 0) {
            detectFrameCnt = 0
            detectHandler?.removeCallbacksAndMessages(null)
            detectHandler?.post {
                releaseDetector()
                createDetector()
                detectorCallBack?.onDetectorReset()
            }
            needDropCnt = if (camId == 1) BODY_DETECTOR_DROP_CNT_FRONT_CAM else BODY_DETECTOR_DROP_CNT_BACK_CAM
            Logger.w(TAG, "[updateCameraInfo] need drop contour data $needDropCnt")
        }
    }

    /**
     * Held around creation and release. Frame tasks do not take it; they run one at a time on the
     * same handler thread.
     */
    private val lock = Any()
    private var bodyContourInfo: BodyContourInfo? = null
    private var detectThread: HandlerThread? = null
    private var detectHandler: Handler? = null
    /**
     * Marks frame tasks so that a new frame removes an older one that has not started yet. Only
     * the newest pending frame is processed.
     */
    private val frameToken = Any()

    /**
     * The thread and handler are reused if they already exist. Creation is posted, so frame tasks
     * posted later queue behind it.
     */
    override fun onAttach(detectorManager: DetectorManager) {
        Logger.w(TAG, "onAttach +")
        super.onAttach(detectorManager)

        if (detectThread == null) {
            detectThread = HandlerThread("BodyContourDetector").apply {
                start()
            }
        }
        if (detectHandler == null) {
            detectHandler = Handler(detectThread!!.looper)
        }
        detectHandler!!.post {
            synchronized(lock) {
                createDetector()
            }
        }
        Logger.w(TAG, "onAttach -")
    }

    override fun onDetach(detectorManager: DetectorManager) {
        Logger.w(TAG, "onDetach +")
        super.onDetach(detectorManager)
        // Pending frames are dropped and release is queued. quitSafely still runs that release
        // before the looper stops, and join waits at most 150 ms.
        detectHandler!!.removeCallbacksAndMessages(null)
        detectHandler!!.post {
            synchronized(lock) {
                releaseDetector()
            }
        }

        if (detectThread != null) {
            try {
                detectThread?.quitSafely()
                detectThread?.join(150)
                detectThread = null
            } catch (e: InterruptedException) {
                Logger.e(TAG, "body detector thread release failed, exception: " + e.message)
            }
        }
        // With the handler gone, later onDetect calls post nothing.
        detectHandler = null
        Logger.w(TAG, "onDetach -")
    }

    /**
     * Called for each frame on the caller's thread. The task captures detectorParams, so the
     * buffer is read when the task runs, not when it is posted.
     */
    override fun onDetect(detectorParams: DetectorManager.DetectorParams) {
        if (detectorParams.rgbBuffer == null) {
            return
        }

        // Disabled when inacceptable number of people detected.
        if ((detectorParams.faceData?.size ?: 0) > 1) {
            return
        }

        detectHandler?.removeCallbacksAndMessages(frameToken)
        // Posting with the current uptime and the token puts the task in the queue at once, and
        // the next frame can still remove it.
        detectHandler?.postAtTime(post@{
            if (DebugInfo.IS_DEBUG_LOGGABLE) {
                Logger.d(TAG, "onDetectResult start with detectorCallBack(" + (detectorCallBack != null) + ") mtBodyContourDetector(" + (mtBodyContourDetector != null) + ')')
            }
            if (detectorCallBack == null || mtBodyContourDetector == null) {
                return@post
            }

            if (DebugInfo.IS_DEBUG_LOGGABLE) {
                Logger.d(TAG, "onDetectResult run with width:${detectorParams.width} height:${detectorParams.height} rgbaExif:$rgbaExif")
            }

            // Use rgba data from mcamera callback.
            mtBodyContourDetector?.run(
                    detectorParams.rgbBuffer, detectorParams.width, detectorParams.height, detectorParams.width * 4,
                    rgbaExif, mtBodyContourPoint, mtBodyContourBox, detectFrameCnt++, bReadFlag)

            // Get data from detector & update the bodyContourInfo
            if (bodyContourInfo == null) {
                bodyContourInfo = BodyContourInfo()
                bodyContourInfo!!.detectorType = detectorType
            }

            // Drop the invalid frame data.
            if (detectFrameCnt < needDropCnt) {
                for (i in 0..needDropCnt) {
                    mtBodyContourDetector?.run(
                            detectorParams.rgbBuffer, detectorParams.width, detectorParams.height, detectorParams.width * 4,
                            rgbaExif, mtBodyContourPoint, mtBodyContourBox, detectFrameCnt++, bReadFlag)
                    Logger.w(TAG, "onDetectResult drop invalid bodyInfo frameCnt: $detectFrameCnt needDropCnt: $needDropCnt")
                }
                bodyContourInfo?.bodyNum = 0
                detectorCallBack?.onDetectResult(bodyContourInfo)
                return@post
            }

            val bodyContourBox = mtBodyContourBox?.bodyContourBox
            val bodyContourPoint = mtBodyContourPoint?.bodyContourPoint

            // initializing body contour size
            if (rgbaExif == ExifInterface.ORIENTATION_ROTATE_90
                || rgbaExif == ExifInterface.ORIENTATION_ROTATE_270
                || rgbaExif == ExifInterface.ORIENTATION_TRANSPOSE
                || rgbaExif == ExifInterface.ORIENTATION_TRANSVERSE
            ) {
                bodyContourInfo?.width = detectorParams.height
                bodyContourInfo?.height = detectorParams.width
            } else {
                bodyContourInfo?.width = detectorParams.width
                bodyContourInfo?.height = detectorParams.height
            }

            // No body until the contour passes the check
            bodyContourInfo?.bodyNum = 0

            bodyContourInfo?.bodyContourBox = bodyContourBox
            bodyContourInfo?.bodyContourPoint = bodyContourPoint

            if (checkBodyContourAvailable(detectorParams.faceData)) {
                bodyContourInfo?.bodyNum = 1
                detectorCallBack?.onDetectResult(bodyContourInfo)
            }
        }, frameToken, SystemClock.uptimeMillis())
    }

    /**
     * These three fields are written by updateCameraInfo on the caller's thread and read by frame
     * tasks on the detect thread, without the lock.
     */
    private var rgbaExif = ExifInterface.ORIENTATION_NORMAL
    private var rotation = 0
    private var camId = Camera.CameraInfo.CAMERA_FACING_BACK

    /**
     * Updates the camera id and derives the rotation and rgba exif used for detection.
     */
    fun updateCameraInfo(camId: Int, orientation: Int) {
        if (this.camId != camId) {
            this.camId = camId
            resetDetector()
        }

        rotation =
            when (camId) {
                // Adding 360 keeps the value from going negative for orientations from 0 to 359.
                Camera.CameraInfo.CAMERA_FACING_FRONT -> (270 - orientation + 360) % 360
                Camera.CameraInfo.CAMERA_FACING_BACK -> (orientation + 90) % 360
                else -> 0
            }

        if (triggerType == 2) {
            // This branch ignores the camera and the derived rotation. Any orientation other than
            // 90, 180 or 270 maps to NORMAL.
            rgbaExif = when (orientation) {
                90 -> ExifInterface.ORIENTATION_ROTATE_90
                180 -> ExifInterface.ORIENTATION_ROTATE_180
                270 -> ExifInterface.ORIENTATION_ROTATE_270
                else -> ExifInterface.ORIENTATION_NORMAL
            }
        } else {
            // The back camera gets the plain rotation, and every other camera gets the mirrored
            // counterpart.
            rgbaExif = when (this.rotation) {
                90 -> if (camId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    ExifInterface.ORIENTATION_ROTATE_90
                } else {
                    ExifInterface.ORIENTATION_TRANSPOSE
                }

                180 -> if (camId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    ExifInterface.ORIENTATION_ROTATE_180
                } else {
                    ExifInterface.ORIENTATION_FLIP_VERTICAL
                }

                270 -> if (camId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    ExifInterface.ORIENTATION_ROTATE_270
                } else {
                    ExifInterface.ORIENTATION_TRANSVERSE
                }

                0 -> if (camId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    ExifInterface.ORIENTATION_NORMAL
                } else {
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                }

                else -> ExifInterface.ORIENTATION_NORMAL
            }
        }

        Logger.d(TAG, "[updateCameraInfo] camId=$camId rotation=$rotation rgbaExif=$rgbaExif  triggerType=$triggerType")
    }

}
