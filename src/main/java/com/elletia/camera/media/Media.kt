/*
 * Holds one media item's id, orientation, date, kind, Uri and path, with width, height and MIME
 * type set after construction. Equality and hashing use only the six constructor fields, so two
 * items that differ only in the mutable fields compare equal and share a hash.
 */
package com.elletia.camera.media

import android.net.Uri

class Media(
    private val id: Long,
    private val orientation: Int,
    private val dateTaken: Long,
    val image: Boolean,
    val uri: Uri,
    val path: String
) {
    /**
     * Mutable and left out of equals, hashCode and toString; 0 until assigned.
     */
    var width = 0
    var height = 0
    var mimeType: String? = null

    override fun toString(): String {
        return "Media(" +
                "id = $id" +
                ", orientation = $orientation" +
                ", dateTaken = $dateTaken" +
                ", image = $image" +
                ", uri = $uri" +
                ", path = $path" +
                ")"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is Media) {
            other as Media
            if (id != other.id) return false
            if (orientation != other.orientation) return false
            if (dateTaken != other.dateTaken) return false
            if (image != other.image) return false
            if (uri != other.uri) return false
            if (path != other.path) return false
            return true
        }

        return false
    }

    /**
     * Combines the fields in equals order with multiplier 31; image adds 1 for true and 0 for
     * false.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + orientation
        result = 31 * result + dateTaken.hashCode()
        result = 31 * result + (if (image) 1 else 0)
        result = 31 * result + uri.hashCode()
        result = 31 * result + path.hashCode()
        return result
    }
}
