/*
 * Computes a crop rectangle centred on the sensor's active array, whose size is the array size
 * divided by the zoom factor. update changes the factor, and each get call recomputes a new Rect
 * from it.
 */
package com.elletia.library.mcamera.zoom

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.Updatable

class ZoomedCropRegion : Provider<Rect>, Updatable<Float> {
    private val sensorArrayArea: Rect
    private var zoom: Float

    constructor(sensorArrayArea: Rect, zoom: Float) {
        this.sensorArrayArea = sensorArrayArea
        this.zoom = zoom
    }

    /**
     * Reads the active array size from the camera characteristics; !! throws if the key is absent.
     */
    constructor(cameraInfo: MCameraInfo, zoom: Float = 1f) : this(
        cameraInfo.cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!,
        zoom
    )

    override fun update(value: Float) {
        zoom = value
    }

    override fun get(): Rect {
        val midPointX: Int = sensorArrayArea.width() / 2
        val midPointY: Int = sensorArrayArea.height() / 2
        // Half-extents: for a 4000x3000 array at zoom 2, deltaX is 1000 and deltaY is 750, which
        // gives Rect(1000, 750, 3000, 2250).
        val deltaX = (0.5f * sensorArrayArea.width() / zoom).toInt()
        val deltaY = (0.5f * sensorArrayArea.height() / zoom).toInt()

        return Rect(
            midPointX - deltaX, midPointY - deltaY,
            midPointX + deltaX, midPointY + deltaY
        )
    }
}
