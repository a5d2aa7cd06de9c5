/*
 * Runs GPU real-time segmentation on incoming frames and reports the resulting mask texture
 * through its callback. On attach it starts its own GLThread, built with the renderer's EGL
 * context, and on that thread creates two mask textures and the segmenter under lock. Detach posts
 * their release to the same thread, then releases the thread. Each onDetect discards any frame
 * still waiting and posts the new one, so only the latest pending frame gets segmented.
 * updateCameraInfo sets the orientation tags that are passed along with the texture and RGBA
 * buffer on every later segmentation call.
 */
package com.elletia.feature.detect

import android.hardware.Camera
import android.media.ExifInterface
import android.os.SystemClock
import com.elletia.feature.gl.GLThread
import com.elletia.feature.gl.GLUtils
import com.elletia.feature.gl.TextureInfo
import com.elletia.feature.render.GLRendererManager
import com.elletia.library.util.Logger
import com.elletia.realtimesegment.MTRealtimeSegmentGPU

class SegmentDetector(isEnabled: Boolean) : DetectorManager.Detector {
    companion object {
        const val TAG = "SegmentDetector"
    }

    override var isEnabled = isEnabled

    private var faceParams: DetectorManager.FaceParams = DetectorManager.FaceParams(0, null)

    private var glThread: GLThread? = null
    /**
     * With the default RGB_TEX, updateRGBData delivers frames here, and updateCameraInfo makes
     * rgbaExif equal to textureExif.
     */
    override var triggerType: Int = DetectorManager.TRIGGER_TYPE_RGB_TEX

    private var detectorCallBack: DetectorManager.DetectorCallBack<TextureInfo>? = null
    private var mRealtimeSegment: MTRealtimeSegmentGPU? = null

    private var textureExif = ExifInterface.ORIENTATION_NORMAL
    private var rgbaExif = ExifInterface.ORIENTATION_NORMAL
    /**
     * rotation is derived from the camera facing and orientation and is used only to choose
     * rgbaExif.
     */
    private var mCamId = 0// 0:BACK 1:FRONT
    private var rotation = 0

    override fun <T> setDetectorCallBack(
        detectorCallBack: DetectorManager.DetectorCallBack<T>
    ) {
        // The cast is unchecked, so callers must pass a DetectorCallBack<TextureInfo>, because
        // onDetectResult always receives a TextureInfo.
        this.detectorCallBack = detectorCallBack as DetectorManager.DetectorCallBack<TextureInfo>
    }

    private val lock = Any()
    private var detectorManager: DetectorManager? = null
    private var glRendererManager: GLRendererManager? = null
    /**
     * Single-element arrays hold GL texture names; a value of 0 means no texture has been created
     * yet.
     */
    private var mFabbyMask: IntArray? = IntArray(1)
    /**
     * Fixed mask size, passed to the segmenter as the output size and reported in TextureInfo.
     */
    private val mFabbyMaskWidth = 480
    private val mFabbyMaskHeight = 640
    private var mEmptyFabbyMask: IntArray? = IntArray(1) // 需给予一张empty wuliao
    private val mEmptyFabbyMaskWidth = 10
    private val mEmptyFabbyMaskHeight = 10
    private var textureInfo: TextureInfo? = null
    private val frameToken = Any()

    /**
     * The arrays are recreated if a detach nulled them. Because of the id > 0 check, a second call
     * does not create the textures again; both textures are created together, so checking
     * mFabbyMask alone covers both.
     */
    private fun createFabbyMaskTexture() {
        if (mFabbyMask == null) mFabbyMask = IntArray(1)
        if (mEmptyFabbyMask == null) mEmptyFabbyMask = IntArray(1)
        if (mFabbyMask!![0] > 0) return
        GLUtils.createTextures2D(mFabbyMask!!, mFabbyMaskWidth, mFabbyMaskHeight)
        GLUtils.createTextures2D(mEmptyFabbyMask!!, mEmptyFabbyMaskWidth, mEmptyFabbyMaskHeight)
    }


    override fun onAttach(detectorManager: DetectorManager) {
        this.detectorManager = detectorManager
        this.glRendererManager = detectorManager.glRendererManager
        // Needs glRendererManager and its eglContext to be non-null at attach time, or the !!
        // throws.
        glThread = GLThread(TAG, glRendererManager!!.eglContext!!)
        // Setup runs on the detector's thread, so frames that arrive before it finishes return
        // early while mRealtimeSegment is still null.
        glThread!!.handler?.post {
            synchronized(lock) {
                createFabbyMaskTexture()
                mRealtimeSegment = MTRealtimeSegmentGPU(
                    "/system/etc/camera_material/ar/model/segment/rh1.0.5_35d7.bin",
                    "/system/etc/camera_material/ar/model/segment/shader.bin",
                    null
                )
            }
        }
    }

