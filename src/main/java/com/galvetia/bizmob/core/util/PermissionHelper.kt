/*
 * Checks and requests runtime permissions for an activity or fragment, and shows a denial dialog
 * that can send the user to this app's settings. Builder takes the context, request code and
 * permission names at construction, and the optional host, plugin, dialog texts and button
 * listeners through setters. build passes the builder to the constructor, which copies each value
 * into fields once. checkPermissions requests whatever is missing; the answer arrives in the
 * host's permission-result callback under requestCode, which getRequestCode exposes for matching.
 */
package com.galvetia.bizmob.core.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.fragment.BmcFragment
import app.resource2.ResourceIds

/** 권한 관리 */
class PermissionHelper(builder: Builder) {
    private val requestCode: Int = builder.getRequestCode()
    private val context: Context = builder.getContext()
    private val permissions: Array<out String> = builder.getPermissions()
    private val activity: Activity? = builder.getActivity()
    private val fragment: Fragment? = builder.getFragment()
    private val plugin: BMCPlugin? = builder.getPlugin()
    /**
     * Kept mutable because showDeniedDialog replaces an empty title or message with a default, and
     * that default then stays for later calls.
     */
    private var deniedTitle: String? = builder.getDeniedTitle()
    private var deniedMessage: String? = builder.getDeniedMessage()
    private val negativeButtonText: String? = builder.getNegativeButtonText()
    private val positiveButtonText: String? = builder.getPositiveButtonText()
    private val negativeClickListener: DialogInterface.OnClickListener? = builder.getNegativeButtonListener()
    private val positiveClickListener: DialogInterface.OnClickListener? = builder.getPositiveButtonListener()
    private lateinit var dialogBuilder: AlertDialog.Builder


    /** 권한 체크 */
    fun checkPermissions(): Boolean {
        // When both fragment and plugin are set, the plugin is recorded as the fragment's
        // runningTask. The fragment must then be a BmcFragment, or the cast throws
        // ClassCastException.
        fragment?.let {
            plugin?.let {
                (fragment as BmcFragment).runningTask = plugin
            }
        }
        var permissionGranted = true //PERMISSION - 권한이 있음
        val needPermission: MutableList<String> = ArrayList()
        for (perm in permissions) {
            // Empty names are skipped and a name listed twice is requested twice. Already granted
            // permissions are left out of the request.
            if (!TextUtils.isEmpty(perm) && ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) { //PERMISSION - 권한이 없는 permission을 저장
                needPermission.add(perm)
            }
        }
        if (needPermission.isNotEmpty()) {
            permissionGranted = false

            // A fragment takes priority over an activity. With neither set, nothing is requested,
            // yet the method still returns false when something is missing.
            if (fragment != null) {
                fragment.requestPermissions(needPermission.toTypedArray(), requestCode)
            } else if (activity != null) {
                ActivityCompat.requestPermissions(activity, needPermission.toTypedArray(), requestCode)
            }
        }

        // True only when every non-empty permission is already granted. False means a request may
        // be pending, not that it was refused.
        return permissionGranted
    }

    /** activity 를 종료 */
    private fun finishActivity(activity: Activity) {
        activity.finish()
    }

    /** 요청된 권한의 키 값 */
    fun getRequestCode(): Int {
        return requestCode
    }

    /** 권한 전체(설정)창으로 이동 */
    private fun openAppSettings(packageName: String, permissionHelper: PermissionHelper, dialog: DialogInterface, which: Int) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            permissionHelper.fragment?.let {
                it.startActivityForResult(intent, permissionHelper.requestCode)
            } ?: kotlin.run {
                permissionHelper.activity?.let {
                    it.startActivityForResult(intent, permissionHelper.requestCode)
                }
            }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /** 종료 */
    private fun onExitClick(permissionHelper: PermissionHelper, dialog: DialogInterface, which: Int) {
        // Finishes the fragment's activity when a fragment is set, otherwise the activity. The !!
        // throws if the fragment is not attached at that moment.
        permissionHelper.fragment?.let {
            permissionHelper.finishActivity(permissionHelper.fragment.activity!!)
        } ?: kotlin.run {
            permissionHelper.activity?.let {
                permissionHelper.finishActivity(permissionHelper.activity)
            }
        }
    }

