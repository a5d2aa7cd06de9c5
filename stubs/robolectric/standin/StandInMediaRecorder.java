package standin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the media service's recorder behind MediaRecorder (Robolectric's ShadowMediaRecorder keeps the
 * settings and records nothing). From start to stop, each frame that reaches its input surface (a persistent
 * surface the camera draws into) is written to the output path as a {@link StandInMediaFile} video sample: the
 * camera picture ({@link StandInPicture}) at the video size as a JPEG, at the frame's time from the first one,
 * which a capture rate retimes (120 over a 30 fps video plays four times slower). There is no microphone, so no
 * audio track. Reaching the maximum duration or file size ends the recording and tells the info listener, as a
 * device does; stop with no frame recorded fails.
 */
@Implements(MediaRecorder.class)
public class StandInMediaRecorder extends ShadowMediaRecorder {

    @RealObject private MediaRecorder recorder;
    private Surface input;
    private double captureRate;
    private int rotation;
    private StandInMediaFile.Writer file;
    private long firstNanos;
    private boolean ended;

    @Implementation
    protected void setInputSurface(Surface surface) {
        input = surface;
    }

    @Implementation
    protected void setCaptureRate(double fps) {
        captureRate = fps;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        rotation = degrees;
    }

    @Implementation
    @Override
    protected synchronized void start() {
        super.start();
        try {
            file = new StandInMediaFile.Writer(new FileOutputStream(getOutputPath()));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
        file.addTrack(MediaFormat.MIMETYPE_VIDEO_AVC);
        file.setRotation(rotation);
        file.start();
        firstNanos = -1;
        ended = false;
        if (input != null) StandInMediaCodec.setInput(input, this::frame);
    }

    private synchronized void frame(long nanos) {
        if (file == null || ended) return;
        if (firstNanos < 0) firstNanos = nanos;
        long timeUs = (nanos - firstNanos) / 1000;
        if (captureRate > 0 && getVideoFrameRate() > 0) timeUs = (long) (timeUs * captureRate / getVideoFrameRate());
        byte[] frame = StandInPicture.jpeg(getVideoWidth(), getVideoHeight());
        int limit = getMaxDuration() > 0 && timeUs >= getMaxDuration() * 1000L ? MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                : getMaxFileSize() > 0 && file.bytes() + frame.length > getMaxFileSize() ? MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                : 0;
        if (limit == 0) {
            file.sample(0, timeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME, frame, 0, frame.length);
            return;
        }
        ended = true;
        Handler events = ReflectionHelpers.getField(recorder, "mEventHandler");
        (events != null ? events : new Handler(Looper.getMainLooper())).post(() -> {
            MediaRecorder.OnInfoListener listener = getInfoListener();
            if (listener != null) listener.onInfo(recorder, limit, 0);
        });
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (!finish()) throw new RuntimeException("stop failed: no frame was recorded");
    }

    @Implementation
    @Override
    protected void reset() {
        finish();
        super.reset();
    }

    @Implementation
    @Override
    protected void release() {
        finish();
        super.release();
    }

    /** Ends the recording; true if a frame was written. */
    private synchronized boolean finish() {
        if (input != null) StandInMediaCodec.setInput(input, null);
        if (file == null) return false;
        file.close();
        boolean recorded = file.samples() > 0;
        file = null;
        return recorded;
    }
}
