/*
 * Keeps one cached device location, refreshing it while a registered lifecycle is started and
 * handing it out only when saving location is enabled. init must set the context before any
 * ON_START. onStart asks providers for one update each and onStop cancels them. onLocationChanged
 * keeps the first fix with non-zero coordinates, stops all updates and stores the time, which
 * isTimeToLocate uses to skip requests.
 */
package com.elletia.camera.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager as AndroidLocationManager
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.DefaultPreferences
import com.elletia.library.util.Logger

@SuppressLint("StaticFieldLeak")
object LocationManager : LifecycleObserver, LocationListener {

    private lateinit var context: Context

    private var lifecycle: Lifecycle? = null
    private var location: Location? = null
    private var locationManager: AndroidLocationManager? = null

    fun init(context: Context) {
        this.context = context
    }

    fun registerLifecycle(lifecycle: Lifecycle) {
        Logger.d("LocationManager", "registerLifecycle() called with: lifecycle = $lifecycle")
        // addObserver replays lifecycle events up to the current state, so registering an already
        // started lifecycle calls onStart at once.
        this.lifecycle = lifecycle
        lifecycle.addObserver(this)
    }

    fun unregisterLifecycle(lifecycle: Lifecycle) {
        Logger.d("LocationManager", "unregisterLifecycle() called with: lifecycle = $lifecycle")
        lifecycle.removeObserver(this)
        this.lifecycle = null
    }

    fun getLocation(): Location? {
        return if (isSaveLocationEnabled()) {
            // Stamps the current time onto the cached Location object itself; null when saving is
            // disabled, whatever is cached.
            location?.time = System.currentTimeMillis()
            location
        } else
            null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @SuppressLint("MissingPermission")
    fun onStart() {
        // After unregisterLifecycle the lifecycle is null and this returns.
        if (lifecycle?.currentState != Lifecycle.State.STARTED && lifecycle?.currentState != Lifecycle.State.RESUMED) return
        // hasPermission reads preferences only: the location dialog must not be pending and the
        // checkbox must be on.
        if (!hasPermission()) return
        // avoid frequent locate
        if (!isTimeToLocate() && availableLocation(location)) return
        locationManager = context.getSystemService(AndroidLocationManager::class.java)
        val fineGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (fineGranted) {
            // Replaces the cache with the passive provider's last fix, which may be null or fail
            // availableLocation.
            location = locationManager?.getLastKnownLocation(AndroidLocationManager.PASSIVE_PROVIDER)
            Logger.d("LocationManager", "get passive last know location = $location")
        }
        if (fineGranted && locationManager?.isProviderEnabled(AndroidLocationManager.GPS_PROVIDER) == true)
            locationManager?.requestSingleUpdate(AndroidLocationManager.GPS_PROVIDER, this, null)
        else
            Logger.d("LocationManager", "gps provider disabled")
        // GPS needs fine permission, network needs fine or coarse; each enabled provider is asked,
        // so both may answer.
        if ((fineGranted || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
            locationManager?.isProviderEnabled(AndroidLocationManager.NETWORK_PROVIDER) == true)
            locationManager?.requestSingleUpdate(AndroidLocationManager.NETWORK_PROVIDER, this, null)
        else
            Logger.d("LocationManager", "network provider disabled")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        locationManager?.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location?) {
        Logger.d("LocationManager", "onLocationChanged: location = $location")
        if (availableLocation(location)) {
            Logger.d("LocationManager", "get location and remove updates. location:$location")
            this.location = location
            // One usable fix from either provider ends all requests from this listener.
            locationManager?.removeUpdates(this)
            Logger.d("LocationManager", "time to locate")
            setLastLocateTime(System.currentTimeMillis())
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String?) {}

    override fun onProviderDisabled(provider: String?) {}

    // locate again at most every ten minutes
    private fun isTimeToLocate(): Boolean = (System.currentTimeMillis() - getLastLocateTime()) >= 600000L

    fun hasPermission(): Boolean = !DefaultPreferences.isShowLocationDialog.get() && DefaultPreferences.isLocationCheckBoxEnabled.get()

    private fun isSaveLocationEnabled(): Boolean = CameraPreferences.isSaveLocationEnabled.get()

    private fun getLastLocateTime(): Long = DefaultPreferences.lastLocateTime.get()

    private fun setLastLocateTime(l: Long) {
        DefaultPreferences.lastLocateTime.set(l)
    }

    /**
     * Null, or exactly 0.0 in latitude or longitude, counts as unusable.
     */
    private fun availableLocation(location: Location?): Boolean = (location != null && location.latitude != 0.0 && location.longitude != 0.0)
}
