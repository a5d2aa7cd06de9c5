package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in, under native graphics (the start command's), for the producer end of a SurfaceTexture's or an
 * encoder's buffer queue: Robolectric's native Surface makes none for them (its native object stays 0), so such
 * a Surface is never valid, the camera refuses it as a preview target and the GL chain draws nothing into it.
 * Here a Surface made on a SurfaceTexture is valid while the texture is not released, an encoder's input surface
 * while the encoder is not released; other Surfaces are Robolectric's. Under legacy graphics Robolectric's
 * ShadowSurface serves, which has them valid.
 */
@Implements(value = Surface.class, shadowPicker = StandInNativeSurface.Picker.class, isInAndroidSdk = false,
        callNativeMethodsByDefault = true)
public class StandInNativeSurface extends ShadowNativeSurface {

    @RealObject private Surface surface;

    @Implementation
    protected boolean isValid() {
        return StandInSurfaceTexture.of(surface) != null || StandInMediaCodec.isInput(surface)
                || reflector(SurfaceReflector.class, surface).isValid();
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        boolean isValid();
    }

    /** Picks this under native graphics, Robolectric's ShadowSurface under legacy graphics. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowSurface.class, StandInNativeSurface.class);
        }
    }
}
