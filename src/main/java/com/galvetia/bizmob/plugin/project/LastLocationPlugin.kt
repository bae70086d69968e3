/*
 * Answers a bridge call with provider status, a trip to the system location settings, or the
 * device's last known position with a reverse-geocoded address. handleCall reads callback and type
 * from the "param" object and branches on type. The location branch first checks fine and coarse
 * permissions and, if either is missing, requests both so that handlePermissionsResult resumes the
 * flow. Every reply, whether from handleCall, requestLocation, handleActivityResult or the denial
 * path, is a JsonObject2 sent to the stored callback through listener. The callback and type
 * fields persist between calls on the same instance.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import androidx.core.content.ContextCompat
import app.fragment.BmcFragment
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.util.LocationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import json.*
import json.JsonException
import json.JsonObject2
import java.io.IOException
import java.util.Locale

class LastLocationPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity
    private val REQ_CODE_PERMISSION_LOCATION = 124
    private val REQ_CODE_GPS_SETTING = 224

    /**
     * Defaults to a location lookup, but it is only overwritten when "type" is present, so a call
     * without it reuses the type from the previous call on this instance.
     */
    private var type: String = "location"

    override fun handleCall(data: JsonObject2?) {
        try {
            // Kept in a field because the permission and activity-result handlers, which run
            // later, read mActivity. Any failure in this method, including a missing "param", is
            // caught below and only printed, so no callback is sent.
            mActivity = activity!!
            val param = data!!.getJsonObject("param")

            if (param.has("callback")) { callback = param.getString("callback") }
            if (param.has("type")) { type = param.getString("type") }

            // "check" replies at once with result true plus both provider flags, e.g. {result:
            // true, gps_enabled: false, network_enabled: true}.
            if(type == "check") {
                val jsonObject = JsonObject2()
                jsonObject.putBoolean("result", true)
                jsonObject.putBoolean("gps_enabled", LocationHelper.isGpsEnabled(mActivity))
                jsonObject.putBoolean("network_enabled", LocationHelper.isNetworkEnabled(mActivity))
                listener!!.execute("callback", callback, jsonObject)
            } else if(type == "setting") {
                // The reply for this branch is sent from handleActivityResult when the settings
                // screen returns with this request code.
                launchIntent(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQ_CODE_GPS_SETTING)
            } else {
                // Both permissions must be granted; if either is missing, both are requested
                // together.
                if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    requestLocation()
                } else {
                    (fragment as BmcFragment).runningTask = this
                    // The plugin is set as the fragment's runningTask before the request, and the
                    // answer is handled in handlePermissionsResult under
                    // REQ_CODE_PERMISSION_LOCATION.
                    fragment!!.requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
                        REQ_CODE_PERMISSION_LOCATION)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Reverse-geocodes the coordinates on the IO dispatcher; falls back to "NO Location".
    private suspend fun lookupAddress(context: Context, lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
        var addstr = "NO Location"
        try {
            val geocoder = Geocoder(context, Locale.getDefault())
            // Only the first match is requested, and a null or empty list keeps the fallback. Only
            // IOException is caught here, so any other exception from the Geocoder reaches the
            // catch in requestLocation.
            val addressList = geocoder.getFromLocation(lat, lng, 1)
            addstr = addressList?.firstOrNull()?.getAddressLine(0) ?: addstr
        } catch (e: IOException) {
            e.printStackTrace()
        }
        addstr
    }

    private fun requestLocation() {
        val resultData = JsonObject2()
        // Runs on the main dispatcher; only the geocoding step switches to IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val location = LocationHelper.getLastLocation(mActivity)
                // A null location still produces a callback with result false, and the provider
                // flags are added after the branch in both cases.
                if (location == null) {
                    resultData.putBoolean("result", false)
                    resultData.putValue("error_message", "Location is null")
                } else {
                    val address = lookupAddress(mActivity, location.latitude, location.longitude)
                    resultData.putBoolean("result", true)
                    resultData.putValue("provider", location.provider)
                    resultData.putDouble("latitude", location.latitude)
                    resultData.putDouble("longitude", location.longitude)
                    resultData.putValue("address", address)
                }
                resultData.putBoolean("gps_enabled", LocationHelper.isGpsEnabled(mActivity))
                resultData.putBoolean("network_enabled", LocationHelper.isNetworkEnabled(mActivity))
                listener!!.execute("callback", callback, resultData)
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    resultData.putBoolean("result", false)
                    resultData.putBoolean("gps_enabled", LocationHelper.isGpsEnabled(mActivity))
                    resultData.putBoolean("network_enabled", LocationHelper.isNetworkEnabled(mActivity))
                    resultData.putValue("error_message", "JSONException occured")
                } catch (e1: JsonException) {
                    e1.printStackTrace()
                }
                // Sent even when filling in the error fields failed, so the caller always gets a
                // reply from this path.
                listener!!.execute("callback", callback, resultData)
            }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.handleActivityResult(requestCode, resultCode, intent)
        // Only the settings request is handled here. resultCode is not checked, so the reply
        // reports the current provider state whether or not the user changed anything.
        if (requestCode == REQ_CODE_GPS_SETTING) {
            val jsonObject = JsonObject2()
            try {
                jsonObject.putBoolean("result", true)
                jsonObject.putBoolean("gps_enabled", LocationHelper.isGpsEnabled(mActivity))
                jsonObject.putBoolean("network_enabled", LocationHelper.isNetworkEnabled(mActivity))
            } catch (e: JsonException) {
                e.printStackTrace()
            }
            listener!!.execute("callback", callback, jsonObject)
        }
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQ_CODE_PERMISSION_LOCATION) {
            // Granted only if no entry is denied, so an empty grantResults array also counts as
            // granted.
            val permissionGranted = !grantResults.any { it == PackageManager.PERMISSION_DENIED }
            if (permissionGranted) {
                requestLocation()
            } else {
                val jsonObject = JsonObject2()
                try {
                    jsonObject.putBoolean("result", false)
                    // Error code for a denied location permission; a granted request instead
                    // continues into requestLocation.
                    jsonObject.putValue("error_code", "ERR0001")
                    jsonObject.putValue("error_message", "Gps permission denied, cannot proceed.")
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
                listener!!.execute("callback", callback, jsonObject)
            }
        }
    }
}
