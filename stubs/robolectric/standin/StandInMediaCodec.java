package standin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the media service's input surfaces, which Robolectric's ShadowMediaCodec doesn't have (it
 * encodes only from input buffers):
 * - createPersistentInputSurface gives a PersistentSurface that a MediaRecorder accepts as its input;
 * - createInputSurface gives an encoder's input Surface. Each frame that reaches it (drawn through EGL or
 *   queued by the camera) comes out, in synchronous mode, as an output buffer with the frame's time: the
 *   first one after the output format change, all key frames. An encoder doesn't really encode here: a frame
 *   is the camera picture ({@link StandInPicture}) at the configured size as a JPEG, since the GPU stand-in
 *   draws nothing. signalEndOfInputStream ends the output with an empty end-of-stream buffer.
 */
@Implements(MediaCodec.class)
public class StandInMediaCodec extends ShadowMediaCodec {

    /** Who reads each input surface: its encoder, or the recorder recording from it. */
    private static final Map<Surface, LongConsumer> inputs = Collections.synchronizedMap(new WeakHashMap<>());

    private final LinkedBlockingDeque<Integer> encoded = new LinkedBlockingDeque<>();
    private final Map<Integer, MediaCodec.BufferInfo> infos = new ConcurrentHashMap<>();
    private final Map<Integer, ByteBuffer> buffers = new ConcurrentHashMap<>();
    private Surface inputSurface;
    private boolean formatReported, inputEnded;
    private int nextIndex;
    private long lastTimeUs;

    /** Hands a frame drawn or queued on {@code surface} at {@code timestampNanos} to who reads it; false if no one does. */
    static boolean queueFrame(Surface surface, long timestampNanos) {
        LongConsumer input = inputs.get(surface);
        if (input != null) input.accept(timestampNanos);
        return input != null;
    }

    static boolean isInput(Surface surface) {
        return inputs.containsKey(surface);
    }

    /** Makes {@code input} the reader of the frames reaching {@code surface}; null stops reading. */
    static void setInput(Surface surface, LongConsumer input) {
        if (input == null) inputs.remove(surface); else inputs.put(surface, input);
    }

    @Implementation
    protected static Surface native_createPersistentInputSurface() {
        Class<? extends Surface> persistent = ReflectionHelpers.loadClass(MediaCodec.class.getClassLoader(),
                "android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class);
        return ReflectionHelpers.callConstructor(persistent);
    }

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
        inputSurface = new Surface();
        setInput(inputSurface, timestampNanos -> encode(StandInPicture.jpeg(width, height), timestampNanos / 1000,
                MediaCodec.BUFFER_FLAG_KEY_FRAME));
        return inputSurface;
    }

    @Implementation
    protected void native_release() {
        if (inputSurface != null) setInput(inputSurface, null);
    }

    private synchronized void encode(byte[] frame, long timeUs, int flags) {
        if (inputEnded) return;
        int index = nextIndex++;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, frame.length, timeUs, flags);
        infos.put(index, info);
        buffers.put(index, ByteBuffer.wrap(frame));
        lastTimeUs = timeUs;
        encoded.add(index);
    }

    @Implementation
    protected synchronized void signalEndOfInputStream() {
        encode(new byte[0], lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        inputEnded = true;
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (inputSurface == null) return super.native_dequeueOutputBuffer(info, timeoutUs);
        try {
            Integer index = encoded.pollFirst(Math.max(timeoutUs, 0), TimeUnit.MICROSECONDS);
            if (index == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
            if (!formatReported) {
                formatReported = true;
                encoded.addFirst(index);
                return super.native_dequeueOutputBuffer(info, 0); // the configured format, known from the first frame
            }
            MediaCodec.BufferInfo encodedInfo = infos.remove(index);
            info.set(0, encodedInfo.size, encodedInfo.presentationTimeUs, encodedInfo.flags);
            return index;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
    }

    @Implementation
    @Override
    protected ByteBuffer getBuffer(boolean input, int index) {
        return inputSurface != null && !input ? buffers.get(index) : super.getBuffer(input, index);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        if (inputSurface == null) super.releaseOutputBuffer(index, render); else buffers.remove(index);
    }
}
