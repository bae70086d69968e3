/*
 * Passes the string Braze delivers on success, with the map given at construction, to
 * Init.Companion.setDeviceIdForAnalytics.
 */
package com.galvetia.bizmob.burgerking;

import com.braze.events.IValueCallback;

import java.util.HashMap;

public final class BrazeStringCallback implements IValueCallback<String> {

    public final HashMap values;

    public BrazeStringCallback(HashMap map) {
        this.values = map;
    }

    @Override
    public final void onSuccess(String value) {
        Init.Companion.setDeviceIdForAnalytics(this.values, value);
    }
}
