/*
 * Checks DeviceSensorObserver against Robolectric's shadow SensorManager. Sensors are registered
 * with the shadow first, the observer is enabled with a list of SensorInfo, and then delivered
 * events, temporary enables and disables are verified through hasListener. A requested type the
 * device lacks, light here, gets no listener and no error.
 */
package com.elletia.library.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import com.elletia.library.util.DeviceSensorObserver.SensorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DeviceSensorObserverTest {

    @Test
    fun listensToTheModesSensorsTheDeviceHasUntilDisabled() {
        val context = RuntimeEnvironment.getApplication()
        val sensorManager = shadowOf(context.getSystemService(SensorManager::class.java))
        // The shadow exposes a sensor only after addSensor, so this device has a gyroscope and a
        // rotation vector sensor but no light sensor.
        val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { sensorManager.addSensor(it) }
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { sensorManager.addSensor(it) }
        val events = mutableListOf<SensorEvent?>()
        // The device has no light sensor: it is left out.
        val observer = DeviceSensorObserver(context, object : DeviceSensorObserver.DeviceSensorListener {
            override fun onDeviceSensorChanged(event: SensorEvent?) {
                events += event
            }
        }, listOf(SensorInfo(Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_NORMAL), SensorInfo(Sensor.TYPE_LIGHT, 0)),
            Handler(Looper.getMainLooper()))

        observer.enable()
        // The event carries the registered gyroscope, and the shadow delivers it only to listeners
        // of that sensor, so receiving exactly this event shows the gyroscope listener is in
        // place.
        val shake = SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(floatArrayOf(1f, 0f, 0f)).build()
        sensorManager.sendSensorEventToListeners(shake)
        assertEquals(listOf(shake), events)

        // A sensor added for a while goes again on its own.
        observer.enable(SensorInfo(Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_DELAY_UI))
        assertTrue(sensorManager.hasListener(observer, rotation))
        // Disabling by type removes only the rotation listener; the gyroscope from the initial
        // list stays registered.
        observer.disable(Sensor.TYPE_ROTATION_VECTOR)
        assertFalse(sensorManager.hasListener(observer, rotation))
        assertTrue(sensorManager.hasListener(observer, gyroscope))

        observer.disable()
        // hasListener without a sensor looks across all sensors, so this shows the no-argument
        // disable unregisters every one.
        assertFalse(sensorManager.hasListener(observer))
    }
}