    /** 권한 거부 안내 다이얼로그 표시 */
    fun showDeniedDialog() {
        val packageName = context.packageName
        dialogBuilder = AlertDialog.Builder(context)

        // The default title comes from the string resource named txt_permission_warning, looked up
        // via ResourceIds. The default message is a fixed English text.
        if (TextUtils.isEmpty(deniedTitle)) {
            deniedTitle = context.getString(ResourceIds.getStringId(context,"txt_permission_warning"))
        }

        dialogBuilder.setTitle(deniedTitle)

        if (TextUtils.isEmpty(deniedMessage)) {
            deniedMessage = "You need to set permissions to use this feature. \n(Settings→Permissions→[Corresponding function]→On)"
        }

        dialogBuilder.setMessage(deniedMessage)

        // A caller's listener is paired with the caller's text, which may be null. Without a
        // listener, the negative button is labelled from txt_setting and opens app settings, and
        // the positive one is labelled from txt_exit and finishes the host.
        if (negativeClickListener != null) {
            dialogBuilder.setNegativeButton(negativeButtonText, negativeClickListener)
        } else {
            dialogBuilder.setNegativeButton(context.getString(ResourceIds.getStringId(context,"txt_setting"))
            ) { dialog, which -> openAppSettings(packageName, this@PermissionHelper, dialog, which) }
        }

        if (positiveClickListener != null) {
            dialogBuilder.setPositiveButton(positiveButtonText, positiveClickListener)
        } else {
            dialogBuilder.setPositiveButton(context.getString(ResourceIds.getStringId(context,"txt_exit"))
            ) { dialog, which -> onExitClick(this@PermissionHelper, dialog, which) }
        }


        // Not cancelable, so back or an outside touch cannot dismiss the dialog; the user has to
        // pick one of the two buttons.
        dialogBuilder.setCancelable(false)
        dialogBuilder.create()
        dialogBuilder.show()
    }
    /**
     * Context, request code and permissions are fixed at construction, and the remaining values
     * default to null. setNegativeButton and setPositiveButton return the builder for chaining,
     * while the other setters return nothing.
     */
    class Builder(private val context: Context, private val requestCode: Int, vararg permissions: String) {
        /** getter */
        fun getActivity(): Activity? {
            return activity
        }

        fun getContext(): Context {
            return context
        }

        fun getDeniedMessage(): String? {
            return deniedMessage
        }

        fun getDeniedTitle(): String? {
            return deniedTitle
        }

        fun getFragment(): Fragment? {
            return fragment
        }

        fun getNegativeButtonListener(): DialogInterface.OnClickListener? {
            return negativeButtonListener
        }

        fun getNegativeButtonText(): String? {
            return negativeButtonText
        }

        fun getPermissions(): Array<out String> {
            return permissions
        }

        fun getPlugin(): BMCPlugin? {
            return plugin
        }

        fun getPositiveButtonListener(): DialogInterface.OnClickListener? {
            return positiveButtonListener
        }

        fun getPositiveButtonText(): String? {
            return positiveButtonText
        }

        fun getRequestCode(): Int {
            return requestCode
        }

        fun setActivity(activity: Activity?) {
            this.activity = activity
        }

        fun setDeniedMessage(deniedMessage: String?) {
            this.deniedMessage = deniedMessage
        }

        fun setDeniedTitle(deniedTitle: String?) {
            this.deniedTitle = deniedTitle
        }

        fun setFragment(fragment: Fragment?) {
            this.fragment = fragment
        }

        /**
         * Sets text and listener together. PermissionHelper checks the listener to decide whether
         * the default settings button is used instead.
         */
        fun setNegativeButton(negativeButtonText: String?, negativeButtonListener: DialogInterface.OnClickListener?): Builder {
            this.negativeButtonText = negativeButtonText
            this.negativeButtonListener = negativeButtonListener
            return this
        }

        fun setPlugin(plugin: BMCPlugin?) {
            this.plugin = plugin
        }

        fun setPositiveButton(positiveButtonText: String?, positiveButtonListener: DialogInterface.OnClickListener?): Builder {
            this.positiveButtonText = positiveButtonText
            this.positiveButtonListener = positiveButtonListener
            return this
        }

        /**
         * Changes only the listener and leaves any text set earlier untouched.
         */
        fun setPositiveButtonListener(positiveButtonListener: DialogInterface.OnClickListener?) {
            this.positiveButtonListener = positiveButtonListener
        }

        fun setPositiveButtonText(positiveButtonText: String?) {
            this.positiveButtonText = positiveButtonText
        }

        private var plugin: BMCPlugin? = null
        private var activity: Activity? = null
        private var fragment: Fragment? = null
        private val permissions: Array<out String> = permissions
        private var deniedTitle: String? = null
        private var deniedMessage: String? = null
        private var negativeButtonText: String? = null
        private var positiveButtonText: String? = null
        private var negativeButtonListener: DialogInterface.OnClickListener? = null
        private var positiveButtonListener: DialogInterface.OnClickListener? = null

        /** returns build  */
        fun build(): PermissionHelper {
            return PermissionHelper(this)
        }
    }
}
