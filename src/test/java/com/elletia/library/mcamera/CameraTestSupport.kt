package com.elletia.library.mcamera

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Camera characteristics as a device reports them. */
fun characteristics(facing: Int, sensorOrientation: Int, activeArray: Rect): CameraCharacteristics =
    ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(it).set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation)
        shadowOf(it).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray)
    }

/** Opens camera "0" through [MCameraManager] on the device stand-in; [closeCamera] it after the test. */
fun openCamera(): MCameraDevice {
    val context = RuntimeEnvironment.getApplication()
    MCameraManager.init(context, false)
    val opened = LinkedBlockingQueue<MCameraDevice>()
    MCameraManager.openCamera("0", object : MCameraDevice.StateCallback {
        override fun onOpened(device: MCameraDevice) = opened.put(device)
        override fun onDisconnected(device: MCameraDevice) {}
        override fun onError(device: MCameraDevice, error: Int) {}
        override fun onClosed(device: MCameraDevice) {}
    })
    return opened.poll(5, TimeUnit.SECONDS)!!
}

/**
 * Closing ends on the camera threads when onClosed comes back on the callback thread. That has to
 * happen before the test ends: Robolectric would drop it, and the next open would wait for ever.
 */
fun closeCamera(device: MCameraDevice) {
    device.close()
    val deadline = System.currentTimeMillis() + 5000
    while (!device.isClosed && System.currentTimeMillis() < deadline) Thread.sleep(5)
}

/** Records what the commands submit; [answer] may report results of a one-shot capture. */
class RecordingSession(private val answer: (Request) -> Unit = {}) : MCameraCaptureSession {
    val captures = mutableListOf<Request>()
    val repeating = mutableListOf<Request>()

    override val inputSurface: Surface? = null

    override fun capture(request: Request): Int {
        captures += request
        answer(request)
        return captures.size
    }

    override fun captureBurst(requests: List<Request>, repeating: Boolean) = -1

    override fun setRepeatingRequest(request: Request): Int {
        repeating += request
        return repeating.size
    }

    override fun abortCaptures() {}

    override fun close() {}
}

/** A frame's total result: the request it answers and the values the device reported. */
class FakeResult(
    request: Request,
    override val frameNumber: Long,
    private val values: Map<CaptureResult.Key<*>, Any>
) : MTotalCaptureResult {
    override val request = request.captureRequestBuilder!!.build()

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: CaptureResult.Key<T>) = values[key] as T?

    override val totalCaptureResult: TotalCaptureResult get() = throw UnsupportedOperationException()

    override fun setMultiShotJpegName(multiShotJpegName: String?) {}

    override fun setMultiShotJpegDate(multiShotJpegDate: Long?) {}

    /** Hands this result to the request's callbacks, as the session's callback thread does. */
    fun deliver(session: MCameraCaptureSession, request: Request) =
        request.captureCallback.onCaptureCompleted(session, this.request, this)
}
