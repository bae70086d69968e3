/*
 * Shows a native dialog described by a request and runs the script callback of whichever button
 * the user taps. handleCall posts showMessageBox to the handler. The number of entries in the
 * buttons array decides the dialog: one button gives an alert with one positive button, two give a
 * negative and a positive button, and any other count gives a cancelable list. Each click handler
 * first points the manager back at the fragment and web view that were current when the dialog was
 * built. It then runs the callback there, so the callback goes to the page that asked for the
 * dialog.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.fragment.BmcFragment
import app.log.AppLog
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2

class PopupMessageBoxPlugin : BMCPlugin()
{
    private lateinit var mActivity: Activity

    /**
     * Uses the platform's simple list row and only restyles its text to 18sp black.
     */
    class ButtonListAdapter(items: Array<String>, activity: Activity) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items)
    {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            val view = super.getView(position, convertView, parent)

            val textView = view.findViewById<TextView>(android.R.id.text1)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            textView.setTextColor(Color.BLACK)
            return view
        }
    }

    override fun handleCall(request: JsonObject2?)
    {
        try
        {
            mActivity = activity!!

            // The request is handled inside the posted task, so parse errors there are caught in
            // showMessageBox and not in this block.
            handler.post { showMessageBox(request, this@PopupMessageBoxPlugin) }
        } catch(e : Exception) {
            e.printStackTrace()
        }
    }

    private fun showListDialog(activity: Activity, title: String, buttons: JsonArray)
    {
        // Captured while the dialog is built, so a later tap still targets the fragment that asked
        // for the dialog.
        val fragment = this@PopupMessageBoxPlugin.fragment as BmcFragment?

        try
        {
            val length = buttons.length()
            // Parallel arrays: index i of texts and callbacks describes the same button, and the
            // list's click position indexes both.
            val texts = Array(length, { "" })
            val callbacks = Array(length, { "" })

            for(i in 0 until length) {
                val button = buttons.getJSONObject(i)

                texts[i] = button.getString("text")
                callbacks[i] = button.getString("callback")
            }

            val adapter = ButtonListAdapter(texts, activity)

            val builder = AlertDialog.Builder(activity)
            // Unlike the alert forms, the list can be dismissed without a choice, and then no
            // callback runs.
            builder.setTitle(title).setCancelable(true).setAdapter(adapter) { dialog, which -> onListItemClick(callbacks, this@PopupMessageBoxPlugin, fragment, dialog, which) }

            builder.show()
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

    }

    /**
     * List taps always run the callback, even when its name is empty.
     */
    private fun onListItemClick(callbacks: Array<String>, plugin: PopupMessageBoxPlugin, fragment: BmcFragment?,  dialog: DialogInterface, which: Int )
    {
        val callbackStr = callbacks[which]

        AppLog.info("", callbackStr)

        // Restores the fragment and primary web view before the call so that listener.execute
        // reaches the page that opened the dialog.
        plugin.manager.setFragment(fragment)
        plugin.manager.setPrimaryWebView(fragment!!.fWebView)

        plugin.listener!!.execute("callback", callbackStr, JsonObject2())
    }

    private fun onPositiveButtonClick(callbackStr: String, plugin: PopupMessageBoxPlugin, fragment: BmcFragment?,  dialog: DialogInterface, which: Int)
    {
        AppLog.info("", "javascript:$callbackStr()")

        // An empty callback name just closes the dialog without calling into the script.
        if(!TextUtils.isEmpty(callbackStr)) {
            plugin.manager.setFragment(fragment)
            plugin.manager.setPrimaryWebView(fragment!!.fWebView)
            plugin.listener!!.execute("callback", callbackStr, JsonObject2())
        }
    }

    private fun onSecondPositiveButtonClick(callbackStr: String, plugin: PopupMessageBoxPlugin, fragment: BmcFragment?,  dialog: DialogInterface, which: Int)
    {
        AppLog.debug("", "javascript:$callbackStr()")

        if(!TextUtils.isEmpty(callbackStr)) {
            plugin.manager.setFragment(fragment)
            plugin.manager.setPrimaryWebView(fragment!!.fWebView)
            plugin.listener!!.execute("callback", callbackStr, JsonObject2())
        }
    }

    private fun onNegativeButtonClick(callbackStr: String, plugin: PopupMessageBoxPlugin, fragment: BmcFragment?,  dialog: DialogInterface, which: Int)
    {
        AppLog.info("", "javascript:$callbackStr()")

        if(callbackStr != "") {
            plugin.manager.setFragment(fragment)
            plugin.manager.setPrimaryWebView(fragment!!.fWebView)
            plugin.listener!!.execute("callback", callbackStr, JsonObject2())
        }
    }

    private fun showMessageBox(request: JsonObject2?, plugin: PopupMessageBoxPlugin)
    {
        var title = ""
        var message = ""
        var buttons : JsonArray? = null

        try
        {
            val param = request!!.getJSONObject("param")

            title = if(param.has("title")) param.getString("title") else ""
            message = if(param.has("message")) param.getString("message") else ""
            // buttons is required; without it the method returns and shows nothing.
            buttons = param.getJSONArray("buttons")
        }
        catch (e: JsonException)
        {
            e.printStackTrace()
            return
        }

        val fragment = plugin.fragment as BmcFragment?

        // Only a Single Button
        if(buttons!!.length() == 1)
        {
            try
            {
                val singleButtonText = buttons.getJSONObject(0).getString("text")
                val callback = buttons.getJSONObject(0).getString("callback")

                // Not cancelable, so the dialog can only close through its button.
                AlertDialog.Builder(plugin.mActivity).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(singleButtonText) { dialog, which -> onPositiveButtonClick(callback, plugin, fragment, dialog, which) }.create().show()
            }
            catch (e: JsonException)
            {
                e.printStackTrace()
            }
        }
        else if(buttons.length() == 2)
        {
            try
            {
                // Array order sets the roles: element 0 is the negative button and element 1 is
                // the positive one.
                val negativeButtonText = buttons.getJSONObject(0).getString("text")
                val positiveButtonText = buttons.getJSONObject(1).getString("text")
                val negativeCallback = buttons.getJSONObject(0).getString("callback")
                val positiveCallback = buttons.getJSONObject(1).getString("callback")

                AlertDialog.Builder(plugin.mActivity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positiveButtonText) { dialog, which -> onSecondPositiveButtonClick(positiveCallback, plugin, fragment, dialog, which) }
                        .setNegativeButton(negativeButtonText) { dialog, which -> onNegativeButtonClick(negativeCallback, plugin, fragment, dialog, which) }
                        .create().show()
            }
            catch (e: JsonException)
            {
                e.printStackTrace()
            }

        }
        else
        {
            // Zero or three or more buttons fall through to the list, which has no message area,
            // so the message is appended straight to the title.
            showListDialog(plugin.mActivity, title + message, buttons)
        }
    }
}
