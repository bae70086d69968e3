package com.galvetia.bizmob.plugin.project

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonArray
import json.JsonObject
import app.fragment.BmcFragment

/**
 * Opens the device contact picker and returns the chosen contact's name and phone numbers.
 *
 * Callback contract:
 *   Success · { result: true, data: { name: String, numbers: JsonArray of String } }
 *   Failure · { result: false, error: { code, text } }
 *
 * Permission: READ_CONTACTS is requested at runtime before launching the picker.
 * If the user denies permission the callback returns an error.
 */
class OpenContactsPlugin : BMCPlugin() {

    private val TAG = OpenContactsPlugin::class.java.simpleName
    /**
     * The two request codes differ, so a picker result and a permission result are never confused.
     */
    private val REQ_CODE_CONTACTS = 2421
    private val REQ_CODE_PERMISSION_CONTACTS = 2422

    private val resultData = JsonObject()

    private lateinit var param: JsonObject
    private lateinit var mActivity: Activity

    // ── Contact picker launch ─────────────────────────────────────────────────

    /**
     * Launches the Android contact picker using ACTION_PICK + Contacts.CONTENT_URI.
     * The result is delivered to [handleActivityResult] via [REQ_CODE_CONTACTS].
     */
    private fun startContactPicker() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        launchIntent(intent, REQ_CODE_CONTACTS)
    }

    // ── Plugin entry point ────────────────────────────────────────────────────

    override fun handleCall(data: JsonObject?) {
        param = data!!.getJsonObject("param")
        try {
            mActivity = activity!!

            if (param.has("callback")) {
                callback = param.getString("callback")
            }

            // READ_CONTACTS must be granted before the picker can be launched.
            // If not yet granted, register this task as the "running" task and
            // request the permission; startContactPicker() is called in
            // handlePermissionsResult() once it is granted.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED
            ) {

                startContactPicker()
            } else {
                // The cast and the !! throw if the fragment is not a BmcFragment. The catch below
                // then prints the error and sends no callback.
                val bmcFragment = fragment as BmcFragment?
                bmcFragment!!.runningTask = this
                fragment!!.requestPermissions(
                    arrayOf<String>(Manifest.permission.READ_CONTACTS),
                    REQ_CODE_PERMISSION_CONTACTS
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ── Activity result ───────────────────────────────────────────────────────

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)

        // A cancelled picker or any other request code sends no callback.
        if (requestCode == REQ_CODE_CONTACTS && resultCode == Activity.RESULT_OK) {
            // With RESULT_OK but a null intent or URI, this throws.
            val uri = data!!.getData()

            // Contact name
            val projection = arrayOf<String>(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
            )
            val query =
                mActivity.getContentResolver().query(uri!!, projection, null, null, null)

            // If the picked contact has no row, the method returns without a callback.
            query!!.use { query ->
                if (!query.moveToFirst()) return

                // Contact ID
                val contactId =
                    query.getString(query.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                // Name
                val name = query.getString(
                    query.getColumnIndexOrThrow(
                        ContactsContract.Contacts.DISPLAY_NAME
                    )
                )
                // This local name shadows the data intent parameter.
                val data = JsonObject()

                // Contact numbers
                val phones = mActivity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    arrayOf<String>(contactId),
                    null
                )

                val numberData = JsonArray()
                // A null phones cursor leaves numbers as an empty array.
                phones?.use { phones ->
                    for (number in generateSequence { readPhoneNumber(phones) }.toList()) {
                        numberData.add(number)
                    }
                }

                data.put("name", name)
                data.put("numbers", numberData)

                resultData.putBoolean("result", true)
                resultData.put("data", data)
                listener!!.execute("callback", callback, resultData!!)
            }
        }
    }

    // ── Permissions result ────────────────────────────────────────────────────

    override fun handlePermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQ_CODE_PERMISSION_CONTACTS) {
            var isAllGranted = true
            // An empty grantResults array leaves isAllGranted true, so the picker is launched.
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false
                }
            }

            if (isAllGranted) {
                startContactPicker()
            } else {
                val error = JsonObject()
                error.put("code", "ERR0001")
                error.put("text", "Permission denied")

                resultData.putBoolean("result", false)
                resultData.put("error", error)
                listener!!.execute("callback", callback, resultData!!)
            }
        }
    }

    companion object {
        /**
         * Reads the next phone number string from a Phone.CONTENT_URI cursor.
         * Returns null if the cursor has no more rows.
         */
        private fun readPhoneNumber(cursor: Cursor): String? {
            // The cursor starts before the first row, so the first call lands on row 0.
            return if (cursor.moveToNext())
                cursor.getString(
                    cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                    )
                )
            else
                null
        }
    }
}
