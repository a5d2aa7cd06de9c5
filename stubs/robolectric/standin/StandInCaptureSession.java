/*
 * Queued requests run one per tick of a single daemon sensor thread. The queues are read under the
 * session's lock, and callbacks are posted outside it. Unlike a platform session, nothing about
 * the outputs is checked, so configuration never fails and onConfigureFailed is never reported.
 */
package standin;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera device's request pipeline behind one capture session (what the camera HAL
 * does). A sensor thread takes one request per frame, about 30 a second: the next one-shot capture or
 * burst request, else the next of the repeating request or burst, until it is stopped, aborted or the
 * session closes. For each it reports onCaptureStarted, queues the frame on every target (a preview
 * SurfaceTexture or a recorder's input surface gets it with its timestamp; an ImageReader gets a JPEG or
 * YUV image made from {@link StandInPicture}, a reprocess request's from its input image, stamped with
 * the result's timestamp; a JPEG carries the request's JPEG_ORIENTATION in its EXIF, and one whose request
 * names a file for the vendor multi-shot also goes to the vendor camera service, stubs/native/hidl.c), then
 * reports onCaptureCompleted with a TotalCaptureResult: the request's own values echoed back, the frame
 * number and timestamp, AF and AE states that converge as the triggers ask, the flash state, no faces, and
 * the vendor statistics a normally lit scene gives. Callbacks go through the handler or executor the caller
 * passed, never inline.
 */
final class StandInCaptureSession extends CameraCaptureSession {

