package standin;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the media service's container: the file that its muxer and recorder write and its metadata
 * retriever reads back. It is not MP4: a magic line, the rotation, each track's MIME type, then the samples in
 * the order they were written (track, presentation time in microseconds, flags, size, bytes). The stand-in
 * encoders' video samples are JPEG pictures.
 */
final class StandInMediaFile {

    private static final byte[] MAGIC = "stand-in media 1\n".getBytes();

    private StandInMediaFile() {}

    /** Writes one file: tracks and rotation before {@link #start}, samples after it. */
    static final class Writer {
        private final DataOutputStream out;
        private final List<String> tracks = new ArrayList<>();
        private int rotation;
        private long samples, bytes;

        Writer(OutputStream out) {
            this.out = new DataOutputStream(new BufferedOutputStream(out));
        }

        synchronized int addTrack(String mime) {
            tracks.add(mime);
            return tracks.size() - 1;
        }

        synchronized void setRotation(int degrees) {
            rotation = degrees;
        }

        synchronized void start() {
            try {
                out.write(MAGIC);
                out.writeInt(rotation);
                out.writeInt(tracks.size());
                for (String mime : tracks) out.writeUTF(mime);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        synchronized void sample(int track, long timeUs, int flags, byte[] data, int offset, int size) {
            try {
                out.writeInt(track);
                out.writeLong(timeUs);
                out.writeInt(flags);
                out.writeInt(size);
                out.write(data, offset, size);
                samples++;
                bytes += size;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        synchronized long samples() {
            return samples;
        }

        /** The bytes of the samples written so far. */
        synchronized long bytes() {
            return bytes;
        }

        synchronized void close() {
            try {
                out.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** A file as read back: its length in time, its rotation and where its video samples lie, by time. */
    static final class Media {
        final int rotation;
        final long durationUs;
        private final String path;
        private final long[] videoTimesUs, videoOffsets;
        private final int[] videoSizes;

        private Media(String path, int rotation, long durationUs, long[] videoTimesUs, long[] videoOffsets, int[] videoSizes) {
            this.path = path;
            this.rotation = rotation;
            this.durationUs = durationUs;
            this.videoTimesUs = videoTimesUs;
            this.videoOffsets = videoOffsets;
            this.videoSizes = videoSizes;
        }

        /** The video sample nearest to {@code timeUs} from the file's start (every sample is a key frame), or null. */
        byte[] videoSampleAt(long timeUs) {
            int nearest = -1;
            for (int i = 0; i < videoTimesUs.length; i++) {
                if (nearest < 0 || Math.abs(videoTimesUs[i] - timeUs) < Math.abs(videoTimesUs[nearest] - timeUs)) nearest = i;
            }
            if (nearest < 0) return null;
            try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
                byte[] data = new byte[videoSizes[nearest]];
                in.seek(videoOffsets[nearest]);
                in.readFully(data);
                return data;
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** The file at {@code path} if it is one of these, else null. */
    static Media read(String path) {
        if (!new File(path).isFile()) return null;
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) return null;
            int rotation = in.readInt();
            String[] mimes = new String[in.readInt()];
            for (int i = 0; i < mimes.length; i++) mimes[i] = in.readUTF();
            long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
            List<long[]> video = new ArrayList<>(); // time, offset, size
            // A sample's head is 20 bytes; a last sample cut short is left out.
            while (in.getFilePointer() + 20 <= in.length()) {
                int track = in.readInt();
                long timeUs = in.readLong();
                in.readInt();
                int size = in.readInt();
                long offset = in.getFilePointer();
                if (offset + size > in.length()) break;
                in.seek(offset + size);
                first = Math.min(first, timeUs);
                last = Math.max(last, timeUs);
                if (mimes[track].startsWith("video/")) video.add(new long[] {timeUs, offset, size});
            }
            long start = first;
            return new Media(path, rotation, last < first ? 0 : last - first,
                    video.stream().mapToLong(sample -> sample[0] - start).toArray(),
                    video.stream().mapToLong(sample -> sample[1]).toArray(),
                    video.stream().mapToInt(sample -> (int) sample[2]).toArray());
        } catch (IOException e) {
            return null;
        }
    }
}
