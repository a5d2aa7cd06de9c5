/*
 * Stateless helpers for analytics values: device facts such as the hour, the app version code,
 * installed RAM and whether more than one storage volume exists, plus small number formatters.
 * totalMemory reads the kernel's memory line, passes the byte count through formatFileSize, then
 * rounds the number part up; the other members stand alone.
 */
package com.elletia.camera.analytics

import android.content.Context
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.lang.reflect.Method
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale

object AnalyticsUtils {
    /**
     * Read fresh on each access, 0 to 23 in the default time zone.
     */
    val hourOfDay: Int
        get() = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    /**
     * Any failure, including a missing package entry, yields -1 instead of throwing.
     */
    fun getVersionCode(context: Context): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.longVersionCode
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Example: a first line "MemTotal: 3809224 kB" gives 3809224 × 1024 bytes, formatted as "3.63
     * GB", rounded up to "4.0GB"; the space is dropped when the unit is appended.
     */
    val totalMemory: String
        get() {
            var size = 0.0
            try {
                val fr = FileReader("/proc/meminfo")
                val br = BufferedReader(fr, 8192)
                // Only the first line is read; its second whitespace-separated token is taken as
                // kilobytes.
                val line = br.readLine()
                // Split on whitespace and drop trailing empty parts
                val array = line.split(Regex("\\s+")).let { list ->
                    list.listIterator(list.size).run {
                        while (hasPrevious()) {
                            if (previous().isNotEmpty()) {
                                // After previous(), nextIndex() is the index of the last non-empty
                                // part, so take keeps everything up to it; an all-empty split
                                // yields an empty list.
                                return@let list.take(nextIndex() + 1)
                            }
                        }
                        emptyList<String>()
                    }
                }
                size = java.lang.Double.valueOf(array.toTypedArray()[1]) * 1024
                br.close()
            } catch (e: IOException) {
            }
            // If reading failed, size stays 0.0, formatFileSize returns "0.00 B" and the result is
            // "0.0B".
            val fileSize = formatFileSize(size)
            return DecimalFormat("0.0").format(
                Math.ceil(
                    fileSize.substring(
                        0,
                        fileSize.indexOf(" ")
                    )
                        .toDouble()
                )
            ) + fileSize.substring(
                fileSize.indexOf(" ") + 1,
                fileSize.length
            )
        }

    /**
     * Scales by 1024 whenever the value exceeds 900, not 1024, so 950 bytes becomes "0.93 KB";
     * values under 100 get two decimals and larger ones none, with a space before the unit.
     */
    private fun formatFileSize(size: Double): String {
        var sizeTemp = size
        var sizeStr = "B"
        if (sizeTemp > 900) {
            sizeTemp /= 1024.0
            sizeStr = "KB"
        }
        if (sizeTemp > 900) {
            sizeTemp /= 1024.0
            sizeStr = "MB"
        }
        if (sizeTemp > 900) {
            sizeTemp /= 1024.0
            sizeStr = "GB"
        }
        if (sizeTemp > 900) {
            sizeTemp /= 1024.0
            sizeStr = "TB"
        }
        if (sizeTemp > 900) {
            sizeTemp /= 1024.0
            sizeStr = "PB"
        }
        val result = if (sizeTemp < 1) {
            String.format(Locale.US, "%.2f", sizeTemp)
        } else if (sizeTemp < 10) {
            String.format(Locale.US, "%.2f", sizeTemp)
        } else if (sizeTemp < 100) {
            String.format(Locale.US, "%.2f", sizeTemp)
        } else {
            String.format(Locale.US, "%.0f", sizeTemp)
        }
        return result + " " + sizeStr
    }

    fun getAvg(list: List<Int>): Int {
        var sum = 0
        for (i in list) {
            sum += i
        }
        // The list must not be empty, because size 0 makes the integer division throw
        // ArithmeticException; the average truncates, so [1, 2] gives 1.
        return sum / list.size
    }

    fun getNumberCount(stringValues: List<String>, targetValue: String): Int {
        var number = 0
        for (r in stringValues) {
            if (r == targetValue) {
                number += 1
            }
        }
        return number
    }

    /**
     * Converts milliseconds to seconds rounded to two places: 1234 gives 1 + 0.234 = 1.234, which
     * times 100 rounds to 123, so 1.23.
     */
    fun getDecimalSecondTime(time: Long): Double {
        return Math.round((time / 1000 + (time % 1000) / 1000.0) * 100) / 100.0
    }

    fun floatToDouble(value: Float): Double {
        val df = DecimalFormat("0.00", DecimalFormatSymbols(Locale.US))
        val s = df.format(value.toDouble())
        return s.toDouble()
    }

    fun isSDMounted(context: Context): Boolean {
        var mounted = false
        val manager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        try {
            // getVolumeList is looked up by reflection; any failure is printed and leaves the
            // result false.
            val getVolumeList: Method =
                manager.javaClass.getMethod("getVolumeList")
            val storageVolumeArray: Array<StorageVolume> =
                getVolumeList.invoke(manager) as Array<StorageVolume>
            // More than one volume is taken to mean an SD card is mounted.
            if (storageVolumeArray.size > 1) {
                mounted = true
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return mounted
    }
}