    private static final String TAG = "StandInCamera";
    private static final long FRAME_NANOS = 33_333_333L;
    private static final AtomicInteger sessionIds = new AtomicInteger();
    private static final Map<Surface, StandInCaptureSession> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());

    // Vendor result tags this device reports, by the names of its vendor tag table.
    private static final CaptureResult.Key<Integer> CCT = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlCCT", int.class);
    private static final CaptureResult.Key<Float> LUX_INDEX = new CaptureResult.Key<>("com.qti.chi.statsaec.AecLux", float.class);
    private static final CaptureResult.Key<Float> EXPOSURE_INDEX = new CaptureResult.Key<>("vendor.meitu.frame_expindex", float.class);
    private static final CaptureResult.Key<Float> ADRC_GAIN = new CaptureResult.Key<>("vendor.meitu.preview_adrc_gain", float.class);
    private static final CaptureResult.Key<Boolean> HDR_DETECTED = new CaptureResult.Key<>("vendor.meitu.predetect_enable", boolean.class);
    private static final CaptureResult.Key<Integer> ISO = new CaptureResult.Key<>("vendor.meitu.frame_iso", int.class);
    private static final CaptureResult.Key<Integer> QUEUED_SHOTS = new CaptureResult.Key<>("vendor.meitu.multishot_queued_cnt", int.class);
    private static final CaptureResult.Key<byte[]> FACE_INFO = new CaptureResult.Key<>("vendor.meitu.face_info", byte[].class);
    private static final CaptureResult.Key<byte[]> EYE_FACE_INFO = new CaptureResult.Key<>("vendor.meitu.close_eye_face_info", byte[].class);
    // Vendor request tags the vendor camera service reads: the file a multi-shot still is to be saved as, the party flash frame,
    // and the burst, whose frames the app saves itself.
    private static final CaptureRequest.Key<byte[]> JPEG_NAME = new CaptureRequest.Key<>("vendor.meitu.multishot_jpg_path", byte[].class);
    private static final CaptureRequest.Key<Byte> PARTY_SHOT = new CaptureRequest.Key<>("vendor.meitu.party_shot_times", byte.class);
    private static final CaptureRequest.Key<Byte> CONTINUE_SHOT = new CaptureRequest.Key<>("vendor.meitu.continute_shot_enable", byte.class);

    static {
        System.loadLibrary("MeituHidlClientJNI");
    }

    private final CameraDevice device;
    /** Set when Robolectric resets the camera service after a test that left the camera open. */
    private final AtomicBoolean deviceClosing;
    private final CameraCharacteristics characteristics;
    private final StateCallback stateCallback;
    private final Executor stateExecutor;
    private final Surface inputSurface;
    private final int sessionId = sessionIds.getAndIncrement();
    private final ScheduledExecutorService sensor;
    private final Deque<Submitted> captures = new ArrayDeque<>();
    private final Deque<Input> inputs = new ArrayDeque<>();
    private List<Submitted> repeating;
    private int repeatingNext;
    private long repeatingLastFrame = -1;
    private int sequences;
    private long frames;
    private volatile boolean closed;
    private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE, afFrames = 3;
    private int aeState = CaptureResult.CONTROL_AE_STATE_SEARCHING, aeFrames = 3;

    /** A session on these outputs; reprocessable when {@code input} is given. Reports onConfigured. */
    StandInCaptureSession(CameraDevice device, CameraCharacteristics characteristics, InputConfiguration input,
            StateCallback stateCallback, Executor stateExecutor) {
        this.device = device;
        deviceClosing = ReflectionHelpers.getField(device, "mClosing");
        this.characteristics = characteristics;
        this.stateCallback = stateCallback;
        this.stateExecutor = stateExecutor;
        inputSurface = input == null ? null : new Surface();
        if (inputSurface != null) inputSurfaces.put(inputSurface, this);
        sensor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, TAG + "Sensor-" + sessionId);
            thread.setDaemon(true);
            return thread;
        });
        sensor.scheduleAtFixedRate(this::frame, FRAME_NANOS, FRAME_NANOS, TimeUnit.NANOSECONDS);
        // onConfigured and onReady are posted at once, and neither onReady again nor onActive is
        // ever posted. A platform session reports onActive while requests run and onReady each
        // time it goes idle, for instance after abortCaptures.
        stateExecutor.execute(() -> stateCallback.onConfigured(this));
        stateExecutor.execute(() -> stateCallback.onReady(this));
    }

    /** Hands a still JPEG to the vendor camera service (its stand-in, libMeituHidlClientJNI). */
    private static native void toVendorService(String name, byte[] jpeg, int partyShot);

    static Executor executor(Handler handler) {
        // With a null handler on a thread that has no looper, this falls back to the main looper,
        // where the platform throws IllegalArgumentException.
        Handler target = handler != null ? handler : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        return target::post;
    }

    static StandInCaptureSession ofInputSurface(Surface surface) {
        return inputSurfaces.get(surface);
    }

    synchronized void queueInput(byte[] y, byte[] uv, int width, int height, long timestamp) {
        inputs.add(new Input(y, uv, width, height, timestamp));
    }

    @Override
    public CameraDevice getDevice() {
        return device;
    }

    @Override
    public boolean isReprocessable() {
        return inputSurface != null;
    }

    @Override
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * prepare does nothing here and onSurfacePrepared is never reported, while the platform
     * preallocates the buffers and then calls onSurfacePrepared.
     */
    @Override
    public void prepare(Surface surface) {}

    @Override
    public void prepare(int maxCount, Surface surface) {}

    @Override
    public void tearDown(Surface surface) {}

    /**
     * Deferred output configurations are accepted here without any check.
     */
    @Override
    public void finalizeOutputConfigurations(List<OutputConfiguration> outputConfigs) {}

    @Override
    public int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return captureBurst(Collections.singletonList(request), callback, handler);
    }

    @Override
    public synchronized int captureBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
        checkOpen();
        int sequence = sequences++;
        for (int i = 0; i < requests.size(); i++) {
            captures.add(new Submitted(requests.get(i), callback, executor(handler), sequence, i == requests.size() - 1, false));
        }
        return sequence;
    }

    @Override
    public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return setRepeatingBurst(Collections.singletonList(request), callback, handler);
    }

    @Override
    public synchronized int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
        checkOpen();
        endRepeating();
        int sequence = sequences++;
        repeating = new ArrayList<>();
        for (CaptureRequest request : requests) {
            repeating.add(new Submitted(request, callback, executor(handler), sequence, false, true));
        }
        repeatingNext = 0;
        return sequence;
    }

    @Override
    public synchronized void stopRepeating() {
        checkOpen();
        endRepeating();
    }

    /** Drops the captures not yet taken (each fails as flushed) and the repeating request. */
    @Override
    public synchronized void abortCaptures() {
        checkOpen();
        for (Submitted submitted; (submitted = captures.poll()) != null; ) {
            Submitted aborted = submitted;
            long number = frames++;
            aborted.report(callback -> callback.onCaptureFailed(this, aborted.request, new CaptureFailure(aborted.request,
                    CaptureFailure.REASON_FLUSHED, false, aborted.sequence, number, null)));
            if (aborted.last) aborted.report(callback -> callback.onCaptureSequenceAborted(this, aborted.sequence));
        }
        endRepeating();
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        sensor.shutdownNow();
        stateExecutor.execute(() -> stateCallback.onClosed(this));
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
    }

    private void endRepeating() {
        if (repeating == null) return;
        Submitted ended = repeating.get(0);
        long last = repeatingLastFrame;
        if (last >= 0) {
            ended.report(callback -> callback.onCaptureSequenceCompleted(this, ended.sequence, last));
        } else {
            ended.report(callback -> callback.onCaptureSequenceAborted(this, ended.sequence));
        }
        repeating = null;
        repeatingLastFrame = -1;
    }

    /** One sensor frame. */
    private void frame() {
        try {
            Submitted submitted;
            Input input = null;
            long number;
            synchronized (this) {
                if (closed) return;
                if (deviceClosing.get()) {
                    closed = true;
                    sensor.shutdown();
                    return;
                }
                submitted = captures.poll();
                if (submitted == null && repeating != null) submitted = repeating.get(repeatingNext++ % repeating.size());
                if (submitted == null) return;
                number = frames++;
                if (submitted.repeating) repeatingLastFrame = number;
                if (submitted.request.isReprocess()) input = inputs.poll();
            }
            Submitted request = submitted;
            if (request.request.isReprocess() && input == null) {
                request.report(callback -> callback.onCaptureFailed(this, request.request, new CaptureFailure(request.request,
                        CaptureFailure.REASON_ERROR, false, request.sequence, number, null)));
                return;
            }
            long timestamp = input != null ? input.timestamp : System.nanoTime();
            request.report(callback -> callback.onCaptureStarted(this, request.request, timestamp, number));
            boolean still = false;
            for (Surface target : request.request.getTargets()) {
                still |= output(request, target, number, timestamp, input);
            }
            TotalCaptureResult result = result(request.request, number, timestamp, still);
            request.report(callback -> callback.onCaptureCompleted(this, request.request, result));
            if (request.last) request.report(callback -> callback.onCaptureSequenceCompleted(this, request.sequence, number));
        } catch (RuntimeException e) {
            Log.e(TAG, "Frame failed", e);
        }
    }

    /** Queues the frame on one target; true if the target is an ImageReader. */
    private boolean output(Submitted request, Surface target, long number, long timestamp, Input input) {
        StandInImageReader reader = StandInImageReader.of(target);
        if (reader == null) {
            if (!StandInMediaCodec.queueFrame(target, timestamp)) {
                SurfaceTexture texture = StandInSurfaceTexture.of(target);
                if (texture != null) StandInSurfaceTexture.queue(texture, timestamp);
            }
            return false;
        }
        int width = reader.width(), height = reader.height();
        boolean queued = false;
        if (reader.hasRoom()) {
            if (reader.format() == ImageFormat.JPEG) {
                Integer orientation = request.request.get(CaptureRequest.JPEG_ORIENTATION);
                int degrees = orientation != null ? orientation : 0;
                byte[] jpeg = input != null && input.uv != null
                        ? StandInPicture.withExif(StandInPicture.jpegFromYuv(input.y, input.uv, input.width, input.height),
                                input.width, input.height, degrees)
                        : StandInPicture.withExif(StandInPicture.jpeg(width, height), width, height, degrees);
                byte[] name = request.request.get(JPEG_NAME);
                Byte partyShot = request.request.get(PARTY_SHOT);
                Byte burst = request.request.get(CONTINUE_SHOT);
                if (name != null && (burst == null || burst != 1)) toVendorService(new String(name, StandardCharsets.UTF_8), jpeg, partyShot != null ? partyShot : 0);
                queued = reader.offer(jpeg, null, timestamp);
            } else {
                byte[][] yuv = input != null && input.uv != null && input.width == width && input.height == height
                        ? new byte[][] {input.y, input.uv} : StandInPicture.yuv(width, height);
                queued = reader.offer(yuv[0], yuv[1], timestamp);
            }
        }
        if (!queued) request.report(callback -> callback.onCaptureBufferLost(this, request.request, target, number));
        return true;
    }

    private TotalCaptureResult result(CaptureRequest request, long number, long timestamp, boolean still) {
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        boolean continuous = afMode == null || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        if (afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
            afFrames = 2;
        } else if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            afFrames = 3;
        } else if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
            if (--afFrames <= 0) afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
            afState = !continuous ? CaptureResult.CONTROL_AF_STATE_INACTIVE
                    : afFrames-- > 0 ? CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        }

        Integer aeTrigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        if (aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_OFF) {
            aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE;
        } else if (aeTrigger != null && aeTrigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
            aeState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            aeFrames = 2;
        } else if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE && aeFrames-- > 0) {
            // still metering for the flash
        } else if (Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK))) {
            aeState = CaptureResult.CONTROL_AE_STATE_LOCKED;
        } else if (aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED
                || aeTrigger != null && aeTrigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL) {
            aeState = CaptureResult.CONTROL_AE_STATE_SEARCHING;
            aeFrames = 2;
        } else {
            aeState = aeFrames-- > 0 ? CaptureResult.CONTROL_AE_STATE_SEARCHING : CaptureResult.CONTROL_AE_STATE_CONVERGED;
        }

        Integer flashMode = request.get(CaptureRequest.FLASH_MODE);
        boolean fires = flashMode != null && flashMode != CaptureRequest.FLASH_MODE_OFF
                || aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                && (still || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE);
        int flashState = !Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
                ? CaptureResult.FLASH_STATE_UNAVAILABLE : fires ? CaptureResult.FLASH_STATE_FIRED : CaptureResult.FLASH_STATE_READY;

        CameraMetadataNative metadata = request.getNativeCopy();
        metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        metadata.set(CaptureResult.CONTROL_AF_STATE, afState);
        metadata.set(CaptureResult.CONTROL_AE_STATE, aeState);
        metadata.set(CaptureResult.FLASH_MODE, flashMode != null ? flashMode : CaptureResult.FLASH_MODE_OFF);
        metadata.set(CaptureResult.FLASH_STATE, flashState);
        metadata.set(CaptureResult.STATISTICS_FACES, new Face[0]);
        Long exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        // The result echoes the request's exposure only while AE is inactive, which happens only
        // on a frame whose AE mode is off. Otherwise it is fixed at 20 ms, where a device reports
        // the exposure it used.
        metadata.set(CaptureResult.SENSOR_EXPOSURE_TIME, aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE && exposure != null ? exposure : 20_000_000L);
        Integer sensitivity = request.get(CaptureRequest.SENSOR_SENSITIVITY);
        metadata.set(CaptureResult.SENSOR_SENSITIVITY, sensitivity != null ? sensitivity : 100);
        Integer compensation = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        metadata.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, compensation != null ? compensation : 0);
        metadata.set(CCT, 5000);
        metadata.set(LUX_INDEX, 200f);
        metadata.set(EXPOSURE_INDEX, 300f);
        metadata.set(ADRC_GAIN, 1f);
        metadata.set(HDR_DETECTED, false);
        metadata.set(ISO, 100);
        metadata.set(QUEUED_SHOTS, 0);
        byte[] noFaces = new byte[10];
        metadata.set(FACE_INFO, noFaces);
        metadata.set(EYE_FACE_INFO, noFaces);

        TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), 0);
        // Set after construction: the constructor moves the metadata through native code, which keeps nothing here.
        ReflectionHelpers.setField(CaptureResult.class, result, "mResults", metadata);
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", number);
        // Every result reports sequence id 0 rather than the sequence the request was submitted
        // in, which is what getSequenceId gives on a device.
        ReflectionHelpers.setField(CaptureResult.class, result, "mSequenceId", 0);
        ReflectionHelpers.setField(CaptureResult.class, result, "mCameraId", device.getId());
        ReflectionHelpers.setField(TotalCaptureResult.class, result, "mSessionId", sessionId);
        return result;
    }

    /** A request as submitted, with where its callbacks go. */
    private final class Submitted {
        final CaptureRequest request;
        final CaptureCallback callback;
        final Executor executor;
        final int sequence;
        final boolean last, repeating;

        Submitted(CaptureRequest request, CaptureCallback callback, Executor executor, int sequence, boolean last, boolean repeating) {
            this.request = request;
            this.callback = callback;
            this.executor = executor;
            this.sequence = sequence;
            this.last = last;
            this.repeating = repeating;
        }

        /** Posts a callback, which is skipped if the session has closed by then. */
        void report(Consumer<CaptureCallback> call) {
            if (callback != null) executor.execute(() -> {
                if (!closed) call.accept(callback);
            });
        }
    }

    /** An image queued on the input Surface, as NV12 planes. */
    private static final class Input {
        final byte[] y, uv;
        final int width, height;
        final long timestamp;

        Input(byte[] y, byte[] uv, int width, int height, long timestamp) {
            this.y = y;
            this.uv = uv;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
        }
    }
}
