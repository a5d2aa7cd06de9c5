/*
 * Pairs a camera id with its CameraCharacteristics, logs key capability values when created, and
 * defines equality and hashing over both fields.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.CameraCharacteristics
import com.elletia.library.util.Logger

class MCameraInfo(
    val cameraId: String,

    val cameraCharacteristics: CameraCharacteristics
) {

    init {
        // Each characteristic lookup may yield null. The capabilities array goes through
        // Arrays.toString so its elements are printed, and the safe call prints null when the
        // array is absent.
        Logger.d("MCameraInfo", """Init MCameraInfo:
            camera_id = ${cameraId}
            lens_facing = ${cameraCharacteristics[CameraCharacteristics.LENS_FACING]}
            info_supported_hardware_Level = ${cameraCharacteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]}
            request_max_output_proc = ${cameraCharacteristics[CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC]}
            request_max_output_proc_stalling = ${cameraCharacteristics[CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING]}
            request_available_capabilities = ${
                cameraCharacteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]?.let {
                    java.util.Arrays.toString(it)
                }
            }
            """.trimIndent())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MCameraInfo) return false
        if (cameraId != other.cameraId || cameraCharacteristics != other.cameraCharacteristics) return false
        return true
    }

    override fun hashCode(): Int {
        var result = cameraId.hashCode()
        // The usual multiply-by-31 combination keeps hashCode consistent with equals, since both
        // use the same two fields.
        result = 31 * result + cameraCharacteristics.hashCode()
        return result
    }

    override fun toString(): String = "MCameraInfo(cameraId=$cameraId, cameraCharacteristics=$cameraCharacteristics)"
}
