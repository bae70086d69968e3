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

    class ButtonListAdapter(ss: Array<String>, activity: Activity) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, ss)
    {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            val v = super.getView(position, convertView, parent)

            val txt = v.findViewById<View>(android.R.id.text1) as TextView
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            txt.setTextColor(Color.BLACK)
            return v
        }
    }

    override fun handleCall(c: JsonObject2?)
    {
        try
        {
            mActivity = activity!!

            handler.post { showMessageBox(c, this@PopupMessageBoxPlugin) }
        } catch(e : Exception) {
            e.printStackTrace()
        }
    }

    private fun showListDialog(activity: Activity, title: String, buts: JsonArray)
    {
        val fragment = this@PopupMessageBoxPlugin.fragment as BmcFragment?

        try
        {
            val length = buts.length()
            val btns = Array(length, { "" })
            val callbacks = Array(length, { "" })

            for(i in 0 until length) {
                val j = buts.getJSONObject(i)

                btns[i] = j.getString("text")
                callbacks[i] = j.getString("callback")
            }

            val btnAdpater = ButtonListAdapter(btns, activity)

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(title).setCancelable(true).setAdapter(btnAdpater) { dialog, which -> onListItemClick(callbacks, this@PopupMessageBoxPlugin, fragment, dialog, which) }

            builder.show()
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

    }

    private fun onListItemClick(btns: Array<String>, plugin: PopupMessageBoxPlugin, fragment: BmcFragment?,  dialog: DialogInterface, which: Int )
    {
        val callbackStr = btns[which]

        AppLog.info("", callbackStr)

        plugin.manager.setFragment(fragment)
        plugin.manager.setPrimaryWebView(fragment!!.fWebView)

        plugin.listener!!.execute("callback", callbackStr, JsonObject2())
    }

    private fun onPositiveButtonClick(callbackStr: String, plugin: PopupMessageBoxPlugin, fragment: BmcFragment?,  dialog: DialogInterface, which: Int)
    {
        AppLog.info("", "javascript:$callbackStr()")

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

    private fun showMessageBox(c: JsonObject2?, plugin: PopupMessageBoxPlugin)
    {
        var title = ""
        var message = ""
        var buttons : JsonArray? = null

        try
        {
            val param = c!!.getJSONObject("param")

            title = if(param.has("title")) param.getString("title") else ""
            message = if(param.has("message")) param.getString("message") else ""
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
                val positiveButtonText = buttons.getJSONObject(0).getString("text")
                val firstPositiveButtonText = buttons.getJSONObject(1).getString("text")
                val callback = buttons.getJSONObject(0).getString("callback")
                val firstCallback = buttons.getJSONObject(1).getString("callback")

                AlertDialog.Builder(plugin.mActivity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(firstPositiveButtonText) { dialog, which -> onSecondPositiveButtonClick(firstCallback, plugin, fragment, dialog, which) }
                        .setNegativeButton(positiveButtonText) { dialog, which -> onNegativeButtonClick(callback, plugin, fragment, dialog, which) }
                        .create().show()
            }
            catch (e: JsonException)
            {
                e.printStackTrace()
            }

        }
        else
        {
            showListDialog(plugin.mActivity, title + message, buttons)
        }
    }
}
