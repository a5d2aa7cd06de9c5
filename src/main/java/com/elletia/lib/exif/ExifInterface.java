package com.elletia.lib.exif;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;

import it.sephiroth.android.library.exif2.ExifTag;
import it.sephiroth.android.library.exif2.IfdId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.TimeZone;

/**
 * The camera's EXIF editor: the Gallery EXIF API of the exif2 library, with the vendor tags the
 * camera HAL writes into its JPEGs (TAG_MT_*, in the Exif IFD) and the call forms the camera uses.
 * A vendor tag missing from a picture reads as null.
 */
public class ExifInterface extends it.sephiroth.android.library.exif2.ExifInterface {

    public static final int TAG_MT_TYPE = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF000);
    public static final int TAG_MT_MODE_ID = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF001);
    public static final int TAG_MT_CAMERA_ID = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF002);
    public static final int TAG_MT_FACE = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF003);
    public static final int TAG_MT_FACE_RECTS = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF004);
    public static final int TAG_MT_FACES_AGE = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF005);
    public static final int TAG_MT_GENDER = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF006);
    public static final int TAG_MT_OWNER = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF007);
    public static final int TAG_MT_HDR_STATUS = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF008);
    public static final int TAG_MT_DEPTH_ENTRY = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF009);
    public static final int TAG_MT_DEPTH_DATA = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF00A);
    public static final int TAG_MT_DEPTH_INFO = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF00B);
    public static final int TAG_MT_AF_FINAL_POSITION = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF00C);
    public static final int TAG_MT_ADRC = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF00D);
    public static final int TAG_MT_CCM_MODE = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF00E);
    public static final int TAG_MT_LUX_EXPOSURE_INDEX_TRIGGER = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF00F);
    public static final int TAG_MT_LUX_EXP_INDEX = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF010);
    public static final int TAG_MT_AWB__COLOR_TEMP_VALUE = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF011);
    public static final int TAG_MT_AWB_LOCK_FLAG = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF012);
    public static final int TAG_MT_AWB_FACE_FLAG = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF013);
    public static final int TAG_MT_AWB_FACE_WEIGHT = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF014);
    public static final int TAG_MT_AWB_FACE_COLOR_TEMP = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF015);
    public static final int TAG_MT_AWB_FACE_SIZE = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF016);
    public static final int TAG_MT_AWB_FACE_BACKGROUND_CCT_DIFF = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF017);
    public static final int TAG_MT_AWB_SA_BLUE_SKY = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF018);
    public static final int TAG_MT_AWB_SA_BLUE_SKY_WEIGHT = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF019);
    public static final int TAG_MT_AWB_SA_GREEN = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF01A);
    public static final int TAG_MT_AWB_SA_GREEN_WEIGHT = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF01B);
    public static final int TAG_MT_AWB_SA_NIGHT = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF01C);
    public static final int TAG_MT_AWB_SA_NIGHT_WEIGHT = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xF01D);

    // Value types of the vendor tags: numbers, strings ("0,1" lists, status words) and rationals.
    private static final int[] MT_INT_TAGS = {TAG_MT_TYPE, TAG_MT_MODE_ID, TAG_MT_CAMERA_ID, TAG_MT_FACE,
            TAG_MT_DEPTH_ENTRY, TAG_MT_AF_FINAL_POSITION, TAG_MT_CCM_MODE, TAG_MT_AWB_LOCK_FLAG,
            TAG_MT_AWB_FACE_FLAG, TAG_MT_AWB_SA_BLUE_SKY, TAG_MT_AWB_SA_GREEN, TAG_MT_AWB_SA_NIGHT};
    private static final int[] MT_STRING_TAGS = {TAG_MT_FACE_RECTS, TAG_MT_FACES_AGE, TAG_MT_GENDER,
            TAG_MT_OWNER, TAG_MT_HDR_STATUS, TAG_MT_DEPTH_DATA, TAG_MT_DEPTH_INFO, TAG_MT_ADRC};
    private static final int[] MT_RATIONAL_TAGS = {TAG_MT_LUX_EXPOSURE_INDEX_TRIGGER, TAG_MT_LUX_EXP_INDEX,
            TAG_MT_AWB__COLOR_TEMP_VALUE, TAG_MT_AWB_FACE_WEIGHT, TAG_MT_AWB_FACE_COLOR_TEMP,
            TAG_MT_AWB_FACE_SIZE, TAG_MT_AWB_FACE_BACKGROUND_CCT_DIFF, TAG_MT_AWB_SA_BLUE_SKY_WEIGHT,
            TAG_MT_AWB_SA_GREEN_WEIGHT, TAG_MT_AWB_SA_NIGHT_WEIGHT};

    public ExifInterface() {
        // Tag info: allowed IFD flags in the top byte, value type in bits 16-23, component count 0
        // (any), the layout XiaomiExif uses too. Undefined tags are skipped when a JPEG is read.
        int ifds = getFlagsFromAllowedIfds(new int[]{IfdId.TYPE_IFD_EXIF}) << 24;
        SparseIntArray tagInfo = getTagInfo();
        for (int tag : MT_INT_TAGS) tagInfo.put(tag, ifds | ExifTag.TYPE_LONG << 16);
        for (int tag : MT_STRING_TAGS) tagInfo.put(tag, ifds | ExifTag.TYPE_ASCII << 16);
        for (int tag : MT_RATIONAL_TAGS) tagInfo.put(tag, ifds | ExifTag.TYPE_RATIONAL << 16);
    }

    public void readExif(byte[] jpeg) throws IOException {
        readExif(jpeg, Options.OPTION_ALL);
    }

    public void readExif(String inFileName) throws IOException {
        readExif(inFileName, Options.OPTION_ALL);
    }

    /**
     * Writes jpeg with this object's tags, in place of its own EXIF, to exifOutFileName.
     */
    public void writeExif(byte[] jpeg, String exifOutFileName) throws IOException {
        // The library's writer fails on a picture with no tag at all; the Exif IFD pointer, which
        // it adds to every picture it writes, lets such a picture (a thumbnail alone) through.
        if (getAllTags() == null) setTag(buildUninitializedTag(TAG_EXIF_IFD));
        writeExif(new ByteArrayInputStream(jpeg), exifOutFileName);
    }

    /**
     * Encodes bitmap as a JPEG with this object's tags into exifOutStream.
     */
    public void writeExif(Bitmap bitmap, OutputStream exifOutStream) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File file = File.createTempFile("exif", ".jpg");
        try {
            writeExif(jpeg.toByteArray(), file.getPath());
            Files.copy(file.toPath(), exifOutStream);
        } finally {
            file.delete();
        }
    }

    /**
     * Sets the picture's date and time (TAG_DATE_TIME, _ORIGINAL and _DIGITIZED) to timestamp in
     * timezone.
     */
    public void addDateTime(long timestamp, TimeZone timezone) {
        addDateTimeStampTag(TAG_DATE_TIME, timestamp, timezone);
        addDateTimeStampTag(TAG_DATE_TIME_ORIGINAL, timestamp, timezone);
        addDateTimeStampTag(TAG_DATE_TIME_DIGITIZED, timestamp, timezone);
    }

    /**
     * Null when the picture has no such tag, which is the case for every vendor tag of a picture
     * that no vendor HAL wrote.
     */
    @Nullable
    @Override
    public Integer getTagIntValue(int tagId) {
        return super.getTagIntValue(tagId);
    }
}
