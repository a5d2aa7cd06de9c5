/*
 * Pairs two camera callbacks that share a picture name, one carrying a JPEG (type 2) and one
 * carrying packed raw, depth and beauty buffers (type 3), into a single depth-enabled output.
 * tryBuildDepthPic parks the first half of a pair in a list and, when its partner arrives, removes
 * it and splits the packed buffer. If the JPEG's EXIF holds the depth entry tag, convertToJpeg
 * asks the depth map wrapper for XMP built from the JPEG and appends the beauty, raw and depth map
 * bytes after it. Without that tag the JPEG is returned as is, and any other type passes straight
 * through.
 */
package com.elletia.camera.util.depth

import com.elletia.lib.exif.ExifInterface
import com.elletia.library.util.Logger
import java.io.IOException
import java.util.Arrays

class DepthOutput {
    /**
     * Holds unmatched halves of pairs, found again by picName; an entry leaves only when a
     * same-named partner arrives, so a half whose partner never comes stays here.
     */
    private val depthPicList = ArrayList<HidlBean>(4)

    @Throws(IOException::class, IllegalArgumentException::class)
    fun tryBuildDepthPic(picType: Int, picName: String, data: ByteArray): ByteArray? {
        Logger.d("DepthOutput", "tryBuildDepthPic  picType:$picType")
        return when (picType) {
            2,
            3 -> {
                val hidlBean = HidlBean(picType, picName, data)
                // The match is removed as well, so a third callback with the same name starts a
                // new pair instead of reusing this one.
                var sameName = popSameNameHidlData(hidlBean.picName)

                if (sameName != null) {
                    val compareData: ByteArray
                    val depthData: ByteArray
                    //有相同名字的数据 开始合成
                    if (hidlBean.hidlType == 2) {
                        compareData = hidlBean.data
                        depthData = sameName!!.data

                    } else {
                        compareData = sameName!!.data
                        depthData = hidlBean.data
                    }
                    // The packed buffer starts with three 4-byte lengths at offsets 0, 4 and 8 for
                    // raw, depth and beauty, followed by their bodies in that order.
                    val rawLength = ByteUtil.getInteger(ByteUtil.getBytes(depthData, 0, 4))
                    val depthLength = ByteUtil.getInteger(ByteUtil.getBytes(depthData, 4, 4))
                    val beautyLength = ByteUtil.getInteger(ByteUtil.getBytes(depthData, 8, 4))

                    var tempExif = ExifInterface()
                    tempExif.readExif(compareData)
                    val depth = tempExif.getTagIntValue(ExifInterface.TAG_MT_DEPTH_ENTRY)
                    // Without the depth entry tag only the JPEG is returned and the packed buffer
                    // is dropped.
                    if (depth == null) {
                        return compareData
                    } else {
                        Logger.d("DepthOutput", "rawLength:$rawLength,depthLength:$depthLength,beautyLength:$beautyLength")
                        // Example: with lengths 100, 50 and 20, raw spans bytes 12 to 111, depth
                        // 112 to 161 and beauty 162 to 181.
                        val rawByte = ByteUtil.getBytes(depthData, 12, rawLength)
                        val depthByte = ByteUtil.getBytes(depthData, 12 + rawLength, depthLength)
                        val beautyByte = ByteUtil.getBytes(depthData, 12 + rawLength + depthLength, beautyLength)
                        return convertToJpeg(compareData, beautyByte, rawByte, depthByte)
                    }
                } else {
                    Logger.d("DepthOutput", "add to list, wait another")
                    depthPicList.add(hidlBean)
                }
                return null
            }
            else -> {
                Logger.d("DepthOutput", "normal pic")
                return data
            }
        }
    }
    /**
     * Linear scan that removes and returns the first entry with an equal name, or null when none
     * matches.
     */
    private fun popSameNameHidlData(picName: String): HidlBean? {
        val iterator = depthPicList.iterator()
        while (iterator.hasNext()) {
            val hidlBean = iterator.next()
            if (hidlBean.picName == picName) {
                iterator.remove()
                return hidlBean
            }
        }
        return null
    }

    @Throws(IOException::class, IllegalArgumentException::class)
    fun convertToJpeg(jpegData: ByteArray, beautyData: ByteArray, rawData: ByteArray,depthData: ByteArray):ByteArray{
        val depth = ArcsoftDepthMap(depthData)
        Logger.d("DepthOutput", "convertToJpeg init:" + depthData.size)

        val compareExif: ExifInterface  = XiaomiExif()
        compareExif.readExif(jpegData)
        val  isFront: String? = compareExif.getTagStringValue(XiaomiExif.XIAOMI_FRONT_EXIF)
        val  isMirror: Int? = compareExif.getTagIntValue(XiaomiExif.XIAOMI_MIRROR_EXIF)
        Logger.d("DepthOutput", "is mirror:$isMirror")
        val  faceAge: String? = compareExif.getTagStringValue(ExifInterface.TAG_MT_FACES_AGE)
        Logger.d("DepthOutput", "face age:$faceAge")

        val depthMapData = depth.getDepthMapData()
        val depthLength = depthMapData.size
        // writeXMP gets each trailing part's size and their sum; for example raw 100, depth map 40
        // and beauty 20 give a total of 160.
        val xmp = depth.writeXMP(1,jpegData,rawData.size,depthLength,beautyData.size,rawData.size + depthLength + beautyData.size)
        // Sized exactly to the four parts, so each arraycopy offset is the running sum of the
        // sizes copied before it.
        val buffer = ByteArray(xmp.size + beautyData.size + rawData.size + depthLength)
        System.arraycopy(xmp, 0, buffer, 0, xmp.size)
        System.arraycopy(beautyData, 0, buffer, xmp.size, beautyData.size)
        System.arraycopy(rawData, 0, buffer, xmp.size + beautyData.size, rawData.size)
        System.arraycopy(depthMapData, 0, buffer, xmp.size + beautyData.size + rawData.size, depthLength)
        return buffer
    }

    /**
     * Carries one callback's type, picture name and bytes; hashCode hashes the byte contents.
     */
    class HidlBean(val hidlType: Int, val picName: String, val data: ByteArray) {
        override fun toString(): String {
            return "HidlBean(hidlType=$hidlType, picName=$picName, data=${Arrays.toString(data)})"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is HidlBean) return false

            if (hidlType != other.hidlType) return false
            if (picName != other.picName) return false
            if (data != other.data) return false

            return true
        }

        override fun hashCode(): Int {
            var result = hidlType
            result = 31 * result + picName.hashCode()
            result = 31 * result + data.contentHashCode()
            return result
        }
    }
}
