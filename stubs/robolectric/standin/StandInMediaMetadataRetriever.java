package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stand-in for the media service's metadata retriever on the files its muxer and recorder stand-ins wrote
 * ({@link StandInMediaFile}): the duration is the span of the samples' times, and the frame at a time is the
 * video sample nearest to it, decoded and turned upright by the file's rotation. Other files get what a test
 * registered with Robolectric's ShadowMediaMetadataRetriever.
 */
@Implements(MediaMetadataRetriever.class)
public class StandInMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    private StandInMediaFile.Media media;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        media = StandInMediaFile.read(path);
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        if (media != null && key == MediaMetadataRetriever.METADATA_KEY_DURATION) return String.valueOf(media.durationUs / 1000);
        return super.extractMetadata(key);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        byte[] jpeg = media == null ? null : media.videoSampleAt(timeUs);
        if (jpeg == null) return super.getFrameAtTime(timeUs, option);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (frame == null || media.rotation == 0) return frame;
        Matrix rotation = new Matrix();
        rotation.postRotate(media.rotation);
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), rotation, true);
    }
}
