/*
 * Tracks how many CameraActivity instances exist and forwards their create, resume and pause
 * events to CameraRemoteManager, ignoring all other activities. The shared count lives in
 * CameraApplication: it goes up on create and down on destroy. CameraRemoteManager.onDestroy()
 * runs only when the count reaches zero, so with two camera activities alive, the first destroy
 * leaves the count at 1 and skips teardown.
 */
package com.elletia.camera

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.elletia.client.CameraRemoteManager
import com.elletia.library.util.Logger

internal class CameraActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // Subclasses such as CaptureActivity and SecureCameraActivity also pass this check.
        if (activity is CameraActivity) {
            CameraApplication.activityCount++
            Logger.d("Application_Life", "onActivityCreated:${CameraApplication.activityCount}")
            CameraRemoteManager.onCreate(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is CameraActivity) {
            Logger.d("Application_Life", "onActivityStarted")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is CameraActivity) {
            Logger.d("Application_Life", "onActivityResumed")
            CameraRemoteManager.onResume(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is CameraActivity) {
            Logger.d("Application_Life", "onActivityPaused")
            CameraRemoteManager.onPause(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is CameraActivity) {
            Logger.d("Application_Life", "onActivityStopped")
        }
    }

    /**
     * No state is saved and the bundle is left untouched.
     */
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) { }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is CameraActivity) {
            CameraApplication.activityCount--
            Logger.d("Application_Life", "onActivityDestroyed:${CameraApplication.activityCount}")
            if (CameraApplication.activityCount == 0) {
                CameraRemoteManager.onDestroy()
            }
        }
    }
}
