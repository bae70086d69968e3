/*
 * Answers a "GET_CONTACT" request with the device contacts that match a search type and text, once
 * READ_CONTACTS permission is held. handleCall stores the request and its callback, then builds a
 * PermissionHelper. If checkPermissions returns true, the request runs at once. Otherwise
 * handlePermissionsResult replays the stored request when permission is granted, or shows a denied
 * dialog whose close button sends an empty, failed result. handleRequest dispatches on "id" and
 * turns errors into ERR001 or PLG001 replies. searchContacts maps each repository record to a JSON
 * object and sends the list with its counts.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.PermissionHelper
import contact.ContactRepository
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2

class ContactPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity
    private val CONTACT_COUNT = "contact_count"
    private val CONTACT_TOTAL_COUNT = "total_count"
    private val CONTACT_FAX_NUMBER = "fax_number"
    private val CONTACT_DEPARTMENT = "department"
    private val CONTACT_CONCURRENT = "concurrent"
    private val CONTACT_COMPANY_TELEPHONE = "company_telphone"
    private val CONTACT_TITLE = "title"
    private val CONTACT_FULL_NAME = "full_name"
    private val CONTACT_COMPANY_NAME = "company_name"
    private val CONTACT_CONTACT_UID = "contact_uid"
    private val CONTACT_CONTACT_BOX_ID = "contact_box_id"
    private val CONTACT_EMAIL = "email"
    private val CONTACT_MOBILE_NUMBER = "mobile_number"
    private val PARAM = "param"

    private val RESULT = "result"
    private val CONTACT_NAME = "contact_name"
    private val PHONE_NUMBER = "phone_number"
    private val TEL_NUMBER = "tel_number"
    private val GROUP_ID = "group_id"
    private val GROUP_NAME = "group_name"
    private val CONTACT_UID = "contact_uid"

    private val REQ_CODE_PERMISSION_CONTACT = 125
    /**
     * Built in handleCall and dereferenced with !! in handlePermissionsResult, so handleCall must
     * run first.
     */
    private var requiredPermissions: PermissionHelper? = null
    /**
     * Holds the last request so handlePermissionsResult can run it after the permission answer
     * arrives.
     */
    private var data: JsonObject2? = null

    // Reports an empty contact list when the permission dialog is closed
    private fun sendEmptyResult(plugin: ContactPlugin, di: DialogInterface, i: Int){
        // Uses the same shape as a successful search (zero counts and an empty list) but is sent
        // with the success flag false.
        val result = JsonObject2()
        try {
            result.put(plugin.CONTACT_TOTAL_COUNT, 0)
            result.put(plugin.CONTACT_COUNT, 0)
            result.put("list", JsonArray())
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        plugin.sendResult(false, result, null)
    }
    /**
     * Errors while reading "param" are only logged, so the callback keeps its previous value and
     * the permission check still proceeds.
     */
    override fun handleCall(data: JsonObject2?) {
        this.data = data
        try {
            mActivity = activity!!

            if (data!!.has("param")) {
                val param = data.getJsonObject("param")
                if (param.has("callback")) {
                    callback = param.getString("callback")
                }
            }
        } catch (e: JsonException){
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val permissions = arrayOf(Manifest.permission.READ_CONTACTS)

        val builder = PermissionHelper.Builder(mActivity, REQ_CODE_PERMISSION_CONTACT, *permissions)
        builder.setFragment(fragment)
        builder.setPlugin(this)
        builder.setDeniedMessage(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_contact_permission_guide")))
        // The button on the denied dialog closes it and reports an empty contact list instead of
        // leaving the caller without a reply.
        requiredPermissions = builder.setPositiveButton(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_close"))){ di, i ->
                    sendEmptyResult(this, di, i)
                }.build()

        // When permission is already held, the request runs immediately; otherwise it waits for
        // handlePermissionsResult.
        if (requiredPermissions!!.checkPermissions())
            handleRequest(data)
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes are ignored, so only this plugin's contact request
        // resumes work here.
        if (requestCode == requiredPermissions!!.getRequestCode()) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                handleRequest(data)

            } else {
                requiredPermissions!!.showDeniedDialog()
            }
        }
    }

    fun handleRequest(data: JsonObject2?){

        try {
            // Only "GET_CONTACT" is handled; any other id falls through and no result is sent.
            when(data!!.getString("id")){
                "GET_CONTACT" -> searchContacts(data)
            }
        } catch (e: JsonException) {
            e.printStackTrace()

            // A JsonException from reading the id, or from a missing param field inside
            // searchContacts, is reported as ERR001.
            var code = "ERR001"
            var message = "Parameter error"

            var error = JsonObject2()
            try {
                error.put("code", code)
                error.put("message", message)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            } finally {
                // Runs in finally, so the failure reply is still sent even if filling the error
                // object throws.
                sendResult(false, JsonObject2(), error)
            }
        } catch (e: Exception) {
            e.printStackTrace()

            // Any other exception, such as a null request hitting !! or a repository failure, is
            // reported as PLG001.
            var code = "PLG001"
            var message = "Unknown error"

            var error = JsonObject2()
            try {
                error.put("code", code)
                error.put("message", message)
            } catch (e: JsonException) {
                e.printStackTrace()
            } finally {
                sendResult(false, JsonObject2(), error)
            }
        }
    }

    private fun searchContacts(data: JsonObject2?) {
        val result = JsonObject2()

        // 공통 데이터
        val searchType = data!!.getJsonObject(PARAM).getString("search_type")
        val searchText = data.getJsonObject(PARAM).getString("search_text")    // 검색어

        val callback = data.getJsonObject(PARAM).getString("callback")

        // The search type and text pass unchanged to the repository, which decides how they filter
        // contacts.
        val contacts = ContactRepository.searchContacts(mActivity, searchType, searchText)

        // Every match is returned without paging; for example, 3 matches give total_count 3,
        // contact_count 3 and a list of 3 objects.
        val totalCount = contacts.size
        val contactList = JsonArray()
        for (i in 0 until totalCount) {
            val json = JsonObject2()
            val contactInfo = contacts[i]
            json.put(CONTACT_FAX_NUMBER, contactInfo.faxNumber)
            json.put(CONTACT_DEPARTMENT, contactInfo.department)
            // The repository record supplies no value for concurrent or title, so both are always
            // sent as empty strings.
            json.put(CONTACT_CONCURRENT, "")
            json.put(CONTACT_COMPANY_TELEPHONE, contactInfo.companyTelephone)
            json.put(CONTACT_TITLE, "")
            json.put(CONTACT_FULL_NAME, contactInfo.fullName)
            json.put(CONTACT_EMAIL, contactInfo.email)
            json.put(CONTACT_MOBILE_NUMBER, contactInfo.mobileNumber)
            json.put(CONTACT_COMPANY_NAME, contactInfo.companyName)
            json.put(CONTACT_CONTACT_UID, contactInfo.contactUid)
            json.put(CONTACT_CONTACT_BOX_ID, contactInfo.contactBoxId)

            contactList.put(json)
        }

        // Both counts hold the same number because the whole result set goes into one reply.
        result.put(CONTACT_TOTAL_COUNT, totalCount)
        result.put(CONTACT_COUNT, totalCount)
        result.put("list", contactList)

        sendResult(true, result, null)
    }
}
