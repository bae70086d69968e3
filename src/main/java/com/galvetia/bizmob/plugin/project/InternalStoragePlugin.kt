/*
 * Handles a plugin call that gets, sets or removes one string entry in a named private
 * SharedPreferences file. handleCall copies callback, type, key, value and shared_prefs from the
 * call's param object into fields, rejects a blank key or file name, then opens the file and
 * dispatches on type to one of three helpers. Each helper and each error path puts a result flag
 * into resultData and passes it to the listener under the stored callback name.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonObject2

class InternalStoragePlugin: BMCPlugin() {
	private val TAG = InternalStoragePlugin::class.java.simpleName

	private lateinit var mActivity: Activity
	private lateinit var param: JsonObject2
	private lateinit var pref: SharedPreferences

	private val resultData = JsonObject2()

	/**
	 * These fields are not reset in handleCall, so a field that a call omits keeps whatever an
	 * earlier call on this instance set.
	 */
	private var type           = "";
	private var key            = "";
	private var value          = "";
	private var shared_prefs   = "";

	private fun getPreference() {
		// An absent key and a stored blank string both come back blank, so a stored "  " also
		// reports result false with no value.
		val preference = pref.getString(this.key, "");
		if (!preference.isNullOrBlank()) {
			resultData.putBoolean("result", true);
			resultData.putValue("value", preference);
		} else {
			resultData.putBoolean("result", false);
		}

		listener!!.execute("callback", callback, resultData);
	}

	private fun removePreference() {
		// apply() writes asynchronously, so true is reported without waiting for the disk write;
		// removing an absent key also reports true.
		pref.edit().remove(this.key).apply();
		resultData.putBoolean("result", true);

		listener!!.execute("callback", callback, resultData);
	}

	private fun setPreference() {
		// Only key and shared_prefs are checked beforehand, so an empty value is stored as is.
		pref.edit().putString(this.key, this.value).apply();
		resultData.putBoolean("result", true);

		listener!!.execute("callback", callback, resultData);
	}


	override fun handleCall(data: JsonObject2?) {
		// A null data throws here, outside the try, so no callback is sent for it.
		param = data!!.getJsonObject("param")

		try {
			mActivity = activity!!

			if (param.has("callback")) {
				callback = param.getString("callback")
			}

			if (param.has("type")) {
				this.type = param.getString("type")
			}

			if (param.has("key")) {
				this.key =  param.getString("key")
			}

			if (param.has("value")) {
				this.value =  param.getString("value")
			}

			if (param.has("shared_prefs")) {
				this.shared_prefs =  param.getString("shared_prefs")
			}

			if (this.key.isBlank() || shared_prefs.isBlank()) {
				resultData.putBoolean("result", false);
				listener!!.execute("callback", callback, resultData);
				return
			}

			pref = mActivity.getSharedPreferences(shared_prefs, Context.MODE_PRIVATE)

			// Only the exact strings remove, get and set act; any other type returns without
			// calling the listener.
			when (this.type) {
				"remove" -> removePreference();
				"get" -> getPreference();
				"set" -> setPreference();
			}
		} catch (e: Exception) {
			e.printStackTrace()

			resultData.putBoolean("result", false);
			listener!!.execute("callback", callback, resultData);
		}
	}
}
