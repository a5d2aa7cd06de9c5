package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the camera sensor's picture: what the lens sees. It is the image file that the system
 * property {@value #PROPERTY} names (any format ImageIO reads), or, when none is named, a plain generated
 * picture: a sky-to-ground gradient with a red square in the upper left, so orientation shows. Stills are
 * made from it at the size of the output (JPEG as JPEG bytes, YUV_420_888 as NV12 planes), so what the app
 * saves is computed from this input. A still JPEG carries the EXIF a camera writes: its size, the request's
 * orientation and the time it was taken.
 */
final class StandInPicture {

    static final String PROPERTY = "standin.camera.picture";

    private static final Map<String, BufferedImage> scaled = new HashMap<>();
    private static final Map<String, byte[]> jpegs = new HashMap<>();
    private static final Map<String, byte[][]> yuvs = new HashMap<>();

    private StandInPicture() {}

    /** The picture scaled to width x height, as RGB. */
    static synchronized BufferedImage picture(int width, int height) {
        String name = System.getProperty(PROPERTY, "");
        return scaled.computeIfAbsent(name + "@" + width + "x" + height, key -> {
            BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = out.createGraphics();
            BufferedImage source = read(name);
            if (source != null) {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(source, 0, 0, width, height, null);
            } else {
                graphics.setPaint(new java.awt.GradientPaint(0, 0, new Color(120, 180, 235), 0, height, new Color(70, 110, 60)));
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(new Color(210, 40, 40));
                graphics.fillRect(width / 8, height / 8, width / 4, width / 4);
            }
            graphics.dispose();
            return out;
        });
    }

    private static BufferedImage read(String name) {
        if (name.isEmpty()) return null;
        try {
            return ImageIO.read(new File(name));
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read the camera picture " + name, e);
        }
    }

    /** The picture as a JPEG of width x height. */
    static synchronized byte[] jpeg(int width, int height) {
        String key = System.getProperty(PROPERTY, "") + "@" + width + "x" + height;
        return jpegs.computeIfAbsent(key, k -> encode(picture(width, height)));
    }

    static byte[] encode(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpeg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The JPEG of a width x height still with its EXIF: size, orientation (JPEG_ORIENTATION's degrees) and time taken. */
    static byte[] withExif(byte[] jpeg, int width, int height, int degrees) {
        short orientation = new short[] {1, 6, 3, 8}[degrees / 90 % 4];
        byte[] taken = (new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()) + "\0")
                .getBytes(StandardCharsets.US_ASCII);
        // SOI, then an APP1 segment: "Exif", a big-endian TIFF header and IFD0 of four entries, the date after it.
        ByteBuffer exif = ByteBuffer.allocate(94 + jpeg.length - 2);
        exif.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) 90).put("Exif\0\0MM".getBytes(StandardCharsets.US_ASCII))
                .putShort((short) 42).putInt(8).putShort((short) 4)
                .putShort((short) 0x0100).putShort((short) 4).putInt(1).putInt(width)
                .putShort((short) 0x0101).putShort((short) 4).putInt(1).putInt(height)
                .putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort(orientation).putShort((short) 0)
                .putShort((short) 0x0132).putShort((short) 2).putInt(taken.length).putInt(62)
                .putInt(0).put(taken);
        return exif.put(jpeg, 2, jpeg.length - 2).array();
    }

    /** The picture as YUV_420_888 in NV12 order: [0] the Y plane, [1] the interleaved U,V plane; a fresh copy. */
    static synchronized byte[][] yuv(int width, int height) {
        String key = System.getProperty(PROPERTY, "") + "@" + width + "x" + height;
        byte[][] planes = yuvs.computeIfAbsent(key, k -> toYuv(picture(width, height)));
        return new byte[][] {planes[0].clone(), planes[1].clone()};
    }

    private static byte[][] toYuv(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        byte[] y = new byte[width * height];
        byte[] uv = new byte[width * height / 2];
        int[] row = new int[width];
        for (int j = 0; j < height; j++) {
            image.getRGB(0, j, width, 1, row, 0, width);
            for (int i = 0; i < width; i++) {
                int r = (row[i] >> 16) & 0xff, g = (row[i] >> 8) & 0xff, b = row[i] & 0xff;
                y[j * width + i] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int at = j / 2 * width + i;
                    uv[at] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    uv[at + 1] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                }
            }
        }
        return new byte[][] {y, uv};
    }

    /** NV12 planes back to a JPEG: what a reprocess request makes of its input image. */
    static byte[] jpegFromYuv(byte[] y, byte[] uv, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int at = j / 2 * width + (i & ~1);
                int c = (y[j * width + i] & 0xff) - 16, d = (uv[at] & 0xff) - 128, e = (uv[at + 1] & 0xff) - 128;
                row[i] = clamp(298 * c + 409 * e + 128 >> 8) << 16 | clamp(298 * c - 100 * d - 208 * e + 128 >> 8) << 8
                        | clamp(298 * c + 516 * d + 128 >> 8);
            }
            image.setRGB(0, j, width, 1, row, 0, width);
        }
        return encode(image);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
