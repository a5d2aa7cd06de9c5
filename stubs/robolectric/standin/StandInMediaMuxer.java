/*
 * Each native call finds its writer by the handle that the constructor stores in the muxer's
 * mNativeObject, so MediaMuxer's own methods reach the right file; release removes the handle and
 * closes the file.
 */
package standin;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import dalvik.system.CloseGuard;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the media service's muxer behind MediaMuxer (Robolectric's ShadowMediaMuxer only appends the
 * sample bytes to the file): it writes a {@link StandInMediaFile} with each added track's MIME type, the
 * orientation hint and every sample with its presentation time and flags, which the retriever stand-in reads
 * back. MediaMuxer's own state checks stay in force.
 */
@Implements(MediaMuxer.class)
public class StandInMediaMuxer {

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, StandInMediaFile.Writer> files = new ConcurrentHashMap<>();

    @RealObject private MediaMuxer muxer;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // The format argument is ignored in this stub, unlike MediaMuxer, which rejects an output
        // format it does not support.
        if (path == null) throw new IllegalArgumentException("path must not be null");
        long handle = handles.incrementAndGet();
        files.put(handle, new StandInMediaFile.Writer(new FileOutputStream(path)));
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mCloseGuard", CloseGuard.get());
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mLastTrackIndex", -1);
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mNativeObject", handle);
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mState", 0); // initialized
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        return files.get(handle).addTrack(String.valueOf(values[Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)]));
    }

    @Implementation
    protected static void nativeSetOrientationHint(long handle, int degrees) {
        files.get(handle).setRotation(degrees);
    }

    @Implementation
    protected static void nativeStart(long handle) {
        files.get(handle).start();
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size,
            long presentationTimeUs, int flags) {
        byte[] data = new byte[size];
        ByteBuffer source = buffer.duplicate();
        source.position(offset);
        source.get(data);
        files.get(handle).sample(track, presentationTimeUs, flags, data, 0, size);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        files.get(handle).close();
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        StandInMediaFile.Writer file = files.remove(handle);
        if (file != null) file.close();
    }
}
