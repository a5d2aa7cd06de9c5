package standin;

import android.opengl.GLES20;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU driver's object names. Robolectric's ShadowGLES20 hands out program and texture
 * names but every other GLES20 call is a no-op, so glIsProgram and glIsTexture say false and the
 * renderers refuse to draw. Here the names it created, until deleted, are valid. Nothing is drawn: pixels
 * read back stay as they were.
 */
@Implements(GLES20.class)
public class StandInGLES20 extends ShadowGLES20 {

    private static final Set<Integer> programs = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> textures = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static int glCreateProgram() {
        int program = ShadowGLES20.glCreateProgram();
        programs.add(program);
        return program;
    }

    @Implementation
    protected static boolean glIsProgram(int program) {
        return programs.contains(program);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        programs.remove(program);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] names, int offset) {
        ShadowGLES20.glGenTextures(n, names, offset);
        for (int i = 0; i < n; i++) textures.add(names[offset + i]);
    }

    @Implementation
    protected static boolean glIsTexture(int texture) {
        return textures.contains(texture);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) textures.remove(names[offset + i]);
    }
}
