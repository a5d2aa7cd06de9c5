package standin;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the buffer queue behind a SurfaceTexture that the camera draws into: the camera device queues
 * each frame with its sensor timestamp ({@link #queue}), which tells the texture's listener that a frame is
 * available; updateTexImage latches the oldest frame queued, and getTimestamp gives that frame's timestamp (the
 * time the GL chain stamps on what it draws and records). The queue has a few buffers: while {@link #BUFFERS}
 * frames wait to be latched, the camera has no buffer for the texture and its frame doesn't reach it, so a
 * consumer slower than the camera falls a few frames behind at most. The pixels aren't kept: the GPU stand-in
 * draws nothing.
 * A Surface made on a texture keeps only its name (under legacy and native graphics alike), by which the camera
 * finds the texture ({@link #of}).
 */
@Implements(SurfaceTexture.class)
public class StandInSurfaceTexture extends ShadowSurfaceTexture {

    private static final Map<String, WeakReference<SurfaceTexture>> byName = new ConcurrentHashMap<>();
    private static final int BUFFERS = 3;

    @RealObject private SurfaceTexture texture;
    private final Queue<Long> queued = new ConcurrentLinkedQueue<>();
    private volatile long latched;

    /** The SurfaceTexture that {@code surface} was made on, or null. */
    static SurfaceTexture of(Surface surface) {
        String name = ReflectionHelpers.getField(surface, "mName");
        WeakReference<SurfaceTexture> texture = name == null ? null : byName.get(name);
        return texture == null ? null : texture.get();
    }

    static void queue(SurfaceTexture texture, long timestamp) {
        StandInSurfaceTexture shadow = Shadow.extract(texture);
        if (shadow.queued.size() >= BUFFERS) return;
        shadow.queued.add(timestamp);
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    @Implementation
    protected void nativeInit(boolean detached, int textureName, boolean singleBuffered, WeakReference<SurfaceTexture> self) {
        byName.put(texture.toString(), self);
    }

    @Implementation
    protected void nativeRelease() {
        byName.remove(texture.toString());
    }

    @Implementation
    protected void nativeUpdateTexImage() {
        Long next = queued.poll();
        if (next != null) latched = next;
    }

    @Implementation
    protected long nativeGetTimestamp() {
        return latched;
    }
}
