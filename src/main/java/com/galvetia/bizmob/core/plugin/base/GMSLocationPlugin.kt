/*
 * Answers location requests in three modes chosen by "type". "check" reports at once whether a
 * location provider is on. "setting" opens the system location settings and reports again when
 * that screen returns. Any other type fetches one location fix with a street address. A fix needs
 * both fine and coarse permission; if either is missing, the fragment asks for them and
 * handlePermissionsResult resumes with requestLocation. requestLocation listens on a fresh
 * HandlerThread, and the first result goes to the named callback through listener before updates
 * are removed and the thread stops.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.fragment.BmcFragment
import java.io.IOException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class GMSLocationPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null

    /**
     * These request codes let handlePermissionsResult and handleActivityResult recognise replies
     * meant for this plugin.
     */
    private val REQ_CODE_PERMISSION_LOCATION = 124
    private val REQ_CODE_GPS_SETTING = 224
    /**
     * Updates are requested every 1000 ms and accepted as often as every 500 ms. Only the first
     * one is used, because the callback unregisters itself.
     */
    private val UPDATE_INTERVAL = 1000L
    private val UPDATE_FASTEST_INTERVAL = 500L
    /**
     * Like callback, these fields and type persist on the instance, so a value set by one call
     * stays until a later request sets it again. For example, after a "check" call, a later call
     * without "type" is still treated as "check".
     */
    private var showProgress = false
    private var progressTitle: String? = null
    private var progressMessage: String? = null
    private var type: String = "location"

    private fun getAddress(context: Context, lat: Double, lon: Double): String? {

        var curAddress: String?	= "NO Location"

        // Addresses are requested in Korean, at most one match. Its first address line is
        // returned. If the geocoder returns nothing or throws IOException, "NO Location" is
        // returned instead.
        val geocoder = Geocoder(context, Locale.KOREAN)

        var addresses: List<Address>? = null
        try {
            addresses = geocoder.getFromLocation(lat, lon, 1)

            if (addresses != null && addresses.isNotEmpty()) {

                curAddress = addresses[0].getAddressLine(0)
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }

        return curAddress
    }

    private fun postDismissProgress() {

        // The location callback runs on the "location" HandlerThread, so the dismiss is posted to
        // the UI thread, and only while the activity is not finishing.
        if (!mActivity.isFinishing) {
            mActivity.runOnUiThread {
                val dialog = secondaryDialog
                dialog?.dismiss()
            }
        }
    }

    private fun requestLocation() {

        if(showProgress) {
            postShowProgress()
        }

        // Each call creates a new client and request, overwriting the ones kept in the fields.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity)

        mLocationRequest = LocationRequest.create().apply {
            setInterval(UPDATE_INTERVAL)
            setFastestInterval(UPDATE_FASTEST_INTERVAL)
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        }

        // The callback object is what later reaches removeLocationUpdates as this, so the same
        // registration is cancelled.
        mFusedLocationClient!!.requestLocationUpdates( mLocationRequest!!, object: LocationCallback() {

            override fun onLocationResult(locationResult: LocationResult) {

                super.onLocationResult(locationResult)

                val result = JSONObject()

                try {

                    // When lastLocation is null, the reply carries result false and no coordinates
                    // or address.
                    val location = locationResult.lastLocation

                    if(null != location) {

                        result.put("result", true)
                        result.put("provider", location.provider)

                        result.put("latitude", location.latitude)
                        result.put("longitude", location.longitude)

                        result.put("address", getAddress(mActivity, location.latitude, location.longitude))

                    } else {

                        result.put("result", false)
                    }

                    // gps_enabled is added in both branches, so the caller sees provider state
                    // even when no fix arrived.
                    result.put("gps_enabled", isGpsEnabled())


                } catch(e: JSONException) {
                    e.printStackTrace()
                    // Keys already put before the failure stay in the reply; result is forced to
                    // false on top of them.
                    try {
                        result.put("result", false)
                        result.put("gps_enabled", isGpsEnabled())

                    } catch(e1: JSONException) {
                        e1.printStackTrace()
                    }

                } finally{

                    // Running in finally, the progress dialog is dismissed whether or not the
                    // reply was built.
                    postDismissProgress()
                }

                // Without a callback name the reply is dropped, but updates are still removed
                // below.
                if (!TextUtils.isEmpty(callback)) {

                    listener!!.execute("callback", callback, result)
                }

                // Unregistering on the first result makes each request one-shot.
                mFusedLocationClient!!.removeLocationUpdates(this)
                // Because the callback runs on the HandlerThread, Looper.myLooper() here is that
                // thread's looper. quitSafely lets already queued messages finish and then ends
                // the thread, so each request's thread ends after its single result.
                Looper.myLooper()!!.quitSafely()
            }

            // Delivered on a thread of its own, as the geocoder blocks on the network.
        }, HandlerThread("location").apply { start() }.looper )

    }

    override fun handleCall(request: JSONObject?) {

        try {

            mActivity 				                        = activity!!

            val param = request!!.getJSONObject("param")

            // If absent, the callback name from an earlier call is reused.
            if(param.has("callback"))
                callback                                    = param.getString("callback")

            if(param.has("type"))
                type                               			= param.getString("type")

            // The match ignores case, so "CHECK" and "Setting" also select these branches.
            if(type.equals("check", true)) {

                try {
                    val result = JSONObject()
                    result.put("result", true)
                    result.put("gps_enabled", isGpsEnabled())

                    if (!TextUtils.isEmpty(callback)) {

                        listener!!.execute("callback", callback, result)
                    }

                } catch(e: JSONException) {
                    e.printStackTrace()
                }

            } else if(type.equals("setting", true)) {

                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

                // handleActivityResult picks up the return from the settings screen by
                // REQ_CODE_GPS_SETTING.
                launchIntent(intent, REQ_CODE_GPS_SETTING)

            } else {

                if(param.has("progress"))
                    showProgress                            = param.getBoolean("progress")

                if(param.has("progress_title"))
                    progressTitle                           = param.getString("progress_title")

                if(param.has("progress_message"))
                    progressMessage                         = param.getString("progress_message")

                // Both permissions must already be granted to fetch a location directly; the early
                // return skips the permission request.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    requestLocation()

                    return
                }

                (fragment as BmcFragment?)!!.runningTask = this

                // The fragment marks this plugin as its running task and then asks for both
                // permissions; the reply arrives in handlePermissionsResult with
                // REQ_CODE_PERMISSION_LOCATION.
                fragment!!.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQ_CODE_PERMISSION_LOCATION)
            }


        } catch (e: Exception) {
            // Exceptions here are only logged, and the caller receives no callback.
            e.printStackTrace()
        }

    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.handleActivityResult(requestCode, resultCode, data)

        // resultCode and data are not checked. The provider state is read again when the screen
        // closes, so backing out still reports the current status.
        if(requestCode == REQ_CODE_GPS_SETTING) {

            val result = JSONObject()
            try {
                result.put("result", true)
                result.put("gps_enabled", isGpsEnabled())

            } catch(e: JSONException) {
                e.printStackTrace()
            }

            if (!TextUtils.isEmpty(callback)) {

                listener!!.execute("callback", callback, result)
            }
        }
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == REQ_CODE_PERMISSION_LOCATION) {

            var isResultGranted = true

            // Any single denial turns the flag false. An empty grantResults array leaves it true,
            // which leads to requestLocation.
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    isResultGranted = false
                }
            }

            if(isResultGranted) {
                requestLocation()

            } else {

                // The denial is reported through the callback, with error_code and error_message
                // inside the result object.
                val result = JSONObject()

                try {

                    result.put("result", false)
                    result.put("error_code", "ERR0001")
                    result.put("error_message", "Gps permission denied, cannot proceed.")

                } catch(e: JSONException) {
                    e.printStackTrace()
                }

                if (!TextUtils.isEmpty(callback)) {

                    listener!!.execute("callback", callback, result)
                }
            }
        }
    }

    private fun postShowProgress() {

        if (!mActivity.isFinishing)
            // If secondaryDialog is null, nothing is shown. Title and message are set only when
            // non-empty; otherwise the dialog keeps its existing text.
            mActivity.runOnUiThread {
                val dialog = secondaryDialog
                if (dialog != null) {
                    if (!TextUtils.isEmpty(progressTitle))
                        dialog.setTitle(progressTitle)

                    // Setting the message goes through a cast of secondaryDialog to
                    // ProgressDialog.
                    if (!TextUtils.isEmpty(progressMessage))
                        (dialog as ProgressDialog).setMessage(progressMessage)

                    dialog.show()
                }
            }
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. For example, with GPS off
     * and network on, the result is true. Provider state is read fresh on each call.
     */
    fun isGpsEnabled(): Boolean {

        val manager = mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var result = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        result = if(!result) {

            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        } else {
            result
        }

        return result
    }

}
