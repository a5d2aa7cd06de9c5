/*
 * Opens captured media in a viewer and checks the gallery package named in the code. viewUri uses
 * isGalleryExist to decide whether to aim the review intent at that package with extra details,
 * and falls back to a plain view intent when no activity takes the review action. isAppLock reads
 * a secure setting and the security service to tell whether that package is locked.
 */
package com.elletia.camera.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.library.util.Logger

fun viewUri(
    context: Context,
    uriMessage: MediaThumbnailManager.UriMessage,
    skipInterception: Boolean,
    secureList: ArrayList<Uri>?,
    startWhenLocked: Boolean,
    brightness: Int
) {
    Logger.d("viewUri", "startWhenLock $startWhenLocked, brightness:$brightness")
    // Checked before the intent is built, so setPackage and the package-specific extras are added
    // only when the package is installed; otherwise the review action goes to any matching
    // activity.
    val mIsGalleryExist = isGalleryExist(context)
    try {
        val intent = Intent("com.android.camera.action.REVIEW", uriMessage.uri)
        intent.putExtra("camera-review", true)
        if (mIsGalleryExist) {
            intent.setPackage("com.miui.gallery")
            intent.putExtra("from_MiuiCamera", true)
            intent.putExtra("photo_mime_type", uriMessage.mimeType)
            intent.putExtra("photo_width", uriMessage.width)
            intent.putExtra("photo_height", uriMessage.height)
            if (skipInterception) {
                intent.putExtra("skip_interception", true)
            }
            // -1 sends the auto-brightness extra; any other value, including 0, is sent as a
            // manual brightness.
            if (brightness == -1) {
                intent.putExtra("camera-brightness-auto", 0)
            } else {
                intent.putExtra("camera-brightness-manual", brightness)
            }
            if (startWhenLocked) {
                intent.putExtra("StartActivityWhenLocked", true)
            }
            // A null or empty list adds no SecureUri extra.
            if (secureList != null && secureList.size != 0) {
                intent.putParcelableArrayListExtra("SecureUri", secureList)
            }
        }
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Fallback when nothing handles the review action; a second ActivityNotFoundException is
        // swallowed, so the call returns without showing anything.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uriMessage.uri))
        } catch (ignored: ActivityNotFoundException) {
        }
    }
    // Runs after either path, whether or not an activity was started.
    CameraApplication.isKeepSecureList = true
    AnalyticsHelper.onEventGallery()
}

fun isGalleryExist(context: Context): Boolean {
    var packageInfo: PackageInfo? = null
    try {
        packageInfo = context.packageManager.getPackageInfo("com.miui.gallery", 0)
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return packageInfo != null
}

fun isAppLock(context: Context, packName: String = "com.miui.gallery"): Boolean {
    var isLock = false
    // With the -1 default, an absent setting skips the check and false is returned.
    val switch = Settings.Secure.getInt(context.contentResolver, "access_control_lock_enabled", -1)
    if (switch == 1) {
        val securityManager = context.getSystemService("security") as miui.security.SecurityManager
        val isSingleLock = securityManager.getApplicationAccessControlEnabled(packName)
        val passWglobal = securityManager.checkAccessControlPass(packName)
        // Locked only when access control is on for packName and checkAccessControlPass returns
        // false.
        if (isSingleLock && !passWglobal) {
            isLock = true
        }
    }
    return isLock
}
