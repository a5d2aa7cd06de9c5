/*
 * Builds an identifier by hashing the device's ANDROID_ID joined with the current time, and
 * renders MD5 digests as lowercase hex.
 */
package com.elletia.camera.analytics

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object MTAnalyticsHelper
{
    fun getUniqueId(context: Context): String
    {
        // Appending currentTimeMillis makes each call return a different value unless two calls
        // share a millisecond; without MD5 the raw joined string is returned.
        val id = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID) + System.currentTimeMillis()
        return try {
            toMD5(id)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            id
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun toMD5(text: String): String
    {
        return text.toByteArray().let { byte -> MessageDigest.getInstance("MD5").run {
                    digest(byte).run {
                        StringBuilder().apply {
                            for (e in this@run) {
                                // Masking with 0xFF keeps negative bytes positive and single
                                // digits get a leading zero, so byte 0x0A gives "0a" and the
                                // result has 32 characters.
                                val str = Integer.toHexString(e.toInt() and 0xFF)
                                if (str.length < 2)
                                    append(0)
                                append(str)
                            }
                        }.toString()
                    }
                }
            }
    }
}
