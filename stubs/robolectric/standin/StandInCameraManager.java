/*
 * Every camera gets the same fixed characteristics except its facing, sensor orientation and
 * active-array size. A platform CameraManager instead reads each camera's own characteristics from
 * the camera service. Flash is reported only for back cameras.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's camera service: the cameras this device reports. There is no camera under
 * Robolectric, so each new CameraManager lists the ids the modes open ("0" back, "1" front, "21" the
 * vendor's party and night camera, "61" the movie mode's back camera, "2" to "4" the tuning sensors)
 * with the characteristics the code reads. Robolectric's own ShadowCameraManager keeps opening them;
 * a test may still add or replace a camera with addCamera.
 */
@Implements(CameraManager.class)
public class StandInCameraManager extends ShadowCameraManager {

    @RealObject private CameraManager realManager;

    @Implementation
    protected void __constructor__(Context context) {
        Shadow.invokeConstructor(CameraManager.class, realManager, ClassParameter.from(Context.class, context));
        add("0", CameraMetadata.LENS_FACING_BACK, 90, 4000, 3000);
        add("1", CameraMetadata.LENS_FACING_FRONT, 270, 3264, 2448);
        add("21", CameraMetadata.LENS_FACING_BACK, 90, 4000, 3000);
        add("61", CameraMetadata.LENS_FACING_BACK, 90, 4000, 3000);
        add("2", CameraMetadata.LENS_FACING_BACK, 90, 3280, 2464);
        add("3", CameraMetadata.LENS_FACING_BACK, 90, 3280, 2464);
        add("4", CameraMetadata.LENS_FACING_BACK, 90, 5184, 3880);
    }

    /** Registers a camera unless this test run has it already (every CameraManager shares the list). */
    private void add(String id, int facing, int orientation, int width, int height) {
        try {
            if (!Arrays.asList(getCameraIdList()).contains(id)) addCamera(id, characteristics(facing, orientation, width, height));
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static CameraCharacteristics characteristics(int facing, int orientation, int width, int height) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, width, height));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, 3);
        shadow.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING, 1);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams(width, height));
        return characteristics;
    }

    /** The full sensor size first, then the usual smaller ones, for preview, JPEG and YUV outputs. */
    private static StreamConfigurationMap streams(int width, int height) {
        List<int[]> sizes = new ArrayList<>(List.of(new int[] {width, height}));
        for (int[] size : new int[][] {{3264, 2448}, {1920, 1080}, {1440, 1080}, {1280, 720}, {640, 480}}) {
            if (size[0] < width) sizes.add(size);
        }
        int[] formats = {0x22 /* HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED */, 0x21 /* HAL_PIXEL_FORMAT_BLOB */,
                ImageFormat.YUV_420_888};
        List<StreamConfiguration> configurations = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        for (int format : formats) {
            for (int[] size : sizes) {
                configurations.add(new StreamConfiguration(format, size[0], size[1], false));
                durations.add(new StreamConfigurationDuration(format, size[0], size[1], 33_333_333L));
            }
        }
        configurations.add(new StreamConfiguration(ImageFormat.YUV_420_888, width, height, true));
        return new StreamConfigurationMap(configurations.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]), new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
    }
}
