/*
 * Turns shake detection on or off from a web request and forwards each shake to the page. When
 * param.shaking is true, handleCall installs a new ShakeListener on the shared ShakeDetector. It
 * then registers the detector on the default accelerometer at UI rate; when shaking is false it
 * unregisters the detector. On a shake, ShakeListener fires a JavaScript onShakeDetect event into
 * the web view of the newest fragment in BMCInit.fragmentList.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.AppUtil
import shake.ShakeDetector
import json.*
import json.JsonObject2

class ShakePlugin : BMCPlugin() {
    private lateinit var mActivity: Activity

    private lateinit var sensorManager: SensorManager

    public override fun handleCall(request: JsonObject2?) {
        try {
            mActivity = activity!!

            // A null request or a missing param ends the call quietly, before the sensor service
            // is fetched.
            request ?: return

            val param = request.getJsonObject("param")
            param ?: return

            sensorManager = mActivity.getSystemService(Context.SENSOR_SERVICE) as SensorManager


            if (param.getBoolean("shaking")) {

                ShakeDetector.setOnShakeListener(ShakeListener())

                sensorManager.registerListener(
                    ShakeDetector, sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),

                    SensorManager.SENSOR_DELAY_UI
                )
            } else {
                sensorManager.unregisterListener(
                    ShakeDetector,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    class ShakeListener internal constructor() : ShakeDetector.OnShakeListener {
        override fun onShake() {
            // Only the last fragment in the list gets the event, and with an empty list the shake
            // is dropped. The message is embedded in the script as JSON text carrying type Shake.
            if (BMCInit.fragmentList.size > 0) {
                val fragment = BMCInit.fragmentList[BMCInit.fragmentList.size - 1]
                val message = JsonObject2().put("type", "Shake")
                AppUtil.evaluateJavascript(
                    fragment.fWebView,
                    "javascript:bizMOBCore.EventManager.responser({eventname:'onShakeDetect'}, {message:$message});"
                )
            }
        }
    }
}
