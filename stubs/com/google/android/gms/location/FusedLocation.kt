// Stand-in for the fused location client of Google Play services (play-services-location), which
// talks to the Play services app, a host part the Robolectric host lacks. Only the members the app
// calls; each hands on to Android's LocationManager: the last known fix of the enabled providers,
// and updates from them delivered to the callback on the given looper.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class LocationRequest private constructor() {
    var interval = 0L
        private set
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
        private set

    fun setInterval(millis: Long) = apply { interval = millis }

    /**
     * In this stub the argument is ignored and only the builder comes back, unlike Play services,
     * where it sets the fastest rate at which updates are delivered.
     */
    fun setFastestInterval(millis: Long) = this

    fun setPriority(value: Int) = apply { priority = value }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationResult(private val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newest last-known fix among the enabled providers; null when there is none. */
    val lastLocation: Task<Location>
        get() = try {
            Tasks.forResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /** GPS is asked only for high accuracy; every other enabled provider always. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        for (provider in manager.getProviders(true)) {
            if (provider != LocationManager.PASSIVE_PROVIDER &&
                    (provider != LocationManager.GPS_PROVIDER || request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper)
            }
        }
        // This task is already complete when it is returned, unlike Play services, whose task
        // completes once the service has taken the request.
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
