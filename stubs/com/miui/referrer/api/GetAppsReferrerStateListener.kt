// Stand-in for the listener type of an app store's install-referrer library, which the AppsFlyer
// SDK names but the app does not ship. Only the type is here, so the SDK finds no such store's
// client (as on a device without it) and skips that referrer.
package com.miui.referrer.api

interface GetAppsReferrerStateListener {
    fun onGetAppsReferrerSetupFinished(responseCode: Int)
    fun onGetAppsServiceDisconnected()
}
