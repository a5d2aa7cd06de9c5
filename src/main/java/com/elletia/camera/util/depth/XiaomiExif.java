/*
 * Extends the EXIF interface with two extra tags, ids 0x8889 and 0x8896 in the EXIF IFD. The
 * constructor registers both as ASCII-typed entries in the tag-info map returned by getTagInfo, so
 * they are described there like the other tags.
 */
package com.elletia.camera.util.depth;

import android.util.SparseIntArray;

import com.elletia.lib.exif.ExifInterface;

import it.sephiroth.android.library.exif2.ExifTag;
import it.sephiroth.android.library.exif2.IfdId;

public class XiaomiExif extends ExifInterface {
    public static final int XIAOMI_FRONT_EXIF = defineTag(
            IfdId.TYPE_IFD_EXIF, (short)0x8889);

    public static final int XIAOMI_MIRROR_EXIF = defineTag(
            IfdId.TYPE_IFD_EXIF, (short)0x8896);

    public XiaomiExif() {
        // Restricts both tags to the EXIF IFD only.
        int ifdType = getFlagsFromAllowedIfds(new int[]{IfdId.TYPE_IFD_EXIF});
        // Tag info layout: allowed IFD flags in the top byte, value type 2 in bits 16-23, component count 0
        SparseIntArray tagInfo = getTagInfo();
        tagInfo.put(XIAOMI_FRONT_EXIF, (ifdType << 24) | ExifTag.TYPE_ASCII << 16);
        tagInfo.put(XIAOMI_MIRROR_EXIF, (ifdType << 24) | ExifTag.TYPE_ASCII << 16);
    }
}
