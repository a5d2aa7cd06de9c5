package standin;

import android.media.Image;
import android.media.ImageWriter;
import android.view.Surface;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the buffer queue behind a reprocessable session's input Surface: an ImageWriter made on
 * that Surface hands each queued image (its planes copied, as attaching the buffer would) to the camera
 * device, whose next reprocess request is made from it. As on a device, a queued image that came from an
 * ImageReader is closed, which frees its buffer there.
 */
@Implements(ImageWriter.class)
public class StandInImageWriter {

    private Surface surface;

    @Implementation
    protected void __constructor__(Surface surface, int maxImages, boolean useSurfaceImageFormatInfo, int imageFormat,
            int width, int height) {
        if (surface == null || maxImages < 1) throw new IllegalArgumentException("Illegal input argument: surface or maxImages");
        this.surface = surface;
    }

    @Implementation
    protected void queueInputImage(Image image) {
        if (image == null) throw new IllegalArgumentException("image shouldn't be null");
        Image.Plane[] planes = image.getPlanes();
        byte[] y = bytes(planes[0].getBuffer());
        byte[] uv = null;
        if (planes.length == 3) {
            byte[] u = bytes(planes[1].getBuffer()), v = bytes(planes[2].getBuffer());
            uv = java.util.Arrays.copyOf(u, u.length + 1);
            uv[u.length] = v[v.length - 1];
        }
        StandInCaptureSession session = StandInCaptureSession.ofInputSurface(surface);
        if (session != null) session.queueInput(y, uv, image.getWidth(), image.getHeight(), image.getTimestamp());
        image.close();
    }

    @Implementation
    protected void close() {}

    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer all = buffer.duplicate();
        all.rewind();
        byte[] bytes = new byte[all.remaining()];
        all.get(bytes);
        return bytes;
    }
}
