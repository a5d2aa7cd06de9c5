package standin;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.view.Surface;
import java.util.List;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for an opened camera device. Robolectric opens it (ShadowCameraManager) and makes its
 * capture requests; this adds what the camera code asks of a device beyond that: every session variant
 * it creates (plain, reprocessable with an input Surface, custom with a vendor operating mode, and
 * through a SessionConfiguration) configures as a {@link StandInCaptureSession} that produces frames, a
 * new session closes the previous one, reprocess requests are made from a result, and close() closes the
 * session and reports onClosed through the executor the device was opened with, never inline.
 */
@Implements(CameraDeviceImpl.class)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {

    @RealObject private CameraDeviceImpl device;
    private StandInCaptureSession session;
    private boolean closed;

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
        open(null, callback, StandInCaptureSession.executor(handler));
    }

    @Implementation
    @Override
    protected void createCaptureSession(SessionConfiguration configuration) {
        open(configuration.getInputConfiguration(), configuration.getStateCallback(), configuration.getExecutor());
    }

    @Implementation
    protected void createReprocessableCaptureSession(InputConfiguration input, List<Surface> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) {
        open(input, callback, StandInCaptureSession.executor(handler));
    }

    @Implementation
    protected void createCustomCaptureSession(InputConfiguration input, List<OutputConfiguration> outputs, int operatingMode,
            CameraCaptureSession.StateCallback callback, Handler handler) {
        open(input, callback, StandInCaptureSession.executor(handler));
    }

    private synchronized void open(InputConfiguration input, CameraCaptureSession.StateCallback callback, Executor executor) {
        checkIfCameraClosedOrInError();
        if (session != null) session.close();
        session = new StandInCaptureSession(device, ReflectionHelpers.getField(device, "mCharacteristics"), input, callback, executor);
    }

    @Implementation
    protected CaptureRequest.Builder createReprocessCaptureRequest(TotalCaptureResult inputResult) {
        checkIfCameraClosedOrInError();
        return new CaptureRequest.Builder(inputResult.getNativeCopy(), true, inputResult.getSessionId(), device.getId(), null);
    }

    @Implementation
    @Override
    protected synchronized void close() {
        if (closed) return;
        closed = true;
        if (session != null) session.close();
        session = null;
        Executor executor = ReflectionHelpers.getField(device, "mDeviceExecutor");
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(device, "mDeviceCallback");
        executor.execute(() -> callback.onClosed(device));
    }

    @Implementation
    @Override
    protected synchronized void checkIfCameraClosedOrInError() {
        if (closed) throw new IllegalStateException("CameraDevice was already closed");
    }
}
