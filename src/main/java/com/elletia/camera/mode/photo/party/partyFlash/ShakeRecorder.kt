/*
 * Classifies a shake into an integer type from the rotation between the two most recent
 * rotation-vector readings. recordSensorEvent turns each event into a 3x3 rotation matrix on a
 * worker thread, first shifting the old matrix into prevRotationMatrix. getShakeType then measures
 * per-axis angle changes between the two matrices and maps them to a type. Both paths hold the
 * instance lock, and a volatile flag makes worker tasks that run during a classification drop
 * their event.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Trace

import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.ThreadManager
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled

import java.util.Arrays

class ShakeRecorder {

    /**
     * Read by the worker task without the lock, so it can skip the event instead of waiting for
     * getShakeType to release the monitor.
     */
    @Volatile
    private var isGettingShakeType = false

    private val prevRotationMatrix = FloatArray(9)
    private val rotationMatrix = FloatArray(9)
    private val angleChange = FloatArray(3)

    @Synchronized
    fun getShakeType(): Int {
        isGettingShakeType = true
        val profile = AppProfile("ShakeRecorder#getShakeType")
        try {
            profile.start()
            try {
                if (isSystraceEnabled) {
                    Trace.beginSection("ShakeRecorder#getShakeType")
                }
                // Fills angleChange with radian changes between the two matrices, in azimuth,
                // pitch, roll order as the Android API defines; the next lines convert them to
                // degrees in place.
                SensorManager.getAngleChange(angleChange, rotationMatrix, prevRotationMatrix)
                angleChange[0] = Math.toDegrees(angleChange[0].toDouble()).toFloat()
                angleChange[1] = Math.toDegrees(angleChange[1].toDouble()).toFloat()
                angleChange[2] = Math.toDegrees(angleChange[2].toDouble()).toFloat()
                Logger.d(
                    "ShakeRecorder",
                    "getShakeType: angleChange = ${Arrays.toString(angleChange)}"
                )
            } finally {
                if (isSystraceEnabled) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
        // [0] above 50 degrees
        val type = if (angleChange[0] > 50) {
            5
        }
        // otherwise classify by [1]/[2]
        else {
            // Example: [1]=10 and [2]=-25 give -0.4, which falls in the second range and yields 4.
            // If [2] is 0 the ratio is an infinity, giving 1 or 2, or NaN when [1] is also 0; NaN
            // fails every range and reaches the final else.
            val aspectRatio = angleChange[1] / angleChange[2]
            Logger.d(
                "ShakeRecorder",
                "getShakeType: aspectRatio = $aspectRatio"
            )
            // [-∞, -0.6]
            if (aspectRatio >= Float.NEGATIVE_INFINITY && aspectRatio <= -0.6f) {
                1
            }
            // [-0.6, -0.3]
            else if (aspectRatio >= -0.6f && aspectRatio <= -0.3f) {
                4
            }
            // [-0.3, 0.3]
            else if (aspectRatio >= -0.3f && aspectRatio <= 0.3f) {
                3
            }
            // [0.3, 0.6]
            else if (aspectRatio >= 0.3f && aspectRatio <= 0.6f) {
                6
            }
            // [0.6, +∞]
            else if (aspectRatio >= 0.6f && aspectRatio <= Float.POSITIVE_INFINITY) {
                2
            } else {
                3
            }
        }
        Logger.d("ShakeRecorder", "getShakeType: type = $type")
        isGettingShakeType = false
        return type
    }

    fun recordSensorEvent(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
            Logger.d("ShakeRecorder", "recordSensorEvent: ")
            // Cloned because the framework may reuse the event's array after this callback
            // returns, while the worker reads it later.
            val values = event.values.clone()
            ThreadManager.runOnSerialWorkerThread {
                // 正在getShakeType，不记录event
                if (isGettingShakeType) {
                    return@runOnSerialWorkerThread
                }
                val profile = AppProfile("ShakeRecorder#recordSensorEvent")
                return@runOnSerialWorkerThread try {
                    profile.start()
                    try {
                        if (isSystraceEnabled) {
                            Trace.beginSection("ShakeRecorder#recordSensorEvent")
                        }

                        synchronized(this@ShakeRecorder) {
                        // The copy must come first, so the previous orientation survives before
                        // getRotationMatrixFromVector overwrites rotationMatrix.
                        System.arraycopy(
                            rotationMatrix,
                            0,
                            prevRotationMatrix,
                            0,
                            prevRotationMatrix.size
                        )
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, values)
                        }
                    } finally {
                        if (isSystraceEnabled) {
                            Trace.endSection()
                        }
                    }
                } finally {
                    profile.stop()
                }
            }
        }
    }
}
