package com.renvozo.core.mtgif;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the GIF SDK's video-to-GIF converter (MovieMode's record listener calls it). It takes a frame of the
 * video every frameInterval seconds, scales it to width x height and hands the frames to com.squareup:gifencoder,
 * each shown for the interval it covers, so that the GIF plays at the video's pace (Speed_Normal, the speed called).
 */
public class MTGif {

    public enum GIFSpeed {
        Speed_Normal
    }

    /**
     * Returns whether a GIF of at least one frame was written to gifPath; on false no file is left there.
     */
    public static boolean convertVideo2Gif(String videoPath, String gifPath, int width, int height, GIFSpeed speed,
                                           float frameInterval) {
        int frames = 0;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever();
             OutputStream out = new FileOutputStream(gifPath)) {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationUs = duration == null ? 0 : Long.parseLong(duration) * 1000;
            long stepUs = Math.max(1, (long) (frameInterval * 1000000));
            GifEncoder encoder = new GifEncoder(out, width, height, 0);
            ImageOptions options = new ImageOptions().setDelay(stepUs, TimeUnit.MICROSECONDS);
            int[] pixels = new int[width * height];
            for (long timeUs = 0; timeUs <= durationUs; timeUs += stepUs) {
                Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) continue;
                Bitmap.createScaledBitmap(frame, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
                encoder.addImage(pixels, width, options);
                frames++;
            }
            encoder.finishEncoding();
        } catch (IOException | IllegalArgumentException e) {
            frames = 0;
        }
        if (frames == 0) new File(gifPath).delete();
        return frames > 0;
    }
}
