/*
 * Wraps the fused location provider for one-off and continuous location access, and checks whether
 * the platform GPS and network providers are enabled. getLastLocation turns the client's
 * last-location task into a suspend call. requestLocationUpdates lazily builds a client, request
 * and callback held in this object, and removeLocationUpdates uses that same stored callback, so
 * removal only acts after a request has been made.
 */
package com.galvetia.bizmob.util

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object LocationHelper {
    private const val UPDATE_INTERVAL: Long = 1000
    private const val UPDATE_FASTEST_INTERVAL: Long = 500

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null

    private var locationCallback: LocationCallback? = null

    /**
     * Adapts a Kotlin function to the untyped success listener by casting the result to Location?,
     * letting a null result through.
     */
    private class SuccessFunctionListener(private val function: (Location?) -> Unit) : OnSuccessListener<Any?> {
        override fun onSuccess(result: Any?) {
            function(result as Location?)
        }
    }

    // Resumes with the last known location, or null when the lookup fails.
    @JvmStatic
    suspend fun getLastLocation(activity: Activity): Location? {
        return suspendCancellableCoroutine { continuation ->
            val client = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(activity)
            val task = client.lastLocation

            // Exactly one of the two listeners resumes the continuation, so the caller gets null
            // both on failure and when the task succeeds with no known location.
            task.addOnSuccessListener(LocationHelper.SuccessFunctionListener {
                continuation.resume(it)
            }).addOnFailureListener(object : OnFailureListener {
                override fun onFailure(it: Exception) {
                    continuation.resume(null)
                }
            })
        }
    }

    @JvmStatic
    fun isGpsEnabled(activity: Activity): Boolean {
        // The result reflects whether the provider is switched on in device settings.
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    @JvmStatic
    fun isNetworkEnabled(activity: Activity): Boolean {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    @JvmStatic
    fun removeLocationUpdates(activity: Activity) {
        try {
            // The callback is cleared after removal, so a second call or a call before any request
            // does nothing; exceptions are only logged.
            if (locationCallback != null) {
                mFusedLocationClient?.removeLocationUpdates(locationCallback!!)
                locationCallback = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun requestLocationUpdates(activity: Activity) {
        // Each piece is created once and reused, keeping one shared callback that
        // removeLocationUpdates can later unregister.
        if (mFusedLocationClient == null)
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        if (mLocationRequest == null)
            // Asks for high-accuracy fixes about every 1000 ms, accepting them as often as every
            // 500 ms.
            mLocationRequest = LocationRequest.create()
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(UPDATE_FASTEST_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        if (locationCallback == null) {
            locationCallback = object : LocationCallback() {
            }
        }
        // Location results are delivered on the main thread.
        mFusedLocationClient!!.requestLocationUpdates(mLocationRequest!!, locationCallback!!, Looper.getMainLooper())
    }
}
