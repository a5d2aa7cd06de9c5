package standin;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the buffer queue behind an ImageReader's Surface: the camera device queues its still
 * and YUV frames here ({@link #offer}) and the reader hands them out as images whose planes hold the
 * bytes (one JPEG plane, or the Y, U and V planes of NV12 with pixel stride 2). As on a device, at most
 * maxImages buffers are queued or acquired at once; a frame that finds none free is dropped.
 */
@Implements(ImageReader.class)
public class StandInImageReader extends ShadowImageReader {

    private static final Map<Surface, ImageReader> readers = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private ImageReader reader;
    private final Deque<Image> queued = new ArrayDeque<>();
    private int acquired;
    private boolean closed;

    /** The reader whose Surface this is, or null. */
    static StandInImageReader of(Surface surface) {
        ImageReader reader = readers.get(surface);
        return reader == null ? null : Shadow.extract(reader);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        readers.put(surface, reader);
        return surface;
    }

    int format() {
        return reader.getImageFormat();
    }

    int width() {
        return reader.getWidth();
    }

    int height() {
        return reader.getHeight();
    }

    synchronized boolean hasRoom() {
        return !closed && queued.size() + acquired < reader.getMaxImages();
    }

    /** Queues a JPEG image, or for {@code uv != null} a YUV image; false when no buffer is free. */
    boolean offer(byte[] data, byte[] uv, long timestamp) {
        synchronized (this) {
            if (!hasRoom()) return false;
            queued.add(new FrameImage(data, uv, timestamp));
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(reader)));
        return true;
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        if (queued.isEmpty()) return null;
        if (acquired >= reader.getMaxImages()) {
            throw new IllegalStateException(reader.getMaxImages() + " images have already been acquired, call close() on one first");
        }
        acquired++;
        return queued.poll();
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        Image image = acquireNextImage();
        while (image != null && !queued.isEmpty()) {
            image.close();
            image = acquireNextImage();
        }
        return image;
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        synchronized (this) {
            closed = true;
            queued.clear();
        }
    }

    /** An image of this reader; closing it frees its buffer. */
    private final class FrameImage extends Image {
        private final int width = width(), height = height();
        private final long timestamp;
        private final Plane[] planes;

        FrameImage(byte[] data, byte[] uv, long timestamp) {
            this.timestamp = timestamp;
            mIsImageValid = true;
            if (uv == null) {
                planes = new Plane[] {plane(ByteBuffer.wrap(data), 0, 0)};
            } else {
                ByteBuffer chroma = ByteBuffer.wrap(uv);
                planes = new Plane[] {plane(ByteBuffer.wrap(data), width, 1),
                        plane(chroma.duplicate().limit(uv.length - 1).slice(), width, 2),
                        plane(chroma.duplicate().position(1).slice(), width, 2)};
            }
        }

        private Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    throwISEIfImageIsInvalid();
                    return buffer;
                }
            };
        }

        @Override
        public int getFormat() {
            return planes.length == 1 ? format() : ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes;
        }

        @Override
        public void close() {
            synchronized (StandInImageReader.this) {
                if (!mIsImageValid) return;
                mIsImageValid = false;
                acquired--;
            }
        }
    }
}
