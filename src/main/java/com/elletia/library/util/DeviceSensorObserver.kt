package com.elletia.library.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler

/**
 * Listens to the device sensors a mode asks for and hands their events, on [handler]'s thread, to
 * [listener]. Sensors the device lacks are left out.
 */
class DeviceSensorObserver(
    context: Context,
    private val listener: DeviceSensorListener,
    private val sensorInfoList: List<SensorInfo>?,
    private val handler: Handler
) : SensorEventListener {

    interface DeviceSensorListener {
        fun onDeviceSensorChanged(event: SensorEvent?)
    }

    class SensorInfo(val sensorType: Int, val samplingPeriodUs: Int)

    private val sensorManager = context.getSystemService(SensorManager::class.java)

    /** The sensors listened to now, by type. */
    private val sensors = mutableMapOf<Int, Sensor>()

    /** Listens to every sensor of the list. */
    @Synchronized
    fun enable() {
        sensorInfoList?.forEach { enable(it) }
    }

    /** Listens to one more sensor, until [disable]. */
    @Synchronized
    fun enable(sensorInfo: SensorInfo) {
        if (sensors.containsKey(sensorInfo.sensorType)) return
        val sensor = sensorManager?.getDefaultSensor(sensorInfo.sensorType)
        if (sensor == null) {
            Logger.w(TAG, "No sensor of type ${sensorInfo.sensorType}")
        } else if (sensorManager.registerListener(this, sensor, sensorInfo.samplingPeriodUs, handler)) {
            sensors[sensorInfo.sensorType] = sensor
        }
    }

    @Synchronized
    fun disable() {
        sensors.values.forEach { sensorManager?.unregisterListener(this, it) }
        sensors.clear()
    }

    @Synchronized
    fun disable(sensorType: Int) {
        sensors.remove(sensorType)?.let { sensorManager?.unregisterListener(this, it) }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        listener.onDeviceSensorChanged(event)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        private const val TAG = "DeviceSensorObserver"
    }
}
