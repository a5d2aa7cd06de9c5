package standin;

import android.media.MediaCodec;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the media service's persistent input surface, which Robolectric's ShadowMediaCodec
 * doesn't make (createPersistentInputSurface gives null): a PersistentSurface that a MediaRecorder
 * accepts as its input and the camera may draw into. No frames are encoded.
 */
@Implements(MediaCodec.class)
public class StandInMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected static Surface native_createPersistentInputSurface() {
        Class<? extends Surface> persistent = ReflectionHelpers.loadClass(MediaCodec.class.getClassLoader(),
                "android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class);
        return ReflectionHelpers.callConstructor(persistent);
    }
}
