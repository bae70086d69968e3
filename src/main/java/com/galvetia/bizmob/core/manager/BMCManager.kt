/*
 * Routes JSON requests from a web page's JavaScript bridge, or from native code, to plugin classes
 * named in a bundled XML resource, and passes plugin results back to the attached fragment. The
 * first lookup parses that XML into a key-to-class-name map. Each call then loads and caches the
 * plugin class, creates an instance on a nine-thread pool and runs it as an AsyncTask. Results
 * return through a PluginExecutor listener, whose callback, error and event types become
 * sendCallback or sendEvent calls that hand the JSON to the fragment. setFragment must run before
 * the first request, because parsing and dispatch read the fragment's activity.
 */
package com.galvetia.bizmob.core.manager

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.AsyncTask
import android.webkit.JavascriptInterface
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.view.webview.ManagedWebView
import app.config.AppConfig
import app.fragment.BmcFragment
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2
import app.log.AppLog
import app.resource2.ResourceIds
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * The object holds a fragment and web views in static fields, which this lint suppression permits;
 * they stay referenced until replaced.
 */
@SuppressLint("StaticFieldLeak")
object BMCManager {
    private const val bizmobInterfaceFileName = "bizmob_interfaces"
    private const val bizmobInterfaceFileExt = "xml"

    private var fragment: BmcFragment? = null
    private var pluginList: JsonArray? = null
    /**
     * Caches plugin classes by interface key. A null value records a key whose class could not be
     * loaded, and isRegistered still counts that key as registered.
     */
    private val pluginClasses = HashMap<String, Class<*>?>()
    /**
     * Interface key to class name, filled from the XML on the first request and then reused.
     */
    private var interfaces: HashMap<String, String>? = null
    private var primaryWebView: ManagedWebView? = null
    private var secondaryWebView: ManagedWebView? = null

    private var settingsPref: SharedPreferences? = null

    /**
     * Created on the first executePlugin call.
     */
    private var executorService: ExecutorService? = null

    fun setFragment(fragment: BmcFragment?) { this.fragment = fragment }

    /**
     * These storage helpers each fetch the AppConfig instance from BMCInit.context, so they throw
     * NullPointerException if that context or instance is null.
     */
    @Suppress("unused")
    fun initStorage() {
        AppConfig.getInstance(BMCInit.context!!)!!.init(BMCInit.context!!)
    }

    @Suppress("unused")
    fun closeStorage() {
        AppConfig.getInstance(BMCInit.context!!)!!.close(BMCInit.context!!)
    }

    @Throws(Exception::class)
    fun wipeStorage() {
        AppConfig.getInstance(BMCInit.context!!)!!.wipeStorage(BMCInit.context!!)
    }

    fun putStoredValue(key: String?, value: String?) {
        AppConfig.getInstance(BMCInit.context!!)!!.setStoredValue(BMCInit.context!!, key, value)
    }

    fun getStoredString(key: String?): String? {
        return AppConfig.getInstance(BMCInit.context!!)!!.getStoredString(BMCInit.context!!, key)
    }

    @Suppress("unused")
    fun removeStoredKey(key: String?) {
        AppConfig.getInstance(BMCInit.context!!)!!.removeStoredKey(BMCInit.context!!, key)
    }

    @Suppress("unused")
    fun removeStoredValue(key: String?) {
        AppConfig.getInstance(BMCInit.context!!)!!.removeStoredValue(BMCInit.context!!, key)
    }

    fun saveSetting(key: String?, value: String?) {
        AppConfig.getInstance(BMCInit.context!!)!!.saveSetting(BMCInit.context!!, key, value)
    }

    @Suppress("unused")
    fun getPreferences(): SharedPreferences? {
        return AppConfig.getInstance(BMCInit.context!!)!!.getPreferences(BMCInit.context!!)
    }

    /** Sets one value of the page's FStorage, the store that getPreferences returns. */
    fun putValue(key: String?, value: String?) {
        // commit writes synchronously and blocks the calling thread until the write is done.
        getPreferences()!!.edit().putString(key, value).commit()
    }

    fun removeValue(key: String?) {
        getPreferences()!!.edit().remove(key).commit()
    }

    fun clear() {
        getPreferences()!!.edit().clear().commit()
    }

    @Suppress("unused")
    fun getDefaultPreferences(): SharedPreferences? {
        return AppConfig.getInstance(BMCInit.context!!)!!.getDefaultPreferences(BMCInit.context!!)
    }

