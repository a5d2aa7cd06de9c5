package standin;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the GPU driver's EGL_ANDROID_presentation_time: stamps the next frame swapped on the surface. */
@Implements(EGLExt.class)
public class StandInEGLExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanos) {
        return StandInEGL14.setPresentationTime(surface, nanos);
    }
}
