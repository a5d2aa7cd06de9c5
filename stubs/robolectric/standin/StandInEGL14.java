package standin;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the GPU driver's EGL window surfaces. Robolectric's ShadowEGL14 gives every surface the same
 * handle and forgets its window; here each window surface has its own, and a frame swapped onto a window that
 * is an encoder's or a recorder's input surface reaches it ({@link StandInMediaCodec#queueFrame}) with the
 * presentation time set for it ({@link StandInEGLExt}), else the time of the swap. Nothing is drawn.
 */
@Implements(EGL14.class)
public class StandInEGL14 extends ShadowEGL14 {

    private static final AtomicLong handles = new AtomicLong(1000);
    private static final Map<Long, Object> windows = new ConcurrentHashMap<>();
    private static final Map<Long, Long> presentationTimes = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
            int[] attributes, int offset) {
        long handle = handles.incrementAndGet();
        windows.put(handle, window);
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        windows.remove(surface.getNativeHandle());
        presentationTimes.remove(surface.getNativeHandle());
        return true;
    }

    static boolean setPresentationTime(EGLSurface surface, long nanos) {
        presentationTimes.put(surface.getNativeHandle(), nanos);
        return true;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = windows.get(surface.getNativeHandle());
        Long time = presentationTimes.remove(surface.getNativeHandle());
        if (window instanceof Surface) StandInMediaCodec.queueFrame((Surface) window, time != null ? time : System.nanoTime());
        return true;
    }
}
