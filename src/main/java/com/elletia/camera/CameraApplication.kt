/*
 * The application entry point publishes the process-wide context and application, then runs
 * startup in a fixed order. It sets the systrace flag, returns early in the LeakCanary analyzer
 * process and initializes the logger. A profiled block then optionally installs LeakCanary and
 * StrictMode, initializes the camera and location managers and hands analytics init to its own
 * thread. Each step sits in a Trace section only when systrace is enabled, and nested sections
 * close in reverse order through finally blocks. Activity callbacks are registered last, after
 * setup finishes.
 */
package com.elletia.camera

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.StrictMode
import android.os.Trace
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraManager
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.library.util.setSystraceEnabled
import com.elletia.library.util.showProcessState
import com.squareup.leakcanary.LeakCanary

class CameraApplication : Application() {

    companion object {
        /**
         * Assigned first thing in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException because it is lateinit.
         */
        @SuppressLint("StaticFieldLeak")
        @get:JvmName("context")
        lateinit var context: Context
            private set
        @SuppressLint("StaticFieldLeak")
        @get:JvmName("application")
        lateinit var application: CameraApplication
            private set

        // Callers reach these in the property form and in the call form.
        fun getContext() = context
        fun getApplication() = application
        fun setKeepSecureList(keep: Boolean) {
            isKeepSecureList = keep
        }

        /**
         * Incremented and decremented by CameraActivityLifecycleCallbacks and reset to 0 in
         * onCreate.
         */
        internal var activityCount: Int = 0

        /**
         * The setter is renamed on the JVM so it does not clash with the setKeepSecureList
         * function above, which writes the same field.
         */
        @set:JvmName("keepSecureList")
        var isKeepSecureList: Boolean = false
        var isUseDataSecureCamera: Boolean = false
            set(value) {
                // Every assignment stores false, so reading this property always yields false.
                field = false
            }


        fun setClodBoot(cloBoot: Boolean) {
        }

    }

    override fun onCreate() {
        super.onCreate()
        context = this
        application = this

        setSystraceEnabled(DebugInfo.IS_SYSTRACE_ENABLED)
        // Starts the count from zero before the lifecycle callbacks are registered at the end of
        // onCreate.
        activityCount = 0

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }

        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Init logger")
            }
            Logger.init(DebugInfo.IS_LOGGABLE, "ElleTiaCamera")
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }

        // The profile covers LeakCanary install through posting the analytics task, while logger
        // init and callback registration fall outside it.
        val profile = AppProfile("CameraApplication.onCreate()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("CameraApplication.onCreate()")
                }
                if (DebugInfo.IS_LEAK_CANARY_ENABLED) {
                    try {
                        if (isSystraceEnabled()) {
                            Trace.beginSection("Init leak canary")
                        }
                        LeakCanary.install(this)
                    } finally {
                        if (isSystraceEnabled()) {
                            Trace.endSection()
                        }
                    }
                }

                if (DebugInfo.IS_STRICT_MODE_ENABLED) {
                    try {
                        if (isSystraceEnabled()) {
                            Trace.beginSection("Init strict mode")
                        }
                        // detectAll with penaltyLog reports every VM policy violation to the log
                        // instead of crashing.
                        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder()
                                .detectAll()
                                .penaltyLog()
                                .build())
                    } finally {
                        if (isSystraceEnabled()) {
                            Trace.endSection()
                        }
                    }
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Init mcamera manager")
                    }
                    MCameraManager.init(this, DebugInfo.IS_PROFILE_ENABLED)
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Init location manager")
                    }
                    LocationManager.init(this)
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }

                // Handed to ThreadManager as a function object rather than called here, and
                // AnalyticsInitializer opens its own trace section.
                ThreadManager.runOnAnalyticsThread(AnalyticsInitializer)
            } finally {
                // Closes the outer CameraApplication.onCreate() section once every inner section
                // has ended.
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }

        // Registered after all setup, so activity counting and remote-manager forwarding begin
        // only then.
        registerActivityLifecycleCallbacks(CameraActivityLifecycleCallbacks())
        showProcessState("CameraApplication ${Application.getProcessName()}:")
    }
}