    override fun onDetach(detectorManager: DetectorManager) {
        // Deletion is posted so the textures and segmenter are freed on the thread that created
        // them.
        glThread!!.handler?.post {
            synchronized(lock) {
                mFabbyMask?.let { GLUtils.deleteTextures(1, it) }
                mFabbyMask = null
                mEmptyFabbyMask?.let { GLUtils.deleteTextures(1, it) }
                mEmptyFabbyMask = null
                mRealtimeSegment?.release()
                mRealtimeSegment = null
                textureInfo = null
            }
        }
        detectorManager.let { this.detectorManager = null }
        glThread!!.release()

        // With the callback cleared, any frame task that runs afterwards returns at the null
        // check.
        detectorCallBack = null
    }

    override fun onDetect(detectorParams: DetectorManager.DetectorParams) {
        // Dropping queued work tagged with frameToken means that when segmentation is slower than
        // the frame rate, stale frames are discarded instead of piling up.
        glThread!!.handler?.removeCallbacksAndMessages(frameToken)
        // Posting at the current uptime, tagged with frameToken, runs the frame as soon as
        // possible while keeping it removable by the next onDetect.
        glThread!!.handler?.postAtTime(frame@{
            if (detectorCallBack == null || mRealtimeSegment == null || faceParams == null) return@frame

            // The row stride is width * 4, so the buffer must be 4 bytes per pixel; for a width of
            // 720 that is 2880 bytes per row. The result is written into the mFabbyMask texture.
            mRealtimeSegment!!.RunWithGlTextrueAndRGBA(
                detectorParams.textureId,
                textureExif,
                mFabbyMask!![0],
                mFabbyMaskWidth, mFabbyMaskHeight,
                detectorParams.rgbBuffer,
                rgbaExif,
                true,
                detectorParams.width * 4, detectorParams.width, detectorParams.height
            )

            // A single TextureInfo is built once and reused, so every callback receives the same
            // object pointing at the same mask texture.
            if (textureInfo == null) {
                textureInfo = TextureInfo()
                textureInfo?.textureID = mFabbyMask!![0]
                textureInfo?.width = mFabbyMaskWidth
                textureInfo?.height = mFabbyMaskHeight
            }
            detectorCallBack?.onDetectResult(textureInfo!!)
        }, frameToken, SystemClock.uptimeMillis())
    }

    /**
     * The result depends on triggerType at call time, so a later change to triggerType does not
     * recompute rgbaExif until this is called again.
     */
    fun updateCameraInfo(camId: Int, orientation: Int) {
        Logger.d(TAG, "[updateCameraInfo] camId = $camId, orientation = $orientation")
        mCamId = camId
        // For orientation 0, the front camera gives (270 - 0 + 360) % 360 = 270 and the back
        // camera gives (90 + 0) % 360 = 90. Any other camId gives 0.
        rotation =
            if (camId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                (270 - orientation + 360) % 360
            } else if (camId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                (90 + orientation) % 360
            } else {
                0
            }

        // Only exact multiples of 90 map to a rotation tag; any other value falls back to NORMAL.
        textureExif = when (orientation) {
            0 -> ExifInterface.ORIENTATION_NORMAL
            90 -> ExifInterface.ORIENTATION_ROTATE_90
            180 -> ExifInterface.ORIENTATION_ROTATE_180
            270 -> ExifInterface.ORIENTATION_ROTATE_270
            else -> ExifInterface.ORIENTATION_NORMAL
        }

        // Otherwise the back camera maps each rotation to a plain rotation tag, and the front
        // camera maps it to the mirrored counterpart. For example, at orientation 0 the back
        // camera gets rotation 90 and ROTATE_90, while the front camera gets rotation 270 and
        // TRANSVERSE.
        rgbaExif = if ((triggerType == DetectorManager.TRIGGER_TYPE_RGB_TEX)) {
            textureExif
        } else {
            when (rotation) {
                0 -> {
                    if (camId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        ExifInterface.ORIENTATION_NORMAL
                    } else {
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                    }
                }
                90 -> {
                    if (camId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        ExifInterface.ORIENTATION_ROTATE_90
                    } else {
                        ExifInterface.ORIENTATION_TRANSPOSE
                    }
                }
                180 -> {
                    if (camId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        ExifInterface.ORIENTATION_ROTATE_180
                    } else {
                        ExifInterface.ORIENTATION_FLIP_VERTICAL
                    }
                }
                270 -> {
                    if (camId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        ExifInterface.ORIENTATION_ROTATE_270
                    } else {
                        ExifInterface.ORIENTATION_TRANSVERSE
                    }
                }
                else -> ExifInterface.ORIENTATION_NORMAL
            }
        }
    }
}
