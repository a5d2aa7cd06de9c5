/*
 * Sets up analytics and sends events and page timings to MiStat. init makes sure a user id is
 * stored in a secure system setting, creating one when none is there, and then sets up MiStat. In
 * test analytics builds it also turns on debug mode. Four typed maps hold shared key-value
 * analytics state: the put methods write to them on the analytics thread, the putAnalyze methods
 * write to them at once, and the get methods read them with defaults. The MiStat helpers fill
 * caller-owned MiStatParams and pass them, along with page names, to MiStat.
 */
package com.elletia.camera.analytics

import android.provider.Settings
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.elletia.camera.CameraApplication
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.util.DebugInfo
import com.elletia.library.util.Logger
import com.xiaomi.stat.MiStat
import com.xiaomi.stat.MiStatParams
import java.util.concurrent.ConcurrentHashMap

object Analytics {

    /**
     * These maps are concurrent maps. The put* methods post their writes to the
     * analytics thread, while the putAnalyze* and get* methods run on the caller's thread.
     */
    private val globalIntMap = ConcurrentHashMap<String, Int>()
    private val globalLongMap = ConcurrentHashMap<String, Long>()
    private val globalDoubleMap = ConcurrentHashMap<String, Double>()
    private val globalStringMap = ConcurrentHashMap<String, String>()

    /**
     * Reads the id under the setting key, and when it is null or empty gets a unique id from
     * MTAnalyticsHelper and stores it there, so later runs find and keep the same id.
     */
    fun init() {
        //设置用户id
        val uid = Settings.Secure.getString(CameraApplication.application.contentResolver,
                "persist.sys.meitu.teemo")
        if (uid == null || uid.isEmpty()) {
            val account = MTAnalyticsHelper.getUniqueId(CameraApplication.context)
            Settings.Secure.putString(CameraApplication.application.contentResolver,
                    "persist.sys.meitu.teemo", account)
        }

        MiStat.initialize(CameraApplication.application, "YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY", true, "default channel")
        MiStat.setCustomPrivacyState(true)
        MiStat.setUseSystemUploadingService(true, false)
        // Only when IS_ANALYTICS_IN_TEST is set: turns on MiStat debug mode and logs the device id
        // at warning level.
        if (DebugInfo.IS_ANALYTICS_IN_TEST) {
            MiStat.setDebugModeEnabled(true)
            Logger.w("Analytics", "DeviceId:" + MiStat.getDeviceId())
        }
    }

    fun onTeemoEvent(eventName: String, vararg params: EventParam.Param?) {
    }

    /**
     * The write is posted rather than applied, so a getInt called right after may still return the
     * old value or 0; the same holds for putLong, putDouble and putString.
     */
    fun putInt(key: String, value: Int) {
        ThreadManager.runOnAnalyticsThread { globalIntMap[key] = value }
    }

    /**
     * Writes on the caller's thread, so the value can be read back at once.
     */
    fun putAnalyzeInt(key: String, value: Int) {
        globalIntMap[key] = value
    }

    fun putLong(key: String, value: Long) {
        ThreadManager.runOnAnalyticsThread { globalLongMap[key] = value }
    }

    fun putAnalyzeLong(key: String, value: Long) {
        globalLongMap[key] = value
    }

    fun putDouble(key: String, value: Double) {
        ThreadManager.runOnAnalyticsThread { globalDoubleMap[key] = value }
    }

    fun putAnalyzeDouble(key: String, value: Double) {
        globalDoubleMap[key] = value
    }

    fun putString(key: String, value: String) {
        ThreadManager.runOnAnalyticsThread { globalStringMap[key] = value }
    }

    fun putAnalyzeString(key: String, value: String) {
        globalStringMap[key] = value
    }

    /**
     * A missing key reads as 0, so a stored 0 and an absent key look the same; getString returns
     * null instead.
     */
    fun getInt(key: String): Int {
        return globalIntMap[key] ?: 0
    }

    fun getLong(key: String): Long {
        return globalLongMap[key] ?: 0
    }

    fun getString(key: String): String? {
        return globalStringMap[key]
    }

    fun getDouble(key: String): Double {
        return globalDoubleMap[key] ?: 0.0
    }

    /**
     * The wrapper takes group first, but MiStat.trackEvent receives eventName before group.
     */
    fun onMiStatTrackEvent(group: String, eventName: String, params: MiStatParams) {
        MiStat.trackEvent(eventName, group, params)
    }

    fun onMiStatTrackEvent(eventName: String, params: MiStatParams) {
        MiStat.trackEvent(eventName, params)
    }

    /**
     * These helpers only add a value to the caller's params; nothing is sent until the params are
     * passed to onMiStatTrackEvent.
     */
    fun onMiStatPutString(params: MiStatParams, key: String, value: String?) {
        params.putString(key, value)
    }

    fun onMiStatPutDouble(params: MiStatParams, key: String, value: Double) {
        params.putDouble(key, value)
    }

    fun onMiStatPutInt(params: MiStatParams, key: String, value: Int) {
        params.putInt(key, value)
    }

    fun onMiStatPutLong(params: MiStatParams, key: String, value: Long) {
        params.putLong(key, value)
    }

    /**
     * Use the same pageName here and in onMiStatTrackPageEnd for one page visit.
     */
    fun onMiStatTrackPageStart(pageName: String) {
        MiStat.trackPageStart(pageName)
    }

    fun onMiStatTrackPageEnd(pageName: String) {
        MiStat.trackPageEnd(pageName)
    }
}