    @Suppress("unused")
    fun getStorage(): AppConfig? = AppConfig.getInstance(BMCInit.context!!)

    @JvmStatic
    fun getSettingsPreferences(context: Context): SharedPreferences? {
        // Only the first call's context is used; later calls return the cached store and ignore
        // their argument.
        if (settingsPref == null) {
            settingsPref = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        }
        return settingsPref
    }

    fun setPrimaryWebView(webView: ManagedWebView?) { primaryWebView = webView }

    @JavascriptInterface
    fun execPluginWithJSB(request: String) {
        AppLog.debug("BMCManager", "execPluginWithJSB called, request = $request")
        // Nothing happens, and no callback is sent, while the fragment has no activity, since
        // parsing and the Wi-Fi dialog both need one.
        if (fragment!!.activity == null) return

        // Only JsonException is caught here; a request without "id", for example, is printed and
        // dropped with no callback to the page.
        try {
            val json = JsonObject2(request)
            if (interfaces == null) {
                interfaces = parseInterfaceXml(bizmobInterfaceFileName, bizmobInterfaceFileExt)
            }
            val callID = json.getString("id")
            // Kept as a string and echoed in every reply, so the page can match responses to
            // requests; "{}" is used when none is sent.
            var serviceInfo = "{}"
            if (json.has("service_info")) {
                serviceInfo = json.getJsonObject("service_info").toString()
            }

            // serviceName is only logged.
            val serviceName = if (json.has("service_name")) json.getString("service_name") else ""

            // An id missing from the XML map gets an immediate "error" callback instead of a
            // plugin run.
            if (hasInterface(callID)) {
                registerInterface(callID, interfaces!![callID])

                AppLog.debug("BMCManager", "[REQUEST] start message -----------------")
                AppLog.debug("BMCManager", "[REQUEST] serviceInfo : $serviceInfo")
                AppLog.debug("BMCManager", "[REQUEST] serviceName : $serviceName")
                AppLog.debug("BMCManager", "[REQUEST] callID : $callID")
                AppLog.debug("BMCManager", "[REQUEST] jsonData : $json")
                AppLog.debug("BMCManager", "[REQUEST] end message -------------------")

                // allowWifi gate
                if (getStorage()!!.allowWifi) {
                    executePlugin(callID, json, ServiceCallbackAllowed(serviceInfo))
                } else {
                    val ctx: Context? = fragment!!.activity
                    val appCtx = ctx!!.applicationContext
                    if (AppUtil.requiresWifi(appCtx, callID)) {
                        // JavascriptInterface methods are called off the UI thread, so the dialog
                        // has to be posted to it.
                        fragment!!.requireActivity().runOnUiThread {
                            AlertDialog.Builder(ctx)
                                .setMessage(ctx.getString(ResourceIds.getStringId(ctx, "txt_denyWifi")))
                                .setPositiveButton(android.R.string.ok) { d, _ -> dismissDialog(d) }
                                .create()
                                .show()
                        }
                    } else {
                        executePlugin(callID, json, ServiceCallbackChecked(serviceInfo))
                    }
                }
            } else {
                val errorJson = JsonObject2()
                // service_info is stored as its JSON text, not as a nested object.
                errorJson.put("service_info", serviceInfo)
                errorJson.put("param", null)
                errorJson.put("error_message", "bizmob_interface.xml > interface name not found")
                sendCallback("error", serviceInfo, errorJson)
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * Same lookup as the bridge path but with no Wi-Fi gate, and an unknown callID is ignored
     * silently. Results go straight to the caller's listener.
     */
    fun executeNativeCall(callID: String, json: JsonObject2, listener: PluginExecutor?) {
        if (interfaces == null) {
            interfaces = parseInterfaceXml(bizmobInterfaceFileName, bizmobInterfaceFileExt)
        }
        if (hasInterface(callID)) {
            registerInterface(callID, interfaces!![callID])
            AppLog.debug("BMCManager", "[REQUEST] start message -----------------")
            AppLog.debug("BMCManager", "[REQUEST] serviceInfo : NativeCall")
            AppLog.debug("BMCManager", "[REQUEST] callID : $callID")
            AppLog.debug("BMCManager", "[REQUEST] jsonData : $json")
            AppLog.debug("BMCManager", "[REQUEST] end message -------------------")
            executePlugin(callID, json, listener)
        }
    }

    fun setSecondaryWebView(webView: ManagedWebView?) {
        secondaryWebView = webView
    }

    /**
     * getIdentifier takes fileExt as the resource type, so "xml" looks up
     * res/xml/bizmob_interfaces. Each plugin start tag adds key to value into the map and appends
     * the key to pluginList.
     */
    fun parseInterfaceXml(fileName: String?, fileExt: String?): HashMap<String, String> {
        if (pluginList == null) pluginList = JsonArray()
        val ret = HashMap<String, String>()
        fragment!!.activity!!.let { act ->
            val appCtx = act.applicationContext
            val resID = appCtx.resources.getIdentifier(fileName, fileExt, appCtx.packageName)
            val xmlParser = appCtx.resources.getXml(resID)
            // -1 matches no branch, so the first pass only advances the parser to START_DOCUMENT.
            var event = -1
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> if (xmlParser.name == "plugin") {
                        val key = xmlParser.getAttributeValue(null, "key")
                        ret[key] = xmlParser.getAttributeValue(null, "value")
                        pluginList!!.put(key)
                    }
                    XmlPullParser.END_TAG -> if (xmlParser.name == "feature") Unit
                }
                try {
                    event = xmlParser.next()
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return ret
    }

    private fun registerClass(key: String, cls: Class<*>?) {
        pluginClasses[key] = cls
    }

    /**
     * Reuses a Class already cached under another key, so two keys naming the same class share it
     * without another Class.forName.
     */
    private fun registerClassByName(key: String, clsName: String?) {
        registerClass(key, findRegisteredClass(clsName))
    }

    fun getPluginClass(key: String?): Class<*>? = pluginClasses[key]

    /**
     * A failed load still registers the key, with a null class.
     */
    private fun loadAndRegisterClass(key: String, clsName: String?) {
        var cls: Class<*>? = null
        try {
            cls = loadClass(clsName)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        registerClass(key, cls)
    }

    /**
     * Checks against a copy of the key set.
     */
    private fun isRegistered(key: String?): Boolean = ArrayList(pluginClasses.keys).contains(key)

    private fun containsClassName(clsName: String?): Boolean {
        if (clsName == null) return false
        val clsList = ArrayList(pluginClasses.values)
        for (cls in clsList) {
            if (cls?.name == clsName) return true
        }
        return false
    }

    /**
     * A null name yields null instead of throwing.
     */
    @Throws(ClassNotFoundException::class)
    private fun loadClass(name: String?): Class<*>? = name?.let { Class.forName(it) }

    /**
     * The pool thread only creates and starts the plugin; its AsyncTask work then runs on
     * AsyncTask.THREAD_POOL_EXECUTOR.
     */
    private fun executePlugin(callID: String?, json: JsonObject2, listener: PluginExecutor?) {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(9)
        }
        executorService!!.execute { runPlugin(callID, listener, json) }
    }

    private fun runPlugin(callID: String?, listener: PluginExecutor?, json: JsonObject2) {
        try {
            // A null cached class throws NullPointerException and a non-BMCPlugin class throws
            // ClassCastException. Both are caught below, and the request falls through to the
            // "plugin not found" error. newInstance needs a no-argument constructor.
            val plugin: BMCPlugin = (getPluginClass(callID)!!.newInstance() as BMCPlugin)
            // Without a fragment, the plugin runs with no listener attached.
            fragment?.let { plugin.attach(it, listener) }
            plugin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json)
            return
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // fallback error path
        val jsonObjError = JsonObject2()
        // service_info is only copied when the request also has "param". For example,
        // {"id":"X","service_info":{"a":1}} with no param replies with service_info "{}".
        var jsonObjectServiceInfo = "{}"
        try {
            var jsonObjParam: JsonObject2? = null
            if (json.has("param")) {
                jsonObjParam = json.getJsonObject("param")
                if (json.has("service_info")) {
                    jsonObjectServiceInfo = json.getJsonObject("service_info").toString()
                }
            }
            jsonObjError.put("service_info", jsonObjectServiceInfo)
            jsonObjError.put("param", jsonObjParam)
            jsonObjError.put("error_message", "plugin not found")
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        AppLog.debug("BMCManager", "[RESPONSE] start message -----------------")
        AppLog.debug("BMCManager", "[RESPONSE] callback : error")
        AppLog.debug("BMCManager", "[RESPONSE] jsonData : $jsonObjError")
        AppLog.debug("BMCManager", "[RESPONSE] end message -------------------")
        sendCallback("error", jsonObjectServiceInfo, jsonObjError)
    }

    /**
     * serviceInfo "nativeButtonClick" marks a native button. Its POP_VIEW callback becomes a
     * native POP_VIEW plugin call with an empty param and a listener that discards results. Its
     * other callbacks reach the fragment with an empty serviceInfo. Any other serviceInfo is
     * passed through unchanged.
     */
    fun sendCallback(callback: String, serviceInfo: String, result: JsonObject2) {
        AppLog.debug("BMCManager", "[RESPONSE] start message -----------------")
        AppLog.debug("BMCManager", "[RESPONSE] serviceInfo : $serviceInfo")
        AppLog.debug("BMCManager", "[RESPONSE] callback : $callback")
        AppLog.debug("BMCManager", "[RESPONSE] jsonData : $result")
        AppLog.debug("BMCManager", "[RESPONSE] end message -------------------")

        if (serviceInfo == "nativeButtonClick") {
            try {
                if (callback == "POP_VIEW") {
                    val obj = JsonObject2()
                    obj.put("id", callback)
                    obj.put("param", JsonObject2()) //request has no parameter.
                    executeNativeCall(callback, obj, NoOpCallback())
                } else {
                    fragment?.dispatchCallback(callback, result.toString(), "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            fragment?.dispatchCallback(callback, result.toString(), serviceInfo)
        }
    }

    /**
     * Events go through the fragment's executeCallback, and serviceInfo appears only in the log.
     */
    fun sendEvent(callback: String, serviceInfo: String, result: JsonObject2) {
        AppLog.debug("BMCManager", "[RESPONSE] start message -----------------")
        AppLog.debug("BMCManager", "[RESPONSE] serviceInfo : $serviceInfo")
        AppLog.debug("BMCManager", "[RESPONSE] callback : $callback")
        AppLog.debug("BMCManager", "[RESPONSE] jsonData : $result")
        AppLog.debug("BMCManager", "[RESPONSE] end message -------------------")
        fragment?.executeCallback(callback, result.toString())
    }

    private fun dismissDialog(d: DialogInterface) {
        d.dismiss()
    }

    /**
     * Returns the first cached class with that name, or null if none matches.
     */
    private fun findRegisteredClass(clsName: String?): Class<*>? {
        for (cls in ArrayList(pluginClasses.values)) {
            if (cls?.name == clsName) return cls
        }
        return null
    }

    fun getPluginList(): JsonArray? = pluginList

    /**
     * May trigger the XML parse, so it also needs an attached fragment with an activity.
     */
    fun hasInterface(callID: String?): Boolean {
        if (interfaces == null) {
            interfaces = parseInterfaceXml(bizmobInterfaceFileName, bizmobInterfaceFileExt)
        }
        return interfaces!!.containsKey(callID)
    }

    /**
     * Does nothing once the key is cached, even when the cached class is null.
     */
    fun registerInterface(key: String, className: String?) {
        if (!isRegistered(key)) {
            if (containsClassName(className)) registerClassByName(key, className)
            else loadAndRegisterClass(key, className)
        }
    }

    // callbacks
    private class ServiceCallbackAllowed internal constructor(private val serviceInfo: String) : PluginExecutor {
        /**
         * The "error" type adds service_info to the plugin's result before sending it. Types other
         * than callback, error and event are dropped, and the null assertions throw if a plugin
         * passes null callback or result.
         */
        override fun execute(type: String?, callback: String?, result: JsonObject2?) {
            when (type) {
                "callback" -> sendCallback(callback!!, serviceInfo, result!!)
                "error" -> { try { result!!.put("service_info", serviceInfo); sendCallback(callback!!, serviceInfo, result) } catch (e: JsonException) { e.printStackTrace() } }
                "event" -> sendEvent(callback!!, serviceInfo, result!!)
                else -> Unit
            }
        }
    }

    /**
     * Listener for plugins run after the Wi-Fi check passed; it maps types to sendCallback and
     * sendEvent in the same way as the listener above.
     */
    private class ServiceCallbackChecked internal constructor(private val serviceInfo: String) : PluginExecutor {
        override fun execute(type: String?, callback: String?, result: JsonObject2?) {
            when (type) {
                "callback" -> sendCallback(callback!!, serviceInfo, result!!)
                "error" -> { try { result!!.put("service_info", serviceInfo); sendCallback(callback!!, serviceInfo, result) } catch (e: JsonException) { e.printStackTrace() } }
                "event" -> sendEvent(callback!!, serviceInfo, result!!)
                else -> Unit
            }
        }
    }

    /**
     * Discards every result; used for the POP_VIEW native call.
     */
    private class NoOpCallback : PluginExecutor {
        override fun execute(type: String?, callback: String?, result: JsonObject2?) {}
    }
}
